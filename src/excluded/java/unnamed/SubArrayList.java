/*
 * Exposes part of an array as a list whose element n sits at array index offset + 2n.
 */
package unnamed;

import j$.util.Objects;

public final class SubArrayList extends StringList {
    public final transient Object[] array;
    public final transient int offset;
    public final transient int length;

    public SubArrayList(Object[] array, int n, int n2) {
        this.array = array;
        this.offset = n;
        this.length = n2;
    }

    @Override
    public final int size() {
        return this.length;
    }

    @Override
    public final Object get(int n) {
        IndexChecks.checkElementIndex(n, this.length);
        // Reads every other slot, e.g. offset 1 and n 2 give index 5; a null slot makes get throw.
        Object obj = this.array[n + n + this.offset];
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }
}
