// Stand-in for the phone's screen behind a MediaProjection's virtual display (Robolectric's
// display manager makes the display, but nothing draws into its surface): from its creation until
// its release, whenever the display has a surface, a plain picture of the screen, one solid
// colour, is drawn into that surface at a steady rate (SolidColourFeed).
package com.gallalio.android.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(VirtualDisplay.class)
public class ShadowScreenVirtualDisplay {
    /** What the screen shows: purple. */
    public static final int COLOUR = 0xff8000ff;

    @RealObject
    private VirtualDisplay display;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display shown, IVirtualDisplayCallback token, Surface surface) {
        reflector(VirtualDisplayReflector.class, display).__constructor__(global, shown, token, surface);
        // release() drops the token.
        new SolidColourFeed("virtual-display", COLOUR, () -> {
            final Surface now = display.getSurface();
            return display.getToken() == null ? null : now == null ? Collections.emptyList() : Collections.singletonList(now);
        });
    }

    @ForType(VirtualDisplay.class)
    interface VirtualDisplayReflector {
        @Direct
        void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface);
    }
}
