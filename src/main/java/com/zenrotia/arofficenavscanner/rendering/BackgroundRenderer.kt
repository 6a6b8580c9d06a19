/*
 * Sets up and draws a full-screen quad textured with the external OES texture that ARCore fills
 * with camera images. createOnGlThread creates that texture and its clamp and filter settings,
 * then compiles and links the shader pair and caches the attribute and uniform locations in
 * fields. draw then reads those fields, so createOnGlThread must run once with the GL context
 * current before the first draw. draw switches depth testing and depth writes off for the quad,
 * feeds the two static vertex buffers as a four-vertex strip, and switches both back on afterwards
 * so that later geometry is depth-tested over the camera image.
 */
package com.zenrotia.arofficenavscanner.rendering

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws the camera image, which ARCore writes into an external OES texture, as a full-screen quad.
 * All methods must be called on the GL thread.
 */
class BackgroundRenderer {

    /** Texture name to pass to Session.setCameraTextureName; valid after createOnGlThread. */
    var cameraTextureId = -1
        private set

    /**
     * Program handle, 0 until createOnGlThread links it; draw uses it without checking.
     */
    private var program = 0
    /**
     * Locations looked up by name after linking; GL returns -1 for a name that is not an active
     * attribute or uniform in the program.
     */
    private var positionAttrib = 0
    private var texCoordAttrib = 0
    private var textureUniform = 0

    /**
     * Built once at construction as direct native-order buffers, because Android's client-side
     * glVertexAttribPointer reads from direct buffers on every draw.
     */
    private val quadCoords = floatBufferOf(QUAD_COORDS)
    private val quadTexCoords = floatBufferOf(QUAD_TEX_COORDS)

    /**
     * Creates the texture first, so cameraTextureId can be handed to the session even if the
     * program later fails to build; a compile or link failure throws RuntimeException carrying the
     * GL info log.
     */
    fun createOnGlThread() {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        cameraTextureId = textures[0]
        // External images such as camera frames are sampled only through GL_TEXTURE_EXTERNAL_OES,
        // and that target allows only clamp wrapping and non-mipmap filters, hence CLAMP_TO_EDGE
        // and LINEAR.
        val target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        GLES20.glBindTexture(target, cameraTextureId)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

        // compileShader throws before attaching if either stage fails, so linking is only reached
        // with two compiled shaders.
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // A status of 0 means failure; the log is read before glDeleteProgram because it belongs
        // to that program object.
        if (status[0] == 0) {
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw RuntimeException("Background program link failed: $log")
        }

        // These names must match the declarations in VERTEX_SHADER and FRAGMENT_SHADER, or the
        // lookups return -1.
        positionAttrib = GLES20.glGetAttribLocation(program, "a_Position")
        texCoordAttrib = GLES20.glGetAttribLocation(program, "a_TexCoord")
        textureUniform = GLES20.glGetUniformLocation(program, "u_Texture")
    }

    /** Draws the frame's camera image behind everything else. */
    @Suppress("UNUSED_PARAMETER")
    fun draw(frame: Frame) {
        // With no depth test and no depth writes, the quad at z = 0 neither hides nor is hidden by
        // anything, so it acts as the backdrop for whatever is drawn after it.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)

        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId)
        // The sampler value 0 selects texture unit 0, the unit made active two lines above.
        GLES20.glUniform1i(textureUniform, 0)

        // Two floats per vertex, with stride 0 for tightly packed data; both buffers sit at
        // position 0 because floatBufferOf rewinds them.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, quadCoords)
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords)
        GLES20.glEnableVertexAttribArray(positionAttrib)
        GLES20.glEnableVertexAttribArray(texCoordAttrib)

        // Four strip vertices make two triangles, (-1,-1),(1,-1),(-1,1) and (1,-1),(-1,1),(1,1),
        // which together cover all of clip space.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // Turning the arrays off keeps later draws with other programs from reading this quad's
        // client pointers.
        GLES20.glDisableVertexAttribArray(positionAttrib)
        GLES20.glDisableVertexAttribArray(texCoordAttrib)

        // Depth writes and depth testing are switched on again regardless of their earlier state,
        // so later renderers find depth enabled.
        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    /**
     * Compiles one stage and returns its handle; on failure it reads the log, deletes the shader
     * and throws, so callers never get back a shader that failed to compile.
     */
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw RuntimeException("Background shader compile failed: $log")
        }
        return shader
    }

    companion object {
        // Full-screen quad in normalized device coordinates, as a triangle strip.
        private val QUAD_COORDS = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)

        // Texture origin is top-left for camera images, so v is flipped against the quad.
        private val QUAD_TEX_COORDS = floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)

        /**
         * Passes each position straight to clip space and forwards the texture coordinate to the
         * fragment stage.
         */
        private const val VERTEX_SHADER = """
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                gl_Position = a_Position;
                v_TexCoord = a_TexCoord;
            }
        """

        /**
         * samplerExternalOES is only declared once the extension line enables it; texture2D on
         * that sampler returns the camera pixel as RGBA.
         */
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 v_TexCoord;
            uniform samplerExternalOES u_Texture;
            void main() {
                gl_FragColor = texture2D(u_Texture, v_TexCoord);
            }
        """

        /**
         * Allocates 4 bytes per float, so the 8 quad values take 32 bytes; position(0) rewinds
         * after put so that GL starts reading at the first value.
         */
        private fun floatBufferOf(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(values)
                position(0)
            }
    }
}
