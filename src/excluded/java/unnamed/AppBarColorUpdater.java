/*
 * Drives an app bar's colour animation: each animator tick blends the bar's C toward the default
 * colour of the stored tint by the animated fraction, fills the shape drawable with that colour,
 * and also tints D when E matches tintKey. It then recolours every search bar registered in the
 * bar's y collection by the same fraction, so those bars follow the app bar's animation.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.search.SearchBar;

import java.util.AbstractCollection;
import java.util.ArrayList;

public final class AppBarColorUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final AppBarLayout appBarLayout;
    public final ColorStateList tint;
    public final ShapeBackgroundDrawable shapeDrawable;
    public final Integer tintKey;

    public AppBarColorUpdater(AppBarLayout appBarLayout, ColorStateList colorStateList, ShapeBackgroundDrawable shapeDrawable, Integer num) {
        this.appBarLayout = appBarLayout;
        this.tint = colorStateList;
        this.shapeDrawable = shapeDrawable;
        this.tintKey = num;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        AppBarLayout appBarLayout = this.appBarLayout;
        AbstractCollection searchBarListeners = appBarLayout.y;
        ArrayList liftListeners = appBarLayout.x;
        // The animator must produce Float values; any other value type fails this cast. The same
        // fraction is reused for every search bar below.
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        int s = ColorBlender.blend(this.appBarLayout.C, floatValue, this.tint.getDefaultColor());
        ColorStateList valueOf = ColorStateList.valueOf(s);
        this.shapeDrawable.setFillColor(valueOf);
        // The tint is applied only when D and E are both non-null and E equals tintKey; a null
        // tintKey never matches, because equals(null) is false.
        if (!(this.appBarLayout.D == null || this.appBarLayout.E == null || !this.appBarLayout.E.equals(this.tintKey))) {
            this.appBarLayout.D.setTint(s);
        }
        if (!liftListeners.isEmpty()) {
            for (Object listener : liftListeners) {
                if (listener != null) {
                    TypeCheck.fail();
                    return;
                } else if (this.shapeDrawable.drawableState.strokeTint != null) {
                    throw null;
                }
            }
        }
        // Each search bar with a non-null i0 gets its u0 fill recomputed from its own g0 toward
        // i0's default colour, using this tick's fraction; bars with a null i0 are left unchanged.
        if (!searchBarListeners.isEmpty()) {
            for (SearchBarLiftListener listener : (AbstractCollection<SearchBarLiftListener>) searchBarListeners) {
                SearchBar searchBar = listener.searchBar;
                if (searchBar.i0 != null) {
                    s = ColorBlender.blend(searchBar.g0, floatValue, searchBar.i0.getDefaultColor());
                    searchBar.u0.setFillColor(ColorStateList.valueOf(s));
                }
            }
        }
    }
}
