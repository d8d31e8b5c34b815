// Stand-in for libcommon's RendererHolder (com.serenegiant.glutils): see AbstractRendererHolder.
package com.serenegiant.glutils;

public class RendererHolder extends AbstractRendererHolder {

    public RendererHolder(int width, int height, RenderHolderCallback callback) {
        super(width, height, callback);
    }
}
