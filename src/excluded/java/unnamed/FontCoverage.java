/*
 * Reads one entry of a FlatBuffers-encoded table vector held by a FontTable and exposes its
 * codepoint vector and a readable summary. getAccessor positions a per-thread cursor on the entry
 * at index, and getCodepoint and toString read fields through it. Because the cursor is shared
 * within a thread, each call re-seeks it and overwrites what an earlier getAccessor call on that
 * thread returned.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class FontCoverage {
    /**
     * One cursor per thread is reused across every FontCoverage instance, so lookups allocate
     * nothing after the first.
     */
    public static final ThreadLocal localBuffer = new ThreadLocal();
    public final int index;
    public volatile int lastOffset = 0;
    public final FontTable fontTable;

    public FontCoverage(FontTable fontTable, int index) {
        this.fontTable = fontTable;
        this.index = index;
    }

    public final FlatBufferCursor getAccessor() {
        ThreadLocal threadLocal = localBuffer;
        FlatBufferCursor cursor = (FlatBufferCursor) threadLocal.get();
        if (cursor == null) {
            cursor = new FlatBufferCursor();
            threadLocal.set(cursor);
        }

        // Entry at this index in the root's table vector (field 6)
        FlatBufferRoot root = (FlatBufferRoot) this.fontTable.root;
        // When the root lacks field 6, the cursor is returned with whatever position it held from
        // its last use.
        int __offset = root.fieldOffset(6);
        if (__offset != 0) {
            int vectorField = __offset + root.position;
            // Vector offsets are relative to the slot holding them, and the 4-byte length word
            // comes first. E.g. a slot at 100 holding 20 gives vectorStart 124, and index 2 reads
            // its table offset at 132.
            int vectorStart = ((ByteBuffer) root.buffer).getInt(vectorField) + vectorField + 4;
            int __currentIndex = (this.index * 4) + vectorStart;
            int tablePos = ((ByteBuffer) root.buffer).getInt(__currentIndex) + __currentIndex;
            ByteBuffer __byteBuffer = (ByteBuffer) root.buffer;
            cursor.buffer = __byteBuffer;
            if (__byteBuffer != null) {
                cursor.position = tablePos;
                // A table's first int is the signed distance back to its vtable, and the vtable's
                // first short is its byte size.
                int vtablePos = cursor.vtablePos = tablePos - __byteBuffer.getInt(tablePos);
                cursor.vtableSize = ((ByteBuffer) cursor.buffer).getShort(vtablePos);
                return cursor;
            }

            cursor.position = 0;
            cursor.vtablePos = 0;
            cursor.vtableSize = 0;
        }

        return cursor;
    }

    public final int getCodepoint(int i) {
        FlatBufferCursor accessor = getAccessor();

        int __offset = accessor.fieldOffset(16);
        if (__offset != 0) {
            int __currentIndex = __offset + accessor.position;
            // Element i is the i-th 4-byte int after the vector's length word, so callers must
            // keep i below that length. An absent field yields 0.
            return ((ByteBuffer) accessor.buffer).getInt(((ByteBuffer) accessor.buffer).getInt(__currentIndex) + __currentIndex + 4 + (i * 4));
        }

        return 0;
    }

    @Override
    public final String toString() {
        int count;
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", id:");

        FlatBufferCursor accessor = getAccessor();
        int __offset = accessor.fieldOffset(4);
        // Field 4 is printed in hex, and as 0 when absent.
        sb.append(Integer.toHexString(__offset != 0 ? ((ByteBuffer) accessor.buffer).getInt(__offset + accessor.position) : 0));
        sb.append(", codepoints:");
        FlatBufferCursor accessor2 = getAccessor();
        int __offset2 = accessor2.fieldOffset(16);
        if (__offset2 != 0) {
            int __currentIndex = __offset2 + accessor2.position;
            int vector = ((ByteBuffer) accessor2.buffer).getInt(__currentIndex) + __currentIndex;
            // The vector's length word gives the count. Each codepoint is printed in hex followed
            // by a space, so a non-empty list leaves a trailing space.
            count = ((ByteBuffer) accessor2.buffer).getInt(vector);
        } else {
            count = 0;
        }

        for (int i = 0; i < count; i++) {
            sb.append(Integer.toHexString(getCodepoint(i)));
            sb.append(" ");
        }

        return sb.toString();
    }
}
