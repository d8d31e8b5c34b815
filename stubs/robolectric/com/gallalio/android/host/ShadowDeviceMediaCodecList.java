// Stands in for a device's MediaCodecList, which lists its encoders from boot; Robolectric's lists
// none until a test adds one. It lists the encoders of ShadowDeviceMediaCodec (H.264 up to 4096x4096
// and AAC) before any reader, beside the codecs that a test adds itself. They are software encoders
// fed through buffers, as Android's own (c2.android.*), not a vendor's that takes a Surface.
package com.gallalio.android.host;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodecList.class)
public class ShadowDeviceMediaCodecList extends ShadowMediaCodecList {
    /** The encoders' names with their types. */
    static final String[][] ENCODERS = {{"c2.android.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC}, {"c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC}};

    @Implementation
    protected static int native_getCodecCount() {
        List<MediaCodecInfo> listed = ReflectionHelpers.getStaticField(ShadowMediaCodecList.class, "mediaCodecInfos");
        if (listed.stream().noneMatch(info -> info.getName().equals(ENCODERS[0][0]))) {
            for (String[] encoder : ENCODERS) {
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, encoder[1]);
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder();
                if (encoder[1].startsWith("video/")) {
                    format.setString("size-range", "16x16-4096x4096");
                    capabilities.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible, CodecCapabilities.COLOR_FormatSurface})
                            .setProfileLevels(new CodecProfileLevel[] {profileLevel(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52)});
                }
                addCodec(MediaCodecInfoBuilder.newBuilder().setName(encoder[0]).setIsEncoder(true).setIsSoftwareOnly(true)
                        .setCapabilities(capabilities.setMediaFormat(format).setIsEncoder(true).build()).build());
            }
        }
        return ShadowMediaCodecList.native_getCodecCount();
    }

    private static CodecProfileLevel profileLevel(int profile, int level) {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }
}
