// Library roles of unnamed.TaggedHolder: the library interfaces it was declared with, the shared default instance and the (int, boolean) and (int) constructors, and the members of types 1, 14, 18, 20, 21, 24, 26 and the default (androidx.core AccessibilityNodeProviderCompat bridges, DrawerLayout and AppCompat menu callbacks, Google Mobile Ads signal and JS-engine callbacks, UMP loader, Media3 Id3Peeker, bounded time-record stack, Material BottomAppBar and AppBarLayout insets), which no app code creates; moved out of the build unchanged.
import android.animation.Animator;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.util.client.zzo;
import com.google.android.gms.ads.internal.util.zze;
import com.google.android.gms.ads.internal.util.zzs;
import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.ads.nonagon.signalgeneration.zzap;
import com.google.android.gms.ads.nonagon.signalgeneration.zzbc;
import com.google.android.gms.ads.nonagon.signalgeneration.zzv;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import j$.util.Objects;
import j$.util.Optional;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The int type picks which interface methods are meaningful and what the untyped target field
 * holds, so each method casts target to the class its role expects and only works on a holder of
 * the matching type.
 */
public class TaggedHolder
        implements ResultCallback,
        ViewCommand,
        MenuCallback,
        InsetsHandler,
        MessageSource,
        LoaderSink,
        AdRequest2,
        InstanceProvider,
        EngineCallback {
    /**
     * Shared instance of type 1, built with the two-argument constructor, which leaves target
     * null.
     */
    public static final TaggedHolder defaultInstance = new TaggedHolder(1, false);

    final int type;
    Object target;

    /**
     * The boolean is not stored and target stays null.
     */
    public TaggedHolder(int type, boolean ignored) {
        this.type = type;
    }

    /**
     * Types 21 and 24 get a 10-byte scratch buffer for decodeId3Frames and an empty deque for
     * enqueue and requireHead; every other type gets an accessibility provider bridge built with
     * this holder, the modern one from API 26 up.
     */
    public TaggedHolder(int type) {
        this.type = type;
        switch (this.type) {
            case 21:
                target = new ParsableBytes(10);
                break;
            case 24:
                target = new ArrayDeque();
                break;
            default:
                if (Build.VERSION.SDK_INT >= 26) {
                    target = new ModernProviderBridge(this);
                } else {
                    target = new LegacyProviderBridge(this);
                }
                break;
        }
    }

    /**
     * These three defaults handle no command and supply no node.
     */
    public boolean handleCommand(int id, int action, Bundle arguments) {
        return false;
    }

    @Override
    public boolean onItemSelected(PreferenceValue preferenceValue, MenuItem menuItem) {return false;}

    public AccessibilityNode lookupSlot(int id) {
        return null;
    }

    public AccessibilityNode lookupHandler(int id) {
        return null;
    }

    @Override
    public boolean perform(View drawerView) {
        DrawerLayout drawerLayout = (DrawerLayout) target;
        // Acts only when DrawerLayout.i accepts the view and f returns something other than 2; it
        // then calls b with true and reports the view as handled.
        if (DrawerLayout.i(drawerView) && drawerLayout.f(drawerView) != 2) {
            drawerLayout.b(drawerView, true);
            return true;
        }
        return false;
    }

    @Override
    public void onResult(Object obj) {
        switch (this.type) {
            case 20:
                zzbc signals = (zzbc) obj;
                int logLevel = zze.zza;
                zzo.zzd("Initialized webview successfully for SDKCore.");
                ConfigFlag retryFlag = ConfigFlags.signalWebViewRetry;
                if (((Boolean) zzba.zzc().a(retryFlag)).booleanValue()) {
                    zzap signalGenerator = (zzap) target;
                    Pair[] pairs = {new Pair<>("", "query_g"), new Pair<>("ad_format", AdFormat.BANNER.name()),
                            new Pair<>("rtype", Integer.toString(6)), new Pair<>("scar", "true"),
                            new Pair<>("", Integer.toString(signalGenerator.J.get()))};
                    zzv.zze(signalGenerator.r, null, "", pairs);
                    signalGenerator.I.set(true);
                    break;
                }
                break;
                default:
                    ((Settings2) target).outcome.setSucceeded(true);
                    break;
        }
    }

    @Override
    public void onFailure(Throwable th) {
        switch (this.type) {
            case 20:
                // The failure is logged and reported with the exception message as sgf_reason and
                // the current counter value, before any retry decision.
                zzt.zzh().f("SignalGeneratorImpl.initializeWebViewForSignalCollection", th);
                zzap signalGenerator = (zzap) target;
                Pair[] pairs = {new Pair<>("sgf_reason", th.getMessage()), new Pair<>("", "query_g"),
                        new Pair<>("ad_format", AdFormat.BANNER.name()), new Pair<>("rtype", Integer.toString(6)),
                        new Pair<>("scar", "true"),
                        new Pair<>("", Integer.toString(signalGenerator.J.get()))};
                zzv.zze(signalGenerator.r, null, "", pairs);
                int logLevel = zze.zza;
                zzo.zzg("Failed to initialize webview for loading SDKCore. ", th);
                ConfigFlag retryFlag = ConfigFlags.signalWebViewRetry;
                if (((Boolean) zzba.zzc().a(retryFlag)).booleanValue() && !signalGenerator.I.get()) {
                    int attempt = signalGenerator.J.getAndIncrement();
                    ConfigFlag maxRetriesFlag = ConfigFlags.signalWebViewMaxRetries;
                    if (attempt < ((Integer) zzba.zzc().a(maxRetriesFlag)).intValue()) {
                        signalGenerator.d1();
                        break;
                    }
                }
                break;
            default:
                ((Settings2) target).outcome.setSucceeded(false);
                break;
        }
    }

    @Override
    public void setLoader(AdWebViewLoader loader) {
        ((AtomicReference) target).set(loader);
    }

    /**
     * Peeks from the input to skip leading ID3 tags, decoding the first usable one, then searches
     * byte by byte, up to maxSearchBytes steps, for an audio frame header. Nothing is consumed: on
     * return the peek position is reset and moved forward by the total length of the tags seen,
     * and the decoded metadata, or null, is returned.
     */
    public Id3Metadata decodeId3Frames(PeekableInput input, FrameFilter frameFilter, int maxSearchBytes) throws IOException {
        ParsableBytes scratch = (ParsableBytes) target;
        int peekedBytes = 0;
        Id3Metadata metadata = null;
        while (true) {
            // Restarts at 0 after each ID3 tag, so the next 10 bytes are read in one go and the
            // search budget starts over.
            int searchedBytes = 0;
            while (true) {
                // The 10-byte window starts at searchedBytes % 10 in the scratch array: for
                // searchedBytes 13 it covers indices 3 to 12 and the one new byte lands at index
                // 12; at multiples of 10 the window moves back to index 0.
                int offset = searchedBytes % 10;
                int frameHeaderSize = 10;
                int start;
                if (offset == 0) {
                    if (searchedBytes != 0) {
                        // Keep the bytes after the first one of the previous window for the next search step
                        byte[] data = scratch.data;
                        System.arraycopy(data, 10, data, 0, 9);
                    }
                    start = 0;
                } else {
                    start = offset;
                }
                boolean useUnsignedFrameSize = true;
                int readLength;
                // The first step fills the whole window; each later step peeks just one more byte,
                // sliding the window forward by one.
                if (searchedBytes == 0) {
                    readLength = 10;
                } else {
                    readLength = 1;
                }
                try {
                    byte[] data = scratch.data;
                    offset += 10;
                    input.peekFully(data, offset - readLength, readLength);
                } catch (EOFException e) {
                    // Running out of input ends the search: the peek position is put back just
                    // past the tags already consumed, and whatever metadata was decoded is
                    // returned.
                    input.resetPeekPosition();
                    input.advancePeekPosition(peekedBytes);
                    return metadata;
                }
                scratch.setPosition(start);
                scratch.setLimit(offset);
                if (scratch.bytesLeft() < 3) {
                    int position = scratch.position;
                    int limit = scratch.limit;
                    int positionLength = String.valueOf(position).length();
                    int limitLength = String.valueOf(limit).length();
                    // Capacity 17 is the combined length of the position= and , limit= literals,
                    // plus room for both numbers.
                    ErrorReporter.report(SharedUtil.appendPair(new StringBuilder(positionLength + 17 + limitLength),
                            "position=", position, ", limit=", limit));
                    return null;
                }
                int id = scratch.readUnsignedInt24();
                // Rewinding by 3 puts the position back on the window start, so the six skipped
                // bytes land on the size field, and tagStart marks the header's first byte for the
                // copy below.
                int tagStart = scratch.position -= 3;
                // 4801587 is 0x494433, the "ID3" tag marker
                if (id == 4801587) {
                    scratch.skipBytes(6);
                    int tagSize = scratch.readSynchSafeInt();
                    // The tag length adds the 10 header bytes to the size field: a size of 1000
                    // gives 1010, which is also what peekedBytes grows by.
                    int tagLength = tagSize + 10;
                    parseTag: {
                        // A tag is parsed only while no metadata has been decoded; otherwise its
                        // body is only skipped, so the first tag that decodes successfully wins.
                        if (metadata == null) {
                            byte[] tagData = new byte[tagLength];
                            System.arraycopy(scratch.data, tagStart, tagData, 0, 10);
                            // After this peek, the input's peek position sits right after the tag,
                            // the same place the skip in the else branch leaves it, so the next
                            // search step reads the following bytes.
                            input.peekFully(tagData, 10, tagSize);
                            ArrayList list = new ArrayList<>();
                            ParsableBytes tag = new ParsableBytes(tagData, tagLength);
                            TagHeader header;
                            readHeader: {
                                if (tag.bytesLeft() < 10) {
                                    DebugLog.warn("Id3Decoder", "Data too short to be an ID3 tag");
                                    header = null;
                                } else {
                                    int tagId = tag.readUnsignedInt24();
                                    if (tagId == 4801587) {
                                        int majorVersion = tag.readUnsignedByte();
                                        tag.skipBytes(1);
                                        int flags = tag.readUnsignedByte();
                                        int framesSize = tag.readSynchSafeInt();
                                        if (majorVersion == 2) {
                                            // Version 2 with bit 0x40 set is rejected.
                                            if ((flags & 0x40) != 0) {
                                                DebugLog.warn("Id3Decoder",
                                                        "Skipped ID3 tag with majorVersion=2 and undefined compression scheme");
                                                header = null;
                                                break readHeader;
                                            }
                                        } else if (majorVersion == 3) {
                                            if ((flags & 0x40) != 0) {
                                                // In version 3 the extended header size read here
                                                // excludes its own 4 bytes, so 4 more are
                                                // subtracted; in version 4 the size includes them,
                                                // hence the skip of size minus the 4 already read.
                                                int extendedHeaderSize = tag.readInt();
                                                tag.skipBytes(extendedHeaderSize);
                                                framesSize -= extendedHeaderSize + 4;
                                            }
                                        } else {
                                            if (majorVersion != 4) {
                                                int length = String.valueOf(majorVersion).length();
                                                SharedUtil.appendAndWarn(new StringBuilder(length + 46),
                                                        "Skipped ID3 tag with unsupported majorVersion=", majorVersion,
                                                        "Id3Decoder");
                                                header = null;
                                                break readHeader;
                                            }
                                            if ((flags & 0x40) != 0) {
                                                int extendedHeaderSize = tag.readSynchSafeInt();
                                                tag.skipBytes(extendedHeaderSize - 4);
                                                framesSize -= extendedHeaderSize;
                                            }
                                            // Bit 0x10 in version 4 marks a 10-byte footer that is
                                            // not part of the frames.
                                            if ((flags & 0x10) != 0) {
                                                framesSize -= 10;
                                            }
                                        }
                                        // Tag-wide unsynchronization is honoured only for versions
                                        // below 4.
                                        boolean unsynchronized = majorVersion < 4 && (flags & 0x80) != 0;
                                        header = new TagHeader(majorVersion, unsynchronized, framesSize);
                                    } else {
                                        DebugLog.warn("Id3Decoder",
                                                "Unexpected first three bytes of ID3 tag header: 0x"
                                                .concat(String.format("", Integer.valueOf(tagId))));
                                        header = null;
                                    }
                                }
                            }
                            if (header != null) {
                                int version = header.majorVersion;
                                int framesStart = tag.position;
                                if (version == 2) {
                                    // Version 2 frames use 6-byte headers; later versions keep the
                                    // 10 set at the top of the loop.
                                    frameHeaderSize = 6;
                                }
                                boolean unsynchronized = header.unsynchronized;
                                int framesSize = header.framesSize;
                                if (unsynchronized) {
                                    // Returns the length left after unsynchronization is removed,
                                    // and that length bounds the frames.
                                    framesSize = Id3Frames.removeUnsynchronization(framesSize, tag);
                                }
                                tag.setLimit(framesStart + framesSize);
                                // Frames are first validated with the flag false, and a pass
                                // decodes them with that same setting. For version 4 only, a
                                // second check with true is tried, and its success leaves
                                // useUnsignedFrameSize true. If neither passes, metadata stays
                                // null, the tag is still counted in peekedBytes, and the search
                                // carries on after it.
                                if (!Id3Frames.validateFrames(tag, version, frameHeaderSize, false)) {
                                    if (version != 4 || !Id3Frames.validateFrames(tag, 4, frameHeaderSize, true)) {
                                        int length = String.valueOf(version).length();
                                        SharedUtil.appendAndWarn(new StringBuilder(length + 45),
                                                "Failed to validate ID3 tag with majorVersion=", version, "Id3Decoder");
                                        metadata = null;
                                        break parseTag;
                                    }
                                } else {
                                    useUnsignedFrameSize = false;
                                }
                                // Decoding stops when fewer bytes than one frame header remain;
                                // frames the decoder returns as null are left out.
                                while (tag.bytesLeft() >= frameHeaderSize) {
                                    TagFrame frame = Id3Frames.decodeFrame(version, tag, useUnsignedFrameSize, frameFilter);
                                    if (frame != null) {
                                        list.add(frame);
                                    }
                                }
                                metadata = new Id3Metadata(list);
                            } else {
                                metadata = null;
                            }
                        } else {
                            input.advancePeekPosition(tagSize);
                        }
                    }
                    peekedBytes += tagLength;
                    // Break leaves only the inner loop, so the outer loop starts a new window
                    // right after this tag to look for another one.
                    break;
                }
                // No ID3 marker here: if the window does not start a valid audio frame header, the
                // window slides by one byte until maxSearchBytes steps have been tried; with
                // maxSearchBytes 0 the first miss ends the search.
                if (MpegAudioHeaders.frameSize(scratch.readFrameHeader()) == -1) {
                    if (searchedBytes == 0) {
                        // Later single-byte reads write up to index 18, so the buffer grows to 20
                        // bytes before the first slide.
                        scratch.ensureCapacity(20);
                    }
                    if (++searchedBytes <= maxSearchBytes) {
                        continue;
                    }
                }
                // A found frame header and an exhausted budget both end here: the peek position is
                // reset and moved past the consumed ID3 tags only, so the caller's next peek
                // starts at the audio data.
                input.resetPeekPosition();
                input.advancePeekPosition(peekedBytes);
                return metadata;
            }
        }
    }

    /**
     * Pushes a new record onto the head of the deque only when the size check passes; otherwise
     * CapacityExceededException is thrown and the deque is left unchanged.
     */
    public void enqueue(long start, long end, long extra) {
        try {
            // Capacity is derived from opaque mask values
            int[] masks = {};
            int mask0 = masks[0];
            int mask1 = masks[1];
            int mask2 = masks[2];
            int mask3 = masks[3];
            int mask4 = masks[4];
            int mask5 = masks[5];
            int mask6 = masks[6];
            int mask7 = masks[7];
            int combined = SharedUtil.combine(mask1 & ~mask0 | mask2, mask0 & mask3 | mask4, mask5, mask6);
            int remainder = mask7 % 452867621;
            TimeRecord record = new TimeRecord(start, end, extra);
            ArrayDeque stack = (ArrayDeque) target;
            if (stack.size() >= (combined ^ remainder)) {
                throw new CapacityExceededException();
            }
            stack.push(record);
        } catch (Throwable thrown) {
            // The caught throwable is rethrown as the same object, so CapacityExceededException or
            // any other error reaches the caller unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public TimeRecord requireHead() {
        // Returns the most recently pushed record without removing it; on an empty deque, peek
        // returns null and orElseThrow raises the exception supplied by DefaultSupplier.
        return (TimeRecord) Optional.ofNullable((TimeRecord) ((ArrayDeque) target).peek()).orElseThrow(DefaultSupplier.INSTANCE);
    }

    @Override
    public void onModeChange(PreferenceValue preferenceValue) {
        ToolbarMenuBridge bridge = (ToolbarMenuBridge) target;
        // When the toolbar's s() check is true, the menu panel is closed; otherwise it is opened
        // only if onPreparePanel agrees, so a refused prepare leaves the menu shut.
        boolean overflowShowing = bridge.decorToolbar.toolbar.s();
        Window.Callback callback = bridge.windowCallback;
        if (overflowShowing) {
            callback.onPanelClosed(108, preferenceValue);
            return;
        }
        if (callback.onPreparePanel(0, null, preferenceValue)) {
            callback.onMenuOpened(108, preferenceValue);
        }
    }

    @Override
    public ya1 applyWindowInsets(View view, ya1 insets, PaddingState paddingState) {
        BottomAppBar bottomAppBar = (BottomAppBar) target;
        // Each value is copied only when its matching flag is on; a new a() value is just stored,
        // while a change in the b() or c() value cancels any running animator f0 and calls N and
        // M. The incoming insets are returned untouched.
        if (bottomAppBar.n0) {
            bottomAppBar.s0 = insets.a();
        }
        boolean leftChanged = false;
        if (bottomAppBar.o0) {
            leftChanged = bottomAppBar.u0 != insets.b();
            bottomAppBar.u0 = insets.b();
        }
        boolean rightChanged = false;
        if (bottomAppBar.p0) {
            rightChanged = bottomAppBar.t0 != insets.c();
            bottomAppBar.t0 = insets.c();
        }
        if (leftChanged || rightChanged) {
            Animator animator = bottomAppBar.f0;
            if (animator != null) {
                animator.cancel();
            }
            bottomAppBar.N();
            bottomAppBar.M();
        }
        return insets;
    }


    @Override
    public ya1 handleInsets(View view, ya1 insets) {
        ya1 appliedInsets;
        AppBarLayout appBarLayout = (AppBarLayout) target;
        // Insets are kept only when the layout fits system windows, otherwise null, and the view
        // is updated only when this differs from the stored n, so repeated identical insets cause
        // no extra layout pass.
        if (appBarLayout.getFitsSystemWindows()) {
            appliedInsets = insets;
        } else {
            appliedInsets = null;
        }
        if (!Objects.equals(appBarLayout.n, appliedInsets)) {
            appBarLayout.n = appliedInsets;
            // Drawing is enabled only when D is set and f() is positive.
            appBarLayout.setWillNotDraw(!(appBarLayout.D != null && appBarLayout.f() > 0));
            appBarLayout.requestLayout();
        }
        return insets;
    }

    @Override
    public void onCallback() {
        switch (this.type) {
            case 26:
                // Type 26 appends the elapsed time since startTime: a start of 1000 and a clock of
                // 1250 add 250. The log line reports the list's first entry, which is this one
                // only if the list was empty.
                EngineLoadTracker tracker = (EngineLoadTracker) this.target;
                ((DefaultClock) zzt.zzk()).getClass();
                long currentTimeMillis = System.currentTimeMillis();
                long startTime = tracker.startTime;
                ArrayList latencies = tracker.latencies;
                latencies.add(Long.valueOf(currentTimeMillis - startTime));
                String string = String.valueOf(latencies.get(0));
                int length = string.length();
                StringBuilder sb = new StringBuilder(length + 52);
                sb.append("LoadNewJavascriptEngine(onEngLoaded) latency is ");
                sb.append(string);
                sb.append("");
                zze.zza(sb.toString());
                // A reload task carrying the same latency list and start time is posted after the
                // configured engineReloadDelay.
                zzs.zza.postDelayed(new EngineReloadTask(tracker.owner, tracker.params, tracker.listener, latencies, startTime, 1), ((Integer) zzba.zzc().a(ConfigFlags.engineReloadDelay)).intValue());
                break;
            default:
                ((ResultSink) this.target).fail(new EngineException("Cannot get Javascript Engine"));
                break;
        }
    }

    @Override
    public Object provide() {
        // Each call creates a new TimeProvider around the held application.
        return new TimeProvider((Application) ((AppHolder) this.target).application);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked exceptions pass through without a throws
        // clause; the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
