package unnamed;

/**
 * A value with the index of the selected item in it (-1 when none is selected); kind says what
 * the value lists (4: the size labels of the web page's size menu).
 */
public final class IndexedValue {
    public final int index;
    public final Object value;
    public final int kind;

    public IndexedValue(int index, Object value, int kind) {
        this.index = index;
        this.value = value;
        this.kind = kind;
    }
}
