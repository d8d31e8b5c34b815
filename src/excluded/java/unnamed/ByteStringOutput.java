/*
 * Collects written bytes in memory as an OutputStream. Bytes go into a current buffer; when it
 * fills, the buffer is moved into a chunk list and a larger one replaces it. toByteString joins
 * the chunks into a ByteString. Every method that reads or changes buffer, bufferCount,
 * flushedChunks or flushedBytes holds the instance lock, and flushFullBuffer is called only from
 * the synchronized write methods.
 */
package unnamed;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class ByteStringOutput extends OutputStream {
   public static final byte[] EMPTY_BYTES = new byte[0];
   public int bufferCount;
   public byte[] buffer;
   public final int initialCapacity;
   public final ArrayList flushedChunks;
   public int flushedBytes;

   public ByteStringOutput() {
      this.initialCapacity = 128;
      this.flushedChunks = new ArrayList();
      this.buffer = new byte[128];
   }

   public final synchronized ByteString toByteString() {
      int count;
      byte[] current;
      // A partly filled buffer gives up only a copy of its used prefix and stays in use. A full
      // buffer is handed over whole and replaced by EMPTY_BYTES, so later writes cannot change
      // that chunk; the next write then flushes the empty array and allocates a new buffer.
      if ((count = this.bufferCount) < (current = this.buffer).length) {
         if (count > 0) {
            current = Arrays.copyOf(current, count);
            this.flushedChunks.add(new ByteArrayChunk(current));
         }
      } else {
         this.flushedChunks.add(new ByteArrayChunk(this.buffer));
         this.buffer = EMPTY_BYTES;
      }

      // Chunks are never removed, so each call returns everything written so far. Resetting
      // bufferCount stops the copied bytes from being counted or copied again.
      this.flushedBytes += this.bufferCount;
      this.bufferCount = 0;
      ByteString result = ByteString.copyFrom(this.flushedChunks);
      return result;
   }

   // Moves the full buffer into the chunk list and allocates a larger one.
   public final void flushFullBuffer(int minSize) {
      ByteArrayChunk chunk = new ByteArrayChunk(this.buffer);
      this.flushedChunks.add(chunk);
      // The new size is the largest of initialCapacity, minSize and half the total flushed, so the
      // request always fits and buffers grow with the stream. For example, after 128 bytes are
      // flushed, minSize 172 gives 172 and minSize 10 gives 128.
      int half = (this.flushedBytes += this.buffer.length) >>> 1;
      this.buffer = new byte[Math.max(this.initialCapacity, Math.max(minSize, half))];
      this.bufferCount = 0;
   }

   @Override
   public final String toString() {
      Locale locale = Locale.ROOT;
      String hash = Integer.toHexString(System.identityHashCode(this));
      int size;
      synchronized (this) {
         size = this.flushedBytes + this.bufferCount;
      }

      return "<" + "ByteString.Output@" + hash + " size=" + size + ">";
   }

   @Override
   public final synchronized void write(byte[] data, int offset, int length) {
      int capacity = this.buffer.length;
      int position = this.bufferCount;
      int free = capacity - position;
      // Overflow example: a 128-byte buffer holds 100 bytes and 200 are written. The first 28 fill
      // the buffer, flushFullBuffer(172) allocates 172, and the remaining 172 land at position 0.
      if (length <= free) {
         System.arraycopy(data, offset, this.buffer, position, length);
         this.bufferCount += length;
      } else {
         System.arraycopy(data, offset, this.buffer, position, free);
         int rest = length - free;
         this.flushFullBuffer(rest);
         System.arraycopy(data, offset + free, this.buffer, 0, rest);
         this.bufferCount = rest;
      }
   }

   @Override
   public final synchronized void write(int value) {
      // Flushing first keeps position inside the array.
      if (this.bufferCount == this.buffer.length) {
         this.flushFullBuffer(1);
      }

      byte[] current = this.buffer;
      int position = this.bufferCount;
      this.bufferCount = position + 1;
      current[position] = (byte)value;
   }
}
