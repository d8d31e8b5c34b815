/*
 * Supplies a result factory chosen by kind: kind 0, used by the shared INSTANCE, yields a new
 * DefaultResultFactory, and any other kind returns ThrowingFactoryKt.create(null).
 */
package unnamed;

import java.util.function.Supplier;

public final class DefaultSupplier implements Supplier {
    public static final DefaultSupplier INSTANCE = new DefaultSupplier(0);
    public final int kind;

    public DefaultSupplier(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        if (this.kind != 0) {
            return ThrowingFactoryKt.create(null);
        }
        return new DefaultResultFactory();
    }
}
