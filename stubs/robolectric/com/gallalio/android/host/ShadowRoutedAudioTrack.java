// Stand-in for the device's audio routing behind AudioTrack.setPreferredDevice (its native call
// native_setOutputDevice, which Robolectric's ShadowAudioTrack lacks): as on a device, a track
// that holds its native part takes the preferred output device, and a released one refuses it.
package com.gallalio.android.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowRoutedAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    @Implementation
    protected boolean native_setOutputDevice(int deviceId) {
        return track.getState() != AudioTrack.STATE_UNINITIALIZED;
    }
}
