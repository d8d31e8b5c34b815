/*
 * Base class for the settings pages. Each page opens its own nested sub-screens by swapping itself
 * out of its container for the target fragment, with a slide animation and a back-stack entry. It
 * also holds one instance of each shared change listener and input binder, which subclasses attach
 * to their preferences in onCreatePreferences instead of creating new ones for each preference.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.gallalio.android.usbdualcamera.R;

import unnamed.ChipHelper;
import unnamed.TaggedHolder;

public abstract class CommonFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /** The page itself takes the sub-screen entries (onPreferenceStartFragment below). */
    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, @NonNull Preference pref) {
        // A preference with no fragment class name is not handled here, and returning false
        // reports that.
        final String fragment = pref.getFragment();
        if (fragment == null)
            return false;

        final FragmentManager fragmentManager = getParentFragmentManager();
        final Bundle ex = pref.getExtras();
        final FragmentFactory fragmentFactory = fragmentManager.getFragmentFactory();
        final ClassLoader classLoader = requireContext().getClassLoader();
        // The class name comes from the preference and is built through the manager's factory, so
        // a custom factory set on that manager is used. The preference extras become the new
        // fragment's arguments.
        final Fragment fragmentObj = fragmentFactory.instantiate(classLoader, fragment);
        fragmentObj.setArguments(ex);
        // Registers this page as the target, so the sub-screen can reach it through
        // getTargetFragment.
        fragmentObj.setTargetFragment(CommonFragment.this, 0);

        final FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Slide-left animations play on entering the sub-screen, and slide-right ones play when
        // Back pops it.
        trans.setCustomAnimations(R.animator.fragment_slide_left_enter,
                R.animator.fragment_slide_left_exit,
                R.animator.fragment_slide_right_enter,
                R.animator.fragment_slide_right_exit);
        // The container id is taken from this page's parent view, so the sub-screen fills the same
        // slot in whatever layout hosts this page. addToBackStack(null) lets Back bring this page
        // back.
        trans.replace(((View) requireView().getParent()).getId(),
                fragmentObj).addToBackStack(null).commit();

        return true;
    }

    // Shared preference listeners; the number selects the behaviour
    public final ChipHelper ftpUserSummaryProvider = new ChipHelper(21);
    public final ChipHelper mailAddressSummaryProvider = new ChipHelper(22);
    public final ChipHelper delaySummaryProvider = new ChipHelper(23);
    public final ChipHelper bitrateValidator = new ChipHelper(24);
    public final ChipHelper passwordSummaryProvider = new ChipHelper(25);
    public final ChipHelper encoderProfileSummaryProvider = new ChipHelper(26);
    public final ChipHelper loopSizeSummaryProvider = new ChipHelper(27);
    public final ChipHelper numberValidator = new ChipHelper(28);
    public final ChipHelper portValidator = new ChipHelper(29);
    public final ChipHelper textSummaryProvider = new ChipHelper(20);

    /**
     * Unlike the listeners above, this one is built with this page instance.
     */
    public final TaggedHolder fragmentStarter = new TaggedHolder(6, this);
}
