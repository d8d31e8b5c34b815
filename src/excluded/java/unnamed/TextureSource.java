/*
 * Subclass that only passes its WidgetRun to the BaseDrawable constructor.
 */
package unnamed;

public final class TextureSource extends BaseDrawable {
    public TextureSource(final WidgetRun filter) {
        super(filter);
    }
}
