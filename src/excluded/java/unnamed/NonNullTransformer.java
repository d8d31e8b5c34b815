/*
 * Future transform whose function runs ProtoDefaults.checkNotNull on its input and then returns
 * that input unchanged.
 */
package unnamed;

public final class NonNullTransformer extends TransformFuture {
    public NonNullTransformer(InputFuture firstFuture, TransformFunction secondFuture) {
        super(firstFuture, secondFuture);
    }

    @Override
    public final Object apply(Object obj) {
        ProtoDefaults.checkNotNull(obj);
        return obj;
    }
}
