/*
 * Reads one protobuf-style field, whose tag the input already holds in `h`, into an `ib4` field
 * set. It can also get or create that set on a message. `mergeFieldFrom` splits the tag into a
 * field number and a wire type, reads the value that wire type calls for, and stores it under the
 * rebuilt tag. A group recurses into a fresh set until its end-group tag arrives.
 * `getUnknownFields` swaps a new set in for `ib4.f` before handing the set out, so callers can add
 * to it. The variant constants are plain instances with no fields, told apart only by identity.
 */
package unnamed;

import java.io.IOException;

public final class FieldCodec {

    /**
     * There are twenty-nine instances with no state of their own.
     */
    public static final FieldCodec variant0 = new FieldCodec();
    public static final FieldCodec variant1 = new FieldCodec();
    public static final FieldCodec variant2 = new FieldCodec();
    public static final FieldCodec variant3 = new FieldCodec();
    public static final FieldCodec variant4 = new FieldCodec();
    public static final FieldCodec variant5 = new FieldCodec();
    public static final FieldCodec variant6 = new FieldCodec();
    public static final FieldCodec variant7 = new FieldCodec();
    public static final FieldCodec variant8 = new FieldCodec();
    public static final FieldCodec variant9 = new FieldCodec();
    public static final FieldCodec variant10 = new FieldCodec();
    public static final FieldCodec variant11 = new FieldCodec();
    public static final FieldCodec variant12 = new FieldCodec();
    public static final FieldCodec variant13 = new FieldCodec();
    public static final FieldCodec variant14 = new FieldCodec();
    public static final FieldCodec variant15 = new FieldCodec();
    public static final FieldCodec variant16 = new FieldCodec();
    public static final FieldCodec variant17 = new FieldCodec();
    public static final FieldCodec variant18 = new FieldCodec();
    public static final FieldCodec variant19 = new FieldCodec();
    public static final FieldCodec variant20 = new FieldCodec();
    public static final FieldCodec variant21 = new FieldCodec();
    public static final FieldCodec variant22 = new FieldCodec();
    public static final FieldCodec variant23 = new FieldCodec();
    public static final FieldCodec variant24 = new FieldCodec();
    public static final FieldCodec variant25 = new FieldCodec();
    public static final FieldCodec variant26 = new FieldCodec();
    public static final FieldCodec variant27 = new FieldCodec();
    public static final FieldCodec variant28 = new FieldCodec();

    /**
     * Returns true once a field has been read and stored. It returns false when an end-group tag
     * closes the current group, or on any error path. `depth` is the number of groups already
     * open, with 0 meaning top level.
     */
    public static boolean mergeFieldFrom(int depth, c10 codedInputStream, Object obj) throws IOException {
        h0 input = (h0) codedInputStream.k;
        int tag = codedInputStream.h;
        // For example, tag 26 gives field number 26 >>> 3 = 3 and wire type 26 & 7 = 2, which is a
        // length-delimited value read by `J` below.
        int fieldNumber = tag >>> 3;
        int wireType = tag & 7;
        if (wireType != 0) {
            if (wireType != 1) {
                if (wireType != 2) {
                    if (wireType != 3) {
                        if (wireType != 4) {
                            // Wire type 5 reads a 32-bit fixed value and stores it under the tag
                            // `(fieldNumber << 3) | 5`.
                            if (wireType == 5) {
                                codedInputStream.x(5);
                                int fixed32 = input.u();
                                ((ib4) obj).d((fieldNumber << 3) | 5, fixed32);
                                return true;
                            }
                            // Wire types 6 and 7 are not defined and end here with false after
                            // `k91.m`.
                            k91.m();
                            return false;
                        }
                        // Inside a group, an end-group tag returns false so that the caller's loop
                        // stops and checks the tag. At depth 0 no group is open, so the tag is
                        // reported as a mismatch.
                        if (depth != 0) {
                            return false;
                        }
                        k91.o("Protocol message end-group tag did not match expected tag.");
                        return false;
                    } else {
                        ib4 group = ib4.a();
                        int endGroupTag = (fieldNumber << 3) | 4;
                        int nextDepth = depth + 1;
                        // Nesting is capped: at depth 98, `nextDepth` is 99 and reading goes on,
                        // while at depth 99, `nextDepth` is 100 and the nesting error is reported
                        // instead.
                        if (nextDepth < 100) {
                            while (true) {
                                // Fields are read into the group until `F` returns
                                // `Integer.MAX_VALUE` or a nested call returns false, as happens
                                // at an end-group tag.
                                int nextTag = codedInputStream.F();
                                if (nextTag == Integer.MAX_VALUE || !mergeFieldFrom(nextDepth, codedInputStream, group)) {
                                    break;
                                }
                            }
                            // The last tag read must be this field's end tag. For field 3 that is
                            // (3 << 3) | 4 = 28; any other value is reported as a mismatch.
                            if (endGroupTag == codedInputStream.h) {
                                if (group.e) {
                                    group.e = false;
                                }
                                ((ib4) obj).d((fieldNumber << 3) | 3, group);
                                return true;
                            }
                            k91.o("Protocol message end-group tag did not match expected tag.");
                            return false;
                        }
                        k91.o("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.");
                        return false;
                    }
                } else {
                    h94 bytes = codedInputStream.J();
                    ib4 unknownFieldSet = (ib4) obj;
                    unknownFieldSet.d((fieldNumber << 3) | 2, bytes);
                    return true;
                }
            } else {
                codedInputStream.x(1);
                long fixed64 = input.t();
                ((ib4) obj).d((fieldNumber << 3) | 1, fixed64);
                return true;
            }
        } else {
            codedInputStream.x(0);
            long varint = input.r();
            ((ib4) obj).d(fieldNumber << 3, varint);
            return true;
        }
    }

    /**
     * Returns the set stored in the message's `zzt`. If `zzt` still holds `ib4.f`, a new `ib4.a()`
     * result is stored first, so later calls return that same stored set.
     */
    public static final ib4 getUnknownFields(Object obj) {
        t94 message = (t94) obj;
        ib4 unknownFieldSet = message.zzt;
        if (unknownFieldSet == ib4.f) {
            unknownFieldSet = ib4.a();
            message.zzt = unknownFieldSet;
        }
        return unknownFieldSet;
    }
}
