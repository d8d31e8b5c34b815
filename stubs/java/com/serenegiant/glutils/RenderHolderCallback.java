// Stand-in for libcommon's RenderHolderCallback (com.serenegiant.glutils): told when a renderer
// holder's input surface is made, of each frame it passes on, and when it is gone.
package com.serenegiant.glutils;

import android.view.Surface;

public interface RenderHolderCallback {

    void onCreate(Surface surface);

    void onFrameAvailable();

    void onDestroy();
}
