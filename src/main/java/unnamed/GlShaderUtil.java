package unnamed;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GL helpers of the I420 renderer: the quad's texture coordinates and the shader compile step.
 */
public final class GlShaderUtil {
    public static final String TAG = "GlShaderUtil";

    /**
     * Texture coordinates for YuvTextureRenderer.quadVertices (GL_TRIANGLE_STRIP order). Its
     * vertex shader mirrors x, so these put the first image row at the top and keep the image
     * unmirrored.
     */
    public static final float[] TEX_COORDS = new float[] {
            0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f,
    };

    /**
     * Compiles one shader of the given type (GL_VERTEX_SHADER or GL_FRAGMENT_SHADER). Returns its
     * name, or 0 when it cannot be created or compiled (the log says why).
     */
    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            Log.e(TAG, "glCreateShader " + type + " failed: 0x" + Integer.toHexString(GLES20.glGetError()));
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ":");
            Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
