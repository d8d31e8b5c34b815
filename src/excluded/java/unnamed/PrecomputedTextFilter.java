/*
 * A TextWrapFilter that accepts text only when it has already been precomputed, as a platform
 * PrecomputedText or a PrecomputedTextWrapper; maxLength is passed unchanged to the superclass.
 */
package unnamed;

import android.text.PrecomputedText;

public final class PrecomputedTextFilter extends TextWrapFilter {
    public PrecomputedTextFilter(int maxLength) {
        super(maxLength);
    }

    @Override
    public final boolean canWrap(CharSequence charSequence) {
        return (charSequence instanceof PrecomputedText) || (charSequence instanceof PrecomputedTextWrapper);
    }
}
