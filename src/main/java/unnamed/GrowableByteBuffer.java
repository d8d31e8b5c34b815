/*
 * Byte buffer whose live bytes are data[offset, offset+length). It grows by appending from a
 * ByteBuffer, and its clones share the array until one of them writes.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class GrowableByteBuffer implements Cloneable {

    public final void appendFrom(ByteBuffer buf, int extra) {
        final int newLength = length + extra;
        // Example: data.length 8, length 6 and extra 5 give newLength 11, so a new array of
        // max(16, 11, 6) = 16 bytes is allocated, with the live bytes at index 0.
        if (shared || newLength > data.length) {
            // Copy-on-write and/or create a bigger buffer:
            final byte growed[] = new byte[Math.max(
                Math.max(data.length << 1, newLength), length
            )];
            System.arraycopy(data, offset, growed, 0, length);
            data   = growed;
            offset = 0;
            shared = false;
        }
        else {
            // The array has room, but not after offset: the live bytes slide to the front, and
            // arraycopy handles the overlap.
            if (offset + newLength > data.length) {
                System.arraycopy(data, offset, data, 0, length);
                offset = 0;
            }
        }
        // buf.get throws BufferUnderflowException if fewer than extra bytes remain, and length is
        // updated only after it succeeds.
        buf.get(data, offset + length, extra);
        length = newLength;
    }

    // the copy shares the array and copies it before its next write
    @Override
    public final Object clone() {
        final GrowableByteBuffer buf = new GrowableByteBuffer();
        buf.data = data; buf.offset = offset; buf.length = length;
        buf.shared = true;
        return buf;
    }

    @Override
    public final String toString() {
        // Decodes with the platform default charset.
        return new String(data, offset, length);
    }

    // data

    public byte data[];
    public int  offset;
    public int  length;

    // state

    public boolean shared;
}
