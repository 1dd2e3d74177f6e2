/*
 * Builds and runs a GLES 2.0 shader program that draws a quad from an external (OES) texture,
 * either sampling it directly or decoding packed YUYV data into RGB. The constructor links the
 * program through compileShader and linkProgram, then looks up attribute and uniform locations.
 * Those locations and the shader handles live in public fields that draw and release read later.
 * draw binds the program, texture, uniforms and client-side vertex arrays, issues one draw call
 * and then unbinds them again. Every call needs a GL context current on the calling thread, and
 * release frees the program and its shaders.
 */
package app.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A program value of zero marks the object as unlinked or released; linkProgram sets it only after
 * a successful link, and release resets it.
 */
public class TexturedRectProgram {

    /** Compiled program ID */
    public int program = 0;

    /** Vertex shader ID */
    public int vertexShader;

    /** Fragment shader ID */
    public int fragmentShader;

    /** Location for position attribute */
    public int positionLocation;

    /** Location for texture coordinate attribute */
    public int texCoordLocation;

    /** Location for view matrix uniform */
    public int viewMatrixLocation;

    /** Location for texture matrix uniform */
    public int texMatrixLocation;

    /** Location for texture width uniform, -1 when not used */
    public int texWidthLocation;


    /** Compile and link the program, using the YUYV conversion shader when compatMode is set */
    public TexturedRectProgram(boolean compatMode) throws GlException {
        // Linking comes first because location lookups need a linked program; if linking throws,
        // program stays zero and no field below is set.
        linkProgram(VERTEX_SHADER,
                compatMode ? FRAGMENT_SHADER_YUYV : FRAGMENT_SHADER_EXTERNAL);

        positionLocation = GLES20.glGetAttribLocation(program, "attribPos");
        texCoordLocation = GLES20.glGetAttribLocation(program, "attribTexCoord");
        viewMatrixLocation = GLES20.glGetUniformLocation(program, "viewMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "texMatrix");
        // Only the YUYV shader declares texWidth, and -1 tells draw to skip uploading it.
        if (compatMode) {
            texWidthLocation = GLES20.glGetUniformLocation(program, "texWidth");
        } else {
            texWidthLocation = -1;
        }

        // The location queries return -1 when a name is missing or was optimised out of the
        // shader, so any negative value means the program cannot be fed its inputs.
        if (positionLocation < 0 || texCoordLocation < 0
                || viewMatrixLocation < 0 || texMatrixLocation < 0
                || (compatMode && texWidthLocation < 0)) {
            // Frees the program and shaders that were already linked before throwing, since the
            // caller never receives an object to release.
            release();
            throw new GlException("Failed to find location of GL program items");
        }

        }

    /** Checks to see if a GLES error has been raised. */
    public static void checkGlError(String op) throws GlException {
        // glGetError returns and clears one recorded error flag; if several are queued, the rest
        // surface on later checks under other op labels.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + " failed (GL error code = " + Integer.toHexString(error) + ")";
            throw new GlException(msg);
        }
    }

    /** Generate a texture */
    public static int createTexture() throws GlException {
        // Create new texture handle
        int[] idArray = new int[1];
        // Only slot zero is filled because the requested count is one.
        GLES20.glGenTextures(1, idArray, 0);
        checkGlError("Creating GL texture");
        int texId = idArray[0];

        // Set parameters for external textures
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        checkGlError("Binding new texture to GL context");
        // Nearest filtering keeps each packed YUYV texel intact instead of blending it with
        // neighbours, and the external-image extension allows only clamp-to-edge wrapping, so
        // these settings suit both shader variants.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("Setting texturing parameters");

        // The new texture is left bound to GL_TEXTURE_EXTERNAL_OES on the active unit when this
        // returns.
        return texId;
    }

    /**
     * Compiles one shader of either stage and returns its handle. On any failure the handle is
     * deleted before the GlException propagates, so the caller never owns a half-built shader.
     * When compilation fails, the exception text carries the driver's info log.
     */
    public static int compileShader(boolean vertex, String code) throws GlException {
        // Create shader handle
        int type = vertex ? GLES20.GL_VERTEX_SHADER : GLES20.GL_FRAGMENT_SHADER;
        int shader = GLES20.glCreateShader(type);

        try {
            checkGlError("Creating " + (vertex ? "vertex" : "fragment") + " shader");

            // Set source code
            GLES20.glShaderSource(shader, code);
            checkGlError("Setting " + (vertex ? "vertex" : "fragment") + " shader source");

            GLES20.glCompileShader(shader);
            int[] result = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, result, 0);
            // GL_COMPILE_STATUS reports compile failures that glGetError does not, and the info
            // log has to be read before the shader is deleted in the catch block.
            if (result[0] != GLES20.GL_TRUE) {
                String msg = GLES20.glGetShaderInfoLog(shader);
                throw new GlException("Failed to compile " + (vertex ? "vertex" : "fragment")
                        + " shader (" + msg + ")");
            }
        } catch (GlException e) {
            // glDeleteShader silently ignores a zero handle from a failed glCreateShader.
            GLES20.glDeleteShader(shader);
            throw e;
        }

        return shader;
    }

    /** Release program resources */
    public final void release() {
        // The zero check makes a second call, or a call after a failed link, do nothing.
        if (program != 0) {
            // Detaching first lets the glDeleteShader calls below free the shaders at once; a
            // shader that is still attached is only flagged for deletion.
            GLES20.glDetachShader(program, vertexShader);
            GLES20.glDetachShader(program, fragmentShader);
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            program = 0;
        }
    }

    /** Compile program from shader code, initialise program resources */
    public final void linkProgram(String vertexSrc, String fragmentSrc) throws GlException {
        int vertex = compileShader(true, vertexSrc);
        int fragment;

        try {
            fragment = compileShader(false, fragmentSrc);
        } catch (GlException e) {
            GLES20.glDeleteShader(vertex);
            throw e;
        }

        int prog = GLES20.glCreateProgram();
        try {
            checkGlError("Creating GL program");
            // A zero handle is treated as failure even when no GL error was recorded.
            if (prog == 0) throw new GlException("Failed to create GL program");
        } catch (GlException e) {
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            throw e;
        }

        // Initialise program
        try {
            GLES20.glAttachShader(prog, vertex);
            checkGlError("Attaching vertex shader to program");

        }
        catch (GlException e) {
            GLES20.glDeleteProgram(prog);
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            throw e;
        }

        try {
            GLES20.glAttachShader(prog, fragment);
            checkGlError("Attaching fragment shader to program");
        }
        catch (GlException e) {
            // The vertex shader is already attached at this point, so it is detached before the
            // program is deleted.
            GLES20.glDetachShader(prog, vertex);
            GLES20.glDeleteProgram(prog);
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            throw e;
        }

        // Link failures show up in GL_LINK_STATUS rather than glGetError, hence the explicit
        // status query below.
        GLES20.glLinkProgram(prog);

        int[] result = new int[1];
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, result, 0);
        if (result[0] != GLES20.GL_TRUE) {
            // The log is read before the program is deleted, because the handle is invalid
            // afterwards.
            String msg = GLES20.glGetProgramInfoLog(prog);
            GLES20.glDetachShader(prog, vertex);
            GLES20.glDetachShader(prog, fragment);
            GLES20.glDeleteProgram(prog);
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            throw new GlException("Failed to link GL program " + msg);
        }

        // These are committed only here, so the fields never hold handles that were deleted on an
        // error path.
        vertexShader = vertex;
        fragmentShader = fragment;
        program = prog;
    }

    /** Draw the given primitives */
    public void draw(int primitive, int nVertices, FloatBuffer vertices, FloatBuffer texCoords,
       float[] viewMatrix, float[] texMatrix, int texWidth, int viewSize, int texId) throws GlException {

        // Set shader program for drawing
        GLES20.glUseProgram(program);
        checkGlError("Setting program for draw");

        // Set texture to draw and parameters
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // sampTex is never assigned, and a sampler uniform left at its default reads texture unit
        // 0, so the texture is bound on GL_TEXTURE0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);

        // Pass uniforms to program
        GLES20.glUniformMatrix4fv(viewMatrixLocation, 1, false, viewMatrix, 0);
        // Matrices are passed untransposed, as column-major arrays of 16 floats starting at offset
        // 0; GLES 2.0 requires transpose to be false.
        checkGlError("Setting view transform in program");
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        checkGlError("Setting texture transform in program");
        // Only the YUYV program has this uniform: it holds the texture width in texels, and each
        // texel packs two pixels. With texWidth 4 and vTexCoord.x 1.0, itx = floor(1.0 × 7 + 0.5)
        // = 7, which is odd, so hitx = 3, tc.x = 3 / 3 = 1.0 and Y comes from the last texel's z
        // channel. An x of 0.0 gives itx 0 and Y from texel 0's x channel.
        if (texWidthLocation >= 0) {
            GLES20.glUniform1f(texWidthLocation, (float) texWidth);
            checkGlError("Setting texture size in program");
        }

        // Bind position data to shader
        GLES20.glEnableVertexAttribArray(positionLocation);
        checkGlError("Enabling position attribute in program");
        // Each vertex is two floats, so the stride is 2 × 4 = 8 bytes; the buffer is read from its
        // current position, which must sit at the first vertex.
        GLES20.glVertexAttribPointer(positionLocation, 2,
                GLES20.GL_FLOAT, false, 8,
                vertices);
        checkGlError("Pointing vertices to position attribute");

        // Bind texture coordinates to shader
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        checkGlError("Enabling texture coordinate location attribute in program");
        GLES20.glVertexAttribPointer(texCoordLocation,
                2,
                GLES20.GL_FLOAT, false, 8,
                texCoords);
        checkGlError("Pointing texture coordinates to relevant attribute in program");

        // Draw it
        GLES20.glDrawArrays(primitive, 0, nVertices);
        // nVertices must not exceed the vertices held by either buffer, since both arrays are read
        // from index zero.
        checkGlError("Drawing GL primitive");

        // Clean up
        GLES20.glDisableVertexAttribArray(positionLocation);
        // The attribute arrays, texture binding and program are reset so that later GL code on
        // this context finds no client-side arrays still pointing at these buffers.
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /** Draw the default rectangle as a triangle strip */
    public void draw(float[] viewMatrix, float[] texMatrix, int texWidth, int viewSize, int texId) throws GlException {
        // Draws the quad data from RectGeometry as a triangle strip, passing texWidth and viewSize
        // through unchanged.
        draw(GLES20.GL_TRIANGLE_STRIP,
             RectGeometry.VERTEX_COUNT,
             RectGeometry.VERTEX_BUFFER, RectGeometry.TEX_COORD_BUFFER,
             viewMatrix, texMatrix, texWidth, viewSize, texId);
    }

    public static final String NAME = "TexturedRectProgram";

    /** Texture vertex shader */
    public static final String VERTEX_SHADER =
            "uniform mat4 viewMatrix;\n" +
            "uniform mat4 texMatrix;\n" +
            "attribute vec4 attribPos;\n" +
            "attribute vec4 attribTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = viewMatrix * attribPos;\n" +
            "    vTexCoord = (texMatrix * attribTexCoord).xy;\n" +
            "}\n";

    /** Texture fragment shader */
    public static final String FRAGMENT_SHADER_EXTERNAL =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sampTex;\n" +
            "void main() {\n" +
                "    gl_FragColor = texture2D(sampTex, vTexCoord);\n" +
            "}\n";

    // YUYV data sampled as RGBA: even pixels take Y from x, odd pixels from z, U and V from y and w
    public static final String FRAGMENT_SHADER_YUYV =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "uniform samplerExternalOES sampTex;\n" +
                    "uniform float texWidth;\n" +
                    "void main() {\n" +
                    "    float itx = floor(vTexCoord.x * (2.0 * texWidth - 1.0) + 0.5);\n" +
                    "    float hitx = 0.;\n" +
                    "    float rem = mod(itx, 2.0);\n" +
                    "    hitx = floor(itx / 2.0);\n" +
                    "    vec2 tc = vec2(hitx / (texWidth - 1.0), vTexCoord.y);\n" +
                    "    vec4 yuyv = texture2D(sampTex, tc);\n" +
                    "    float y = 0.;\n" +
                    "    if (rem > -0.01 && rem < 0.01) {\n" +
                    "        y = yuyv.x;\n" +
                    "    } else {\n" +
                    "        y = yuyv.z;\n" +
                    "    }\n" +
                    "    float u = yuyv.y;\n" +
                    "    float v = yuyv.w;\n" +
                    "    float c = y - (16.0 / 256.0);\n" +
                    "    float d = u - (128.0 / 256.0);\n" +
                    "    float e = v - (128.0 / 256.0);\n" +
                    "    float r = c + 1.403 * e;\n" +
                    "    float g = c - 0.344 * d - 0.714 * e;\n" +
                    "    float b = c + 1.770 * d;\n" +
                    "    gl_FragColor = clamp(vec4(r, g, b, 1.0), 0.0, 1.0);\n" +
                    "}\n";

    /**
     * GLSL ES 3.00 form of the vertex shader; it uses in/out instead of attribute/varying but
     * keeps the same names, so the location lookups work unchanged.
     */
    public static final String VERTEX_SHADER_ES3 =
            "#version 300 es\n" +
            "uniform mat4 viewMatrix;\n" +
            "uniform mat4 texMatrix;\n" +
            "in vec4 attribPos;\n" +
            "in vec4 attribTexCoord;\n" +
            "out vec2 vTexCoord;\n" +
            "void main() {\n" +
                "    gl_Position = viewMatrix * attribPos;\n" +
                "    vTexCoord = (texMatrix * attribTexCoord).xy;\n" +
            "}\n";

    /**
     * GLSL ES 3.00 form of the direct sampler; samplerExternalOES in that language version needs
     * the essl3 extension as well.
     */
    public static final String FRAGMENT_SHADER_EXTERNAL_ES3 =
            "#version 300 es\n" +
                    "#extension GL_OES_EGL_image_external : require\n" +
                    "#extension GL_OES_EGL_image_external_essl3 : require\n" +
                    "precision mediump float;\n" +
                    "in vec2 vTexCoord;\n" +
                    "out vec4 fragColor;\n" +
                    "uniform samplerExternalOES sampTex;\n" +
                    "void main() {\n" +
                    "    fragColor = texture(sampTex, vTexCoord);\n" +
                    "}\n";

    /**
     * GLSL ES 3.00 YUYV decoder that reads the width with textureSize instead of a texWidth
     * uniform. modf splits itx / 2 into a whole part hitx and a fraction rem, which is 0 for even
     * pixels and 0.5 for odd ones. With width 4 and x 0.5, itx = floor(3.5 + 0.5) = 4, giving hitx
     * 2, rem 0 and Y from texel 2's x channel. Each pixel pair shares U from y and V from w. c, d
     * and e remove the 16/256 luma and 128/256 chroma offsets before the RGB weights are applied,
     * and the result is clamped to 0–1.
     */
    public static final String FRAGMENT_SHADER_YUYV_ES3 =
            "#version 300 es\n" +
                    "#extension GL_OES_EGL_image_external : require\n" +
                    "#extension GL_OES_EGL_image_external_essl3 : require\n" +
                    "precision mediump float;\n" +
                    "in vec2 vTexCoord;\n" +
                    "out vec4 fragColor;\n" +
                    "uniform samplerExternalOES sampTex;\n" +
                    "void main() {\n" +
                    "    ivec2 its = textureSize(sampTex, 0);\n" +
                    "    float texWidth = float(its.x);\n" +
                    "    float itx = floor(vTexCoord.x * (2.0 * texWidth - 1.0) + 0.5);\n" +
                    "    float hitx = 0.;\n" +
                    "    itx = itx / 2.0;\n" +
                    "    float rem = modf(itx, hitx);\n" +
                    "    vec2 tc = vec2(hitx / (texWidth - 1.0), vTexCoord.y);\n" +
                    "    vec4 yuyv = texture(sampTex, tc);\n" +
                    "    float y = 0.;\n" +
                    "    if (rem > -0.01 && rem < 0.01) {\n" +
                    "        y = yuyv.x;\n" +
                    "    } else {\n" +
                    "        y = yuyv.z;\n" +
                    "    }\n" +
                    "    float u = yuyv.y;\n" +
                    "    float v = yuyv.w;\n" +
                    "    float c = y - (16.0 / 256.0);\n" +
                    "    float d = u - (128.0 / 256.0);\n" +
                    "    float e = v - (128.0 / 256.0);\n" +
                    "    float r = c + 1.403 * e;\n" +
                    "    float g = c - 0.344 * d - 0.714 * e;\n" +
                    "    float b = c + 1.770 * d;\n" +
                    "    fragColor = clamp(vec4(r, g, b, 1.0), 0.0, 1.0);\n" +
                    "}\n";


    public static final int DEFAULT_FLAGS = 0;
}
