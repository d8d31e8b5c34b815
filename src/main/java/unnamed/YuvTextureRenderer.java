/*
 * Draws a frame of luma bytes followed by a half-width chroma region onto a full-screen quad with
 * OpenGL ES 2.0, and converts it to RGB in the fragment shader. drawFrame builds and links the
 * program on first use, looks up its attribute and uniform locations, and allocates both textures
 * whenever none exist or the frame size changes. Each call then uploads both planes and draws the
 * quad. The program, locations, texture IDs and sizes persist across calls. release deletes the GL
 * objects and resets every field, so the next drawFrame starts over. Every method issues GL calls,
 * so the context that owns these objects must be current on the calling thread.
 */
package unnamed;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class YuvTextureRenderer {
    /** Fragment shader sources; drawFrame() uses the one at index 2. */
    public static final String[] shaderSources =
            new String[] {
                "precision highp float;varying highp vec2 vTexCoord;uniform lowp sampler2D yTexture;uniform lowp sampler2D uvTexture;void main() {    mediump vec3 yuv;    lowp vec3 rgb;    yuv.r = texture2D(yTexture, vTexCoord).r - (16.0 / 255.0);    yuv.g = texture2D(uvTexture, vec2(vTexCoord.x, vTexCoord.y*0.5)).r - 0.5;    yuv.b = texture2D(uvTexture, vec2(vTexCoord.x, vTexCoord.y*0.5 + 0.5)).r - 0.5;    rgb = mat3(1.1644,  1.1644,  1.1644,            0.0001, -0.2133,  2.1125,            1.7969, -0.5342,  -0.0002) * yuv;    gl_FragColor = vec4(rgb, 1.0);}",
                "precision highp float;varying highp vec2 vTexCoord;uniform lowp sampler2D yTexture;void main() {    mediump vec3 yuv;    lowp vec3 rgb;    yuv.r = texture2D(yTexture, vTexCoord).r - (16.0 / 255.0);    yuv.g = 0.0;    yuv.b = 0.0;    rgb = mat3(1.1644,  1.1644,  1.1644,            0.0001, -0.2133,  2.1125,            1.7969, -0.5342,  -0.0002) * yuv;    gl_FragColor = vec4(rgb, 1.0);}",
                "precision highp float;varying highp vec2 vTexCoord;uniform lowp sampler2D yTexture;uniform lowp sampler2D uvTexture;void main() {    mediump vec3 yuv;    lowp vec3 rgb;    yuv.r = texture2D(yTexture, vTexCoord).r - (16.0 / 255.0);    yuv.g = texture2D(uvTexture, vec2(vTexCoord.x, vTexCoord.y*0.5)).r - 0.5;    yuv.b = texture2D(uvTexture, vec2(vTexCoord.x, vTexCoord.y*0.5 + 0.5)).r - 0.5;    rgb = mat3(1.1644,  1.1644,  1.1644,            0.0001, -0.2133,  2.1125,            1.7969, -0.5342,  -0.0002) * yuv;    gl_FragColor = vec4(rgb, 1.0);}",
                "precision highp float;varying highp vec2 vTexCoord;uniform lowp sampler2D yTexture;uniform lowp sampler2D uvTexture;void main() {    mediump vec3 yuv;    lowp vec3 rgb;    yuv.r = texture2D(yTexture, vTexCoord).r - (16.0 / 255.0);    yuv.g = texture2D(uvTexture, vec2(vTexCoord.x, vTexCoord.y*0.5 + 0.5)).r - 0.5;    yuv.b = texture2D(uvTexture, vec2(vTexCoord.x, vTexCoord.y*0.5)).r - 0.5;    rgb = mat3(1.1644,  1.1644,  1.1644,            0.0001, -0.2133,  2.1125,            1.7969, -0.5342,  -0.0002) * yuv;    gl_FragColor = vec4(rgb, 1.0);}",
                "precision highp float;varying highp vec2 vTexCoord;uniform lowp sampler2D yTexture;uniform lowp sampler2D uvTexture;void main() {    mediump vec3 yuv;    lowp vec3 rgb;    yuv.r = texture2D(yTexture, vTexCoord).r - (16.0 / 255.0);    yuv.g = texture2D(uvTexture, vTexCoord).r - 0.5;    yuv.b = texture2D(uvTexture, vTexCoord).a - 0.5;    rgb = mat3(1.1644,  1.1644,  1.1644,                0.0001, -0.2133,  2.1125,                1.7969, -0.5342,  -0.0002) * yuv;    gl_FragColor = vec4(rgb, 1.0);}",
                "precision highp float;varying highp vec2 vTexCoord;uniform lowp sampler2D yTexture;uniform lowp sampler2D uvTexture;void main() {    mediump vec3 yuv;    lowp vec3 rgb;    yuv.r = texture2D(yTexture, vTexCoord).r - (16.0 / 255.0);    yuv.g = texture2D(uvTexture, vTexCoord).g - 0.5;    yuv.b = texture2D(uvTexture, vTexCoord).a - 0.5;    rgb = mat3(1.1644,  1.1644,  1.1644,                0.0001, -0.2133,  2.1125,                1.7969, -0.5342,  -0.0002) * yuv;    gl_FragColor = vec4(rgb, 1.0);}",
                "precision highp float;varying highp vec2 vTexCoord;uniform lowp sampler2D yTexture;uniform lowp sampler2D uvTexture;void main() {    mediump vec3 yuv;    lowp vec3 rgb;    yuv.r = texture2D(yTexture, vTexCoord).a - (16.0 / 255.0);    yuv.g = texture2D(uvTexture, vTexCoord).r - 0.5;    yuv.b = texture2D(uvTexture, vTexCoord).b - 0.5;    rgb = mat3(1.1644,  1.1644,  1.1644,                0.0001, -0.2133,  2.1125,                1.7969, -0.5342,  -0.0002) * yuv;    gl_FragColor = vec4(rgb, 1.0);}",
                "precision highp float;varying highp vec2 vTexCoord;uniform lowp sampler2D rgbTexture;void main() {    gl_FragColor = vec4(texture2D(rgbTexture, vec2(vTexCoord.x, 1.0 - vTexCoord.y)).bgr, 1.0);}",
                "precision highp float;varying highp vec2 vTexCoord;uniform lowp sampler2D rgbTexture;void main() {    gl_FragColor = vec4(texture2D(rgbTexture, vec2(vTexCoord.x, 1.0 - vTexCoord.y)).bgr, 1.0);}",
                "precision highp float;varying highp vec2 vTexCoord;uniform lowp sampler2D yTexture;uniform lowp sampler2D uvTexture;void main() {    mediump vec3 yuv_l;    mediump vec3 yuv_h;    mediump vec3 yuv;    mediump vec4 y;    mediump vec4 uv;    lowp vec3 rgb;    y = texture2D(yTexture, vTexCoord);    uv = texture2D(uvTexture, vTexCoord);    yuv_l.x = y.r;    yuv_h.x = y.a;    yuv_l.y = uv.r;    yuv_h.y = uv.g;    yuv_l.z = uv.b;    yuv_h.z = uv.a;    yuv = (yuv_l + yuv_h * 256.0) / (256.0) - vec3(16.0 / 255.0, 0.5, 0.5);    rgb = mat3(1.1632, 1.1632, 1.1634,                0.0002, -0.1870, 2.1421,                1.6794, -0.6497, 0.0008) * yuv;    gl_FragColor = vec4(rgb, 1.0);}",
                "precision highp float;varying highp vec2 vTexCoord;uniform lowp sampler2D rgbTexture;void main() {    gl_FragColor = vec4(texture2D(rgbTexture, vTexCoord));}"
            };

    /** Full-screen quad, in order for GL_TRIANGLE_STRIP. */
    public static final float[] quadVertices =
            new float[] {
                1f, -1f, -1f, -1f, 1f, 1f, -1f, 1f,
            };

    /** Linked shader program. */
    public int program = 0;

    /** The format of the texture. */
    public int pixelFormat = 0;

    public final RectF cropRect =
            new RectF(
                    0.0f,
                    0.0f,
                    1.0f,
                    1.0f); // Normalized crop rectangle.

    /** OpenGL handles. */
    public int positionHandle = 0;

    /**
     * Attribute and uniform locations are set only after a successful link and are reused by every
     * later frame.
     */
    public int texCoordHandle = 0;
    /**
     * uploadTexture writes the sampler locations only when textures are allocated.
     */
    public int yTextureHandle = 0;
    public int uvTextureHandle = 0;

    /** Current texture size. Used to detect changes that require new textures. */
    public int textureWidth = 0;

    /**
     * Zero means no storage is allocated, so the next drawFrame reallocates both textures.
     */
    public int textureHeight = 0;

    /** The OpenGL IDs for the textures that hold frame data. */
    public final int[] textureIds = new int[] {0, 0}; // 0 = Y plane (GL_LUMINANCE), 1 = UV plane

    /** OpenGL buffers. */
    public FloatBuffer vertexBuffer =
            ByteBuffer.allocateDirect(quadVertices.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .put(quadVertices);

    // Texture coordinates for the quad.
    public FloatBuffer texCoordBuffer =
            ByteBuffer.allocateDirect(32)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .put(GlShaderUtil.TEX_COORDS);

    /**
     * texture_unit is the unit used for luma, and the chroma texture uses the unit after it.
     */
    public YuvTextureRenderer(int texture_unit) {
        textureUnitNum = texture_unit;
    }

    /**
     * Binds textureId on glTextureUnit, sets its sampling parameters, allocates width by height
     * storage with no initial pixels, and points the sampler uniform at that unit. glUniform1i
     * writes to the program currently in use, which is why drawFrame calls glUseProgram first. The
     * texture stays bound to that unit on return.
     */
    public static void uploadTexture(int glTextureUnit, int textureId, int width, int height, int samplerLocation) {
        // Activate the texture unit.
        GLES20.glActiveTexture(glTextureUnit);

        // Bind the texture
        GLES20.glBindTexture(3553, textureId);

        // Set parameters that apply to this texture
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10241, 9729);
        GLES20.glTexParameterf(3553, 10242, 33071.0f);
        GLES20.glTexParameterf(3553, 10243, 33071.0f);

        // Allocate the texture storage and point the sampler uniform at this unit.
        GLES20.glTexImage2D(
                3553,
                /* level= */ 0,
                /* internalFormat= */ 6409,
                width,
                height,
                /* border= */ 0,
                /* format= */ 6409,
                /* type= */ 5121,
                /* pixels= */ null);
        GLES20.glUniform1i(samplerLocation, glTextureUnit - 33984);
    }

    /**
     * Deletes the textures and program and returns every field to its starting value, so the next
     * drawFrame recompiles, generates new texture names and reallocates storage.
     */
    public final void release() {
        GLES20.glDisable(3553);

        // Delete textures
        GLES20.glDeleteTextures(textureIds.length, IntBuffer.wrap(textureIds));

        // Delete program
        GLES20.glDeleteProgram(program);
        // A zero program is what makes drawFrame rebuild the shaders on its next call.
        program = 0;

        // Reset everything else
        pixelFormat = 0;
        // Zero sizes force reallocation even if the next frame has the old dimensions.
        textureWidth = 0;
        textureHeight = 0;
        cropRect.set(0.0f, 0.0f, 1.0f, 1.0f);
        // Zeroed IDs make drawFrame call glGenTextures again instead of binding names that were
        // just deleted.
        textureIds[0] = 0;
        textureIds[1] = 0;
        // Reset buffers to their initial contents.
        texCoordBuffer =
                ByteBuffer.allocateDirect(32)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer()
                        .put(GlShaderUtil.TEX_COORDS);
        // put() leaves the new buffers positioned at their end, which is why drawFrame rewinds
        // them with position(0) before passing them to GL.
        vertexBuffer =
                ByteBuffer.allocateDirect(quadVertices.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer()
                        .put(quadVertices);
    }

    // Uploads a frame made of a luma plane followed by a half-width chroma plane and draws it.
    public final void drawFrame(ByteBuffer mPixelsIn, int mImageWidth, int mImageHeight) {
        // Rebuild the program when coming from another pixel format.
        if (pixelFormat != 2) {
            // pixelFormat is set before the build, so if the build fails, later calls retry it
            // through the program == 0 check without deleting anything again.
            pixelFormat = 2;

            // Mark the texture size as invalid to force it to be reinitialized.
            textureWidth = 0;
            // Zeroing the size also makes the sampler uniforms get set on the new program, because
            // uploadTexture is the only place they are written.
            textureHeight = 0;

            int oldProgram = program;
            if (oldProgram != 0) {
                GLES20.glDeleteProgram(oldProgram);
                program = 0;
            }
        }

        if (program == 0) {
            // Index 2 reads its two chroma components from the two halves of the uv texture, one
            // at vTexCoord.y*0.5 and the other at vTexCoord.y*0.5 + 0.5.
            String fragmentSource = shaderSources[2];

            // Compile the vertex shader.
            int vertexPort =
                    GlShaderUtil.loadShader(
                            35633,
                            """
                        precision highp float;\
                        attribute highp vec4 aPosition;\
                        attribute highp vec2 aTexCoord;\
                        varying highp vec2 vTexCoord;\
                        void main() {\
                           vTexCoord=vec2(1.0 - aTexCoord.x, aTexCoord.y);\
                           gl_Position = aPosition;\
                        }""");

            // The vertex shader passes positions through unchanged and mirrors the x texture
            // coordinate as 1.0 - x. Each failure below leaves programId at 0 and skips the
            // remaining steps.
            int fragmentPort = 0;
            int programId = 0;
            if (vertexPort != 0) {
                fragmentPort = GlShaderUtil.loadShader(35632, fragmentSource);
                if (fragmentPort != 0) {
                    programId = GLES20.glCreateProgram();
                    if (programId != 0) {
                        GLES20.glAttachShader(programId, vertexPort);
                        // glGetError is checked after each attach, and a nonzero code deletes the
                        // half-built program.
                        if (GLES20.glGetError() != 0) {
                            GLES20.glDeleteProgram(programId);
                            programId = 0;
                        } else {
                            GLES20.glAttachShader(programId, fragmentPort);
                            if (GLES20.glGetError() != 0) {
                                GLES20.glDeleteProgram(programId);
                                programId = 0;
                            } else {
                                GLES20.glLinkProgram(programId);
                                int[] linkStatus = new int[1];
                                // A status other than 1 means the link failed, so the info log is
                                // written before the program is deleted.
                                GLES20.glGetProgramiv(programId, 35714, linkStatus, 0);
                                if (linkStatus[0] != 1) {
                                    String TAG = GlShaderUtil.TAG;
                                    Log.e(TAG, "Could not link program: ");
                                    Log.e(TAG, GLES20.glGetProgramInfoLog(programId));
                                    GLES20.glDeleteProgram(programId);
                                    programId = 0;
                                }
                            }
                        }
                    }
                }
            }

            // The shaders are only needed until linking. GL ignores the name 0 here.
            GLES20.glDeleteShader(vertexPort);
            GLES20.glDeleteShader(fragmentPort);

            // program stays 0 after any failed stage.
            program = programId;

            // Exit early if compiling and linking the shader failed.
            if (program == 0) {
                // The frame is dropped instead of drawn, and the next call tries the build again.
                return;
            }

            // Get vertex attributes.
            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");

            // Get uniform locations.
            yTextureHandle = GLES20.glGetUniformLocation(program, "yTexture");
            uvTextureHandle = GLES20.glGetUniformLocation(program, "uvTexture");
        }

        // Select our vertex and fragment shader execution program.
        GLES20.glUseProgram(program);

        // Any change in size reallocates both textures, for example going from 640x480 to
        // 1280x720.
        boolean updateTextures = textureWidth != mImageWidth || textureHeight != mImageHeight;
        // frameSize is where the chroma region begins. For 640x480 that is 307200 luma bytes
        // followed by a 320x480 chroma area of 153600 bytes, so the buffer needs at least 460800
        // bytes.
        int frameSize = mImageWidth * mImageHeight;
        // Integer division, so an odd width such as 641 gives 320 chroma columns.
        int chromaWidth = mImageWidth / 2;
        int glTextureUnit = textureUnitNum;
        // Only the first ID is checked, because glGenTextures and release handle both IDs
        // together.
        if (textureIds[0] == 0 || updateTextures) {
            textureWidth = mImageWidth;
            textureHeight = mImageHeight;

            if (textureIds[0] == 0) {
                // Names are generated once, and a size change reuses them with new storage.
                GLES20.glGenTextures(textureIds.length, IntBuffer.wrap(textureIds));
            }

            // Set up textures for rendering.
            YuvTextureRenderer.uploadTexture(
                    glTextureUnit, textureIds[0], mImageWidth, mImageHeight, yTextureHandle);
            // The chroma texture is half the width and the full height, on the next texture unit.
            YuvTextureRenderer.uploadTexture(
                    glTextureUnit + 1, textureIds[1], chromaWidth, mImageHeight, uvTextureHandle);
        }

        // Set vertices in position attribute port.
        GLES20.glVertexAttribPointer(
                positionHandle,
                /* size= */ 2,
                /* type= */ 5126,
                /* normalized= */ false,
                /* stride= */ 8,
                vertexBuffer.position(0));
        // Both attributes take two floats per vertex, an 8-byte stride, so the 8 floats in
        // quadVertices make the 4 vertices drawn at the end.
        GLES20.glEnableVertexAttribArray(positionHandle);

        // Set texture coordinates in texCoord attribute port.
        GLES20.glVertexAttribPointer(
                texCoordHandle,
                /* size= */ 2,
                /* type= */ 5126,
                /* normalized= */ false,
                /* stride= */ 8,
                texCoordBuffer.position(0));
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // Pick the widest unpack alignment that divides the row width, then copy the luma
        // plane from the start of the input buffer.
        if (mImageWidth % 8 == 0) {
            // For example, width 1280 uses 8, 1284 uses 4 and 1282 falls back to 1. An alignment
            // that does not divide the row length would make GL expect padded rows and misread the
            // plane.
            GLES20.glPixelStorei(3317, 8);
        } else if (mImageWidth % 4 == 0) {
            GLES20.glPixelStorei(3317, 4);
        } else {
            GLES20.glPixelStorei(3317, 1);
        }
        // This overwrites storage allocated above, so the upload size must match textureWidth and
        // textureHeight, which the reallocation check ensures.
        GLES20.glActiveTexture(glTextureUnit);
        GLES20.glBindTexture(3553, textureIds[0]);
        // position(0) makes GL read luma from the first byte of the buffer.
        GLES20.glTexSubImage2D(
                3553,
                /* level= */ 0,
                /* xoffset= */ 0,
                /* yoffset= */ 0,
                mImageWidth,
                mImageHeight,
                /* format= */ 6409,
                /* type= */ 5121,
                mPixelsIn.position(0));

        // The chroma plane follows the luma plane.
        if (chromaWidth % 8 == 0) {
            // The same choice is made for the chroma width: 640 / 2 = 320 uses 8, while 642 / 2 =
            // 321 uses 1.
            GLES20.glPixelStorei(3317, 8);
        } else if (chromaWidth % 4 == 0) {
            GLES20.glPixelStorei(3317, 4);
        } else {
            GLES20.glPixelStorei(3317, 1);
        }
        GLES20.glActiveTexture(glTextureUnit + 1);
        GLES20.glBindTexture(3553, textureIds[1]);
        // position(frameSize) makes GL start reading chroma right after the luma bytes.
        GLES20.glTexSubImage2D(
                3553,
                /* level= */ 0,
                /* xoffset= */ 0,
                /* yoffset= */ 0,
                chromaWidth,
                mImageHeight,
                /* format= */ 6409,
                /* type= */ 5121,
                mPixelsIn.position(frameSize));

        // Reset pixel-storage parameters back to defaults.
        GLES20.glPixelStorei(3317, 4);

        // Draw quad.
        GLES20.glDrawArrays(
                /* mode= */ 5, /* first= */ 0, /* count= */ YuvTextureRenderer.quadVertices.length / 2);
    }

    /**
     * Fixed at construction, and drawFrame uses this unit and the next one, so both must be free
     * for this renderer.
     */
    public final int textureUnitNum;
}
