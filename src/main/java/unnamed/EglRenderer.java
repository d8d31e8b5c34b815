/*
 * Owns one EGL14 display, config, context and surface for drawing video frames with OpenGL ES: a
 * window surface over a given Surface, or an offscreen pbuffer when none is given. Each render
 * method makes the context current, draws through yTexture or copies with a framebuffer blit,
 * stamps a presentation time and swaps where it outputs, then makes nothing current again. release
 * tears all of it down, and checkEglError does the same teardown before throwing.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public final class EglRenderer {
    /**
     * Three texture renderers bound to units 0, 2 and 4. Only yTexture draws frames here, while
     * all three are released together.
     */
    public final YuvTextureRenderer yTexture;
    public final YuvTextureRenderer uTexture;
    public final YuvTextureRenderer vTexture;

    public EGLContext eglContext;
    public EGLSurface eglSurface;
    public Surface outputSurface;

    public EGLDisplay eglDisplay;
    public final EGLConfig eglConfig;
    /**
     * Size of the current pbuffer. Both values stay 0 with a window surface, and renderToSurface
     * compares against them to decide whether to reallocate.
     */
    public int pbufferWidth,pbufferHeight;
    /**
     * True only when an ES3 context was created sharing a real context that was passed in.
     */
    public final boolean usesEs3Context;

    public EglRenderer(Surface surface, EGLContext sharedContext,
                       int width, int height) {
        pbufferHeight = pbufferWidth = 0;
        outputSurface = surface;
        yTexture = new YuvTextureRenderer(GLES20.GL_TEXTURE0);
        uTexture = new YuvTextureRenderer(GLES20.GL_TEXTURE2);
        vTexture = new YuvTextureRenderer(GLES20.GL_TEXTURE4);


        int glVer;
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        if (eglDisplay == EGL14.EGL_NO_DISPLAY)
            SneakyThrows.throwRuntime("unable to get EGL14 display");

        // eglInitialize writes the EGL major and minor version into result[0] and result[1].
        int[] result = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, result, 0, result, 1)) {
            eglDisplay = null;
            SneakyThrows.throwRuntime("unable to initialize EGL14");
        }

        EGLConfig config;
        // With an output Surface, an ES3 window config is tried first and ES2 is the fallback; the
        // pbuffer branch accepts ES3 only.
        if(outputSurface != null) {
            glVer = 3;
            config = chooseConfig(3,EGL14.EGL_WINDOW_BIT);
            if (config == null) {
                config = chooseConfig(2,EGL14.EGL_WINDOW_BIT);
                glVer = 2;
            }

            if (config == null) {
                EGL14.eglTerminate(eglDisplay);
                SneakyThrows.throwRuntime("unable to find RGB888+recordable ES2 EGL config");
            }

            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, config, outputSurface,
                    new int[]{
                            EGL14.EGL_NONE},
                    0);
            checkEglError("eglCreateWindowSurface");
        }else{
            glVer = 3;
            config = chooseConfig(3,EGL14.EGL_PBUFFER_BIT);

            if (config == null) {
                EGL14.eglTerminate(eglDisplay);
                SneakyThrows.throwRuntime(
                        "unable to find RGB888+recordable ES3 EGL config");
            }

            // EGL_LARGEST_PBUFFER set to 1 asks EGL for the largest available pbuffer when the
            // requested size cannot be allocated.
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, config, new int[]{
                    EGL14.EGL_WIDTH,width,
                    EGL14.EGL_HEIGHT,height,
                    EGL14.EGL_LARGEST_PBUFFER,1,
                    EGL14.EGL_NONE},0);

            checkEglError("eglCreatePbufferSurface");
            pbufferWidth = width;
            pbufferHeight = height;
        }

        if (eglSurface == null)
            SneakyThrows.throwRuntime("surface was null");

        int[] contextAttr = new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, glVer,
                EGL14.EGL_NONE
        };

        eglContext = EGL14.eglCreateContext(
                eglDisplay, config,
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext,
                contextAttr, 0);

        // checkEglError runs before the null test, so an EGL error tears everything down and
        // throws first.
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            EGL14.eglDestroySurface(eglDisplay,eglSurface);
            EGL14.eglTerminate(eglDisplay);
            SneakyThrows.throwRuntime("null context");
        }

        eglConfig = config;
        usesEs3Context = (glVer == 3 && sharedContext != null && sharedContext != EGL14.EGL_NO_CONTEXT);
    }

    public void checkEglError(String msg) {
            int error = EGL14.eglGetError();
            if (error != EGL14.EGL_SUCCESS) {
                if (eglDisplay != EGL14.EGL_NO_DISPLAY){
                    if(eglSurface!=EGL14.EGL_NO_SURFACE)
                        EGL14.eglDestroySurface(eglDisplay, eglSurface);
                    if(eglContext!=null && eglContext!=EGL14.EGL_NO_CONTEXT)
                        EGL14.eglDestroyContext(eglDisplay, eglContext);
                    EGL14.eglTerminate(eglDisplay);
                }
                // With the fields reset to EGL sentinels, a later release skips its destroy and
                // terminate calls.
                eglDisplay = EGL14.EGL_NO_DISPLAY;
                eglContext = EGL14.EGL_NO_CONTEXT;
                eglSurface = EGL14.EGL_NO_SURFACE;


                // For example, error 12291 appears as 0x3003 in the message.
                throw new RuntimeException(
                        msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
    }

    public EGLConfig chooseConfig(int ver, int surfaceType) {
        // For version 3 the config must render both ES3 and ES2; below 3 it needs only ES2.
        int eglSurfaceBit = EGLExt.EGL_OPENGL_ES3_BIT_KHR | EGL14.EGL_OPENGL_ES2_BIT;
        if(ver < 3)
            eglSurfaceBit = EGL14.EGL_OPENGL_ES2_BIT;

        // Asks for 8-bit RGBA and EGL_RECORDABLE_ANDROID, which marks configs whose surfaces can
        // feed a video encoder.
        int[] attribs = new int[]{EGL14.EGL_SURFACE_TYPE, surfaceType,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, eglSurfaceBit,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        final EGLConfig[] outConfig = new EGLConfig[1];
        final int[] numConfigOut = new int[1];
        // Only the first match is kept. When the call succeeds with no match, outConfig[0] stays
        // null, so null covers both failure and no match.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, outConfig, 0, outConfig.length, numConfigOut, 0))
            return null;
        return outConfig[0];
    }

    public void release() {
        // The context is made current first so the texture renderers' release calls run with it
        // current.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        yTexture.release();
        uTexture.release();
        vTexture.release();
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        // The Surface given at construction is released here as well.
        if(outputSurface != null)
            outputSurface.release();
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        outputSurface = null;
    }

    public void renderFromSurface(EGLSurface inputEglSurface,
                                   int width, int height,
                                   long timeUs) {
        // Draws into its own surface while reading from inputEglSurface. If makeCurrent fails, a
        // warning is logged and the frame is skipped.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, inputEglSurface,
                eglContext)) {
            Log.w("renderFromSurface", "makeCurrent");
            return;
        }

        GLES20.glViewport(0, 0, width, height);

        // glBlitFramebuffer is an ES3 call. It copies the same-size rectangle from the read
        // surface to the draw surface, with nearest filtering and no scaling.
        GLES30.glBlitFramebuffer(0, 0, width, height, 0, 0,
                width, height,
                GLES20.GL_COLOR_BUFFER_BIT,
                GLES20.GL_NEAREST);

        // Presentation time is in nanoseconds: 33,333 µs becomes 33,333,000 ns.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timeUs * 1000);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);

        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
    }

    public void renderI420(long timeUs, ByteBuffer i420,
                            int width, int height) {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            Log.w("renderI420", "makeCurrent");
            return;
        }

        GLES20.glViewport(0, 0, width, height);

        yTexture.drawFrame(i420, width, height);

        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timeUs * 1000);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);

        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
    }

    public EGLSurface renderToSurface(ByteBuffer i420,
                                   int width, int height) {
        // A different size replaces the surface with a new pbuffer. One made at 1280x720 and then
        // asked for 640x480 is recreated, and further 640x480 calls reuse it.
        if( eglSurface!=null && eglSurface!=EGL14.EGL_NO_SURFACE &&
            (pbufferWidth != width || pbufferHeight != height) ){
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, new int[]{
                    EGL14.EGL_WIDTH,width,
                    EGL14.EGL_HEIGHT,height,
                    EGL14.EGL_LARGEST_PBUFFER,1,
                    EGL14.EGL_NONE},0);
            pbufferWidth = width;
            pbufferHeight = height;
        }

        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            Log.w("renderToSurface", "makeCurrent");
            return null;
        }

        GLES20.glViewport(0, 0, width, height);

        yTexture.drawFrame(i420, width, height);

        // No swap or presentation time here: the frame stays in the pbuffer. The pbuffer is
        // returned, or null when makeCurrent failed.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);

        return eglSurface;
    }
}
