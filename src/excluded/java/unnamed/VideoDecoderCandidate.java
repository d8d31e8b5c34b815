/*
 * Scores one video track format against selection parameters and device support flags, computing
 * every ranking key once in the constructor so that comparisons only read final fields. The
 * constructor reads the format held by the base class and derives bound checks, preference indices
 * and scores, an effective MIME type, and a support level from 0 to 2. Two static comparators then
 * rank candidates: compareCandidates by preference and capability keys, compareByPerformance by
 * HDR, resolution and bitrate. canReuse tells whether two candidates share MIME type, secure and
 * adaptive flags.
 */
package unnamed;

import j$.util.Objects;

public final class VideoDecoderCandidate extends CodecCandidateBase {

    public final boolean adaptive;
    public final int bitrate;
    public final int bitrateScore;
    public final int codecNameIndex;
    public final int codecNameScore;
    public final int codecProfileIndex;
    public final boolean formatSupported;
    public final boolean hardwareAccelerated;
    public final boolean hasHdrInfo;
    public final boolean highFrameRate;
    public final String mimeType;
    public final int mimeTypeIndex;
    public final int nameScore;
    public final VideoSelectionParams parameters;
    public final int pixelCount;
    public final int profileScore;
    public final boolean requiresSecureDecoder;
    public final boolean requiresTunneling;
    public final int supportLevel;
    public final boolean withinMaxBounds;
    public final boolean withinMinBounds;

    public VideoDecoderCandidate(
            int trackIndex,
            TrackGroupData trackGroup,
            int trackType,
            VideoSelectionParams parameters,
            int formatSupport,
            String mimeType,
            boolean hasExceedingVideosRequiringSecureDecoder) {
        super(trackIndex, trackGroup, trackType);
        this.parameters = parameters;
        // Mask tested against formatSupport when deciding support level 2; it is 24 when
        // allowFallbackSupport is set and 16 otherwise.
        int trackScore = true != parameters.allowFallbackSupport ? 16 : 24;

        // Both bound flags are false whenever hasExceedingVideosRequiringSecureDecoder is false,
        // whatever the format holds.
        withinMaxBounds =
                hasExceedingVideosRequiringSecureDecoder
                        && isWithinMaxConstraints(format, parameters);
        withinMinBounds =
                hasExceedingVideosRequiringSecureDecoder
                        && isWithinMinConstraints(format);
        formatSupported = SupportFlags.isSupported(formatSupport, false);
        bitrate = format.bitrate;
        // A frame rate of 30 counts as high; an unknown rate (-1) or 8 does not.
        highFrameRate = format.frameRate != -1.0F && format.frameRate >= 10.0F;
        // -1 marks an unknown dimension; 1920x1080 gives 2073600, and if either side is -1 the
        // count stays -1.
        int pixelCount =
                (format.width != -1 && format.height != -1)
                        ? (format.width * format.height)
                        : -1;
        this.pixelCount = pixelCount;
        int codecNameIndex = Integer.MAX_VALUE;
        int codecNameScore = 0;
        // The first preferred name with a positive match score wins; names [a, b] where only b
        // matches give index 1. With no match the index stays Integer.MAX_VALUE and the score 0.
        for (int i = 0; i < parameters.preferredNames.size(); i++) {
            int score =
                    CodecSelectionUtil.stringMatchScore(
                            format, (String) parameters.preferredNames.get(i), false);
            if (score > 0) {
                codecNameIndex = i;
                codecNameScore = score;
                break;
            }
        }
        this.codecNameIndex = codecNameIndex;
        this.codecNameScore = codecNameScore;
        profileScore = format.flags != 0
                && format.flags == 0
                ? Integer.MAX_VALUE
                : Integer.bitCount(0);
        hardwareAccelerated = format.flags == 0
                || (format.flags & 1) != 0;

        // True when normalize returns null for the given MIME type; the flag is passed on to the
        // name match score.
        boolean preferPossiblyUnsupportedNotBestDecoder =
            CodecSelectionUtil.normalize(mimeType) == null;
        nameScore = CodecSelectionUtil.stringMatchScore(format, mimeType,
                preferPossiblyUnsupportedNotBestDecoder);
        String mimeTypeForAdaptiveCheck = format.mimeType;
        // Adaptive support bits: 256 seamless, 128 not seamless.
        int adaptiveSupport = formatSupport & 0x180;
        // Only with the 256 value is the resolver consulted, and its result replaces the format's
        // MIME type just when it is non-null. This effective type feeds mimeTypeIndex,
        // codecProfileIndex and canReuse.
        if (adaptiveSupport == 256) {
            String alternativeMimeType = MimeTypeResolver.resolveMimeType(format);
            if (alternativeMimeType != null) {
                mimeTypeForAdaptiveCheck = alternativeMimeType;
            }
        }
        int mimeTypeIndex = Integer.MAX_VALUE;
        // Index of the first preferred MIME type equal to the effective type, or Integer.MAX_VALUE
        // when none matches or the type is null.
        for (int i = 0; i < parameters.preferredMimeTypes.size(); i++) {
            if (mimeTypeForAdaptiveCheck != null
                    && mimeTypeForAdaptiveCheck.equals(parameters.preferredMimeTypes.get(i))) {
                mimeTypeIndex = i;
                break;
            }
        }
        this.mimeTypeIndex = mimeTypeIndex;
        bitrateScore = CodecSelectionUtil.preferenceScore(format, parameters.preferredFlags);
        // A masked value of 128 sets both the secure and tunneling flags, 256 sets only the secure
        // flag; 0 or 384 (both bits) sets neither.
        boolean requiresSecureDecoder = adaptiveSupport == 128 || adaptiveSupport == 256;
        this.requiresSecureDecoder = requiresSecureDecoder;
        boolean requiresTunneling = adaptiveSupport == 128;
        this.requiresTunneling = requiresTunneling;
        // Bit 0x40 of formatSupport alone decides the adaptive flag.
        adaptive = (formatSupport & 0x40)
                == 64;
        this.mimeType = mimeTypeForAdaptiveCheck;
        int codecProfileIndex = 0;
        // Null or unlisted MIME types keep index 0; dolby-vision gets the highest index, 5.
        if (this.mimeType != null) {
            switch (this.mimeType) {
                case "video/dolby-vision":
                    codecProfileIndex = 5;
                    break;
                case "video/av01":
                    codecProfileIndex = 4;
                    break;
                case "video/hevc":
                    codecProfileIndex = 3;
                    break;
                case "video/avc":
                    codecProfileIndex = 1;
                    break;
                case "video/x-vnd.on2.vp9":
                    codecProfileIndex = 2;
                    break;
                default:
                    codecProfileIndex = 0;
                    break;
            }
        }
        this.codecProfileIndex = codecProfileIndex;
        boolean hasHdrInfo;
        // HDR info is only recorded for tunneling candidates whose color info has transfer 6 or 7.
        if (requiresTunneling) {
            ColorSpec colorInfo = format.colorInfo;
            ColorSpec defaultColor = ColorSpec.DEFAULT;
            hasHdrInfo =
                    colorInfo != null
                            && (colorInfo.transfer == 7 || colorInfo.transfer == 6);
        } else {
            hasHdrInfo = false;
        }
        this.hasHdrInfo = hasHdrInfo;
        // Level 0 for trick-play, unsupported formats, or exceeding max bounds without
        // allowExceedMaxBounds. Level 2 needs strict support, both bounds, a known bitrate and a
        // bit in trackScore; otherwise 1. For example a bitrate of -1 with everything else met
        // gives 1.
        int supportLevel = 0;
        if ((format.flags & 16384) != 0) {
            // Trick-play tracks are not selected.
        } else if (SupportFlags.isSupported(formatSupport,
                parameters.allowExceedCapabilities)) {
            if (withinMaxBounds || parameters.allowExceedMaxBounds) {
                if (SupportFlags.isSupported(
                        formatSupport, false)
                        && withinMinBounds
                        && withinMaxBounds
                        && format.bitrate != -1
                        && (formatSupport & trackScore) != 0) {
                    supportLevel = 2;
                } else {
                    supportLevel = 1;
                }
            }
        }
        this.supportLevel = supportLevel;
    }

    /**
     * A value of -1 means unknown and passes its check; width 1280 with maxWidth 1920 passes, 2560
     * fails.
     */
    private static boolean isWithinMaxConstraints(
            TrackFormat format, VideoSelectionParams parameters) {
        return (format.width == -1
                        || format.width <= parameters.maxWidth)
                && (format.height == -1
                        || format.height <= parameters.maxHeight)
                && (format.frameRate == -1.0F
                        || format.frameRate <= parameters.maxFrameRate)
                && (format.bitrate == -1
                        || format.bitrate <= parameters.maxBitrate);
    }

    /**
     * Each known value must be non-negative; -1 passes as unknown.
     */
    private static boolean isWithinMinConstraints(
            TrackFormat format) {
        return (format.width == -1
                        || format.width >= 0)
                && (format.height == -1
                        || format.height >= 0)
                && (format.frameRate == -1.0F
                        || format.frameRate >= 0.0F)
                && (format.bitrate == -1
                        || format.bitrate >= 0);
    }

    /**
     * Keys run in priority order from format support down to the adaptive flag; the two preference
     * indices go through IndexOrdering rather than being compared as plain ints.
     */
    public static int compareCandidates(VideoDecoderCandidate o1, VideoDecoderCandidate o2) {
        CompareChain order =
                CompareChain.START.compareBooleans(
                                o1.formatSupported,
                                o2.formatSupported)
                        .compareWith(o1.codecNameIndex, o2.codecNameIndex, IndexOrdering.INSTANCE)
                        .compareInts(o1.codecNameScore, o2.codecNameScore)
                        .compareInts(o1.profileScore, o2.profileScore)
                        .compareInts(o1.bitrateScore, o2.bitrateScore)
                        .compareBooleans(o1.hardwareAccelerated, o2.hardwareAccelerated)
                        .compareInts(o1.nameScore, o2.nameScore)
                        .compareBooleans(o1.highFrameRate, o2.highFrameRate)
                        .compareBooleans(o1.withinMaxBounds, o2.withinMaxBounds)
                        .compareBooleans(o1.withinMinBounds, o2.withinMinBounds)
                        .compareWith(o1.mimeTypeIndex, o2.mimeTypeIndex, IndexOrdering.INSTANCE)
                        .compareBooleans(o1.requiresSecureDecoder, o2.requiresSecureDecoder)
                        .compareBooleans(o1.adaptive, o2.adaptive)
                ;
        return order.result();
    }

    /**
     * The rank ordering for pixel count and bitrate is picked from the left candidate alone:
     * DEFAULT_ORDER when it is within max bounds and format-supported, otherwise a new
     * FallbackRankComparator.
     */
    public static int compareByPerformance(VideoDecoderCandidate left, VideoDecoderCandidate right) {
        RankComparator rank =
                left.withinMaxBounds && left.formatSupported
                        ? CodecSelectionUtil.DEFAULT_ORDER
                        : new FallbackRankComparator();
        CompareChain order = CompareChain.START
                .compareBooleans(
                        left.hasHdrInfo, right.hasHdrInfo)
                .compareWith(
                        left.pixelCount, right.pixelCount, rank)
                ;
        left.parameters.getClass();
        // Codec profile indices are compared only when the left candidate has both the secure and
        // adaptive flags.
        if (left.requiresSecureDecoder && left.adaptive) {
            order = order.compareInts(left.codecProfileIndex, right.codecProfileIndex);
        }
        return order.compareBooleans(
                        left.requiresTunneling, right.requiresTunneling)
                .compareWith(
                        left.bitrate, right.bitrate, rank)
                .result();
    }

    @Override
    public final int getSupportLevel() {
        return supportLevel;
    }

    @Override
    public final boolean canReuse(CodecCandidateBase c) {
        // Casts the argument, so a CodecCandidateBase of another subclass throws
        // ClassCastException. Objects.equals treats two null MIME types as equal.
        VideoDecoderCandidate that = (VideoDecoderCandidate) c;
        String mimeType = that.mimeType;
        return Objects.equals(this.mimeType, mimeType)
                && requiresSecureDecoder
                        == that.requiresSecureDecoder
                && adaptive == that.adaptive;
    }
}
