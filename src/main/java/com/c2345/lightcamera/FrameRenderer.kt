/*
 * Turns a photo into animated video frames on the GPU. Construction does all of the setup. It
 * makes an EGL context on the given Surface, compiles one full-screen shader program, and uploads
 * the photo and a depth texture. After that, each draw renders one warped frame, stamps it with a
 * presentation time and swaps it out. The mode uniform is motion.ordinal, so shader branches 0 to
 * 4 follow the declaration order of LiveMotion; the sixth value, SOURCE, matches no branch and
 * gets only the base crop. close undoes the setup in reverse and is also called when construction
 * fails.
 */
package com.c2345.lightcamera

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.opengl.GLUtils
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * width and height set both the viewport and the texel size used by the blur; a null depth is
 * replaced by a flat mid-gray texture.
 */
internal class FrameRenderer(
    surface: Surface,
    private val width: Int,
    private val height: Int,
    photo: Bitmap,
    depth: Bitmap?,
    private val motion: LiveMotion,
) {
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private var context = EGL14.EGL_NO_CONTEXT
    private var window = EGL14.EGL_NO_SURFACE
    /**
     * Index 0 holds the photo and index 1 the depth map, matching texture units 0 and 1 in draw.
     */
    private val textures = IntArray(2)
    private var program = 0
    /**
     * Four clip-space corners drawn as a triangle strip; the buffer is direct and in native order
     * because glVertexAttribPointer reads it straight from client memory.
     */
    private val vertices = ByteBuffer.allocateDirect(4 * 2 * Float.SIZE_BYTES)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            // put leaves the position at the end, so it is rewound for the first draw.
            put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0)
        }

    init {
        try {
            val version = IntArray(2)
            // eglInitialize writes the major and minor EGL version into version[0] and version[1].
            check(EGL14.eglInitialize(display, version, 0, version, 1)) { "无法初始化视频渲染" }
            val configs = arrayOfNulls<EGLConfig>(1); val count = IntArray(1)
            // Asks for RGBA8888, ES 2 and EGL_RECORDABLE_ANDROID, which lets the window surface
            // feed a MediaCodec input surface.
            check(EGL14.eglChooseConfig(display, intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE), 0,
                configs, 0, 1, count, 0))
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            window = EGL14.eglCreateWindowSurface(display, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
            check(EGL14.eglMakeCurrent(display, window, window, context)) { "无法创建视频画布" }
            // uv flips y, so the top of clip space samples the first bitmap row: position (-1, 1)
            // gives uv (0, 0) and (1, -1) gives (1, 1).
            val vertex = shader(GLES20.GL_VERTEX_SHADER, "attribute vec2 position; varying vec2 uv; void main(){ gl_Position=vec4(position,0.0,1.0);uv=vec2((position.x+1.0)*0.5,(1.0-position.y)*0.5);}")
            // Every mode first shrinks the lookup around the center by 1/1.045, which leaves an
            // edge margin for the offsets. In mode 0, with phase 0.25 (wave 1) and d 0.85, x
            // shifts by 0.018 × 0.5 = 0.009. A depth of 0.35 never moves. Mode 4 averages the
            // center (weight 4/8) with four neighbors whose distance grows with arc and with |d −
            // 0.72|.
            val fragment = shader(GLES20.GL_FRAGMENT_SHADER, """
                precision highp float;
                varying vec2 uv; uniform sampler2D photo; uniform sampler2D depthMap;
                uniform float phase; uniform int mode; uniform vec2 texel;
                void main(){
                    float wave=sin(phase*6.2831853);float arc=(1.0-cos(phase*6.2831853))*0.5;
                    vec2 p=(uv-0.5)/1.045+0.5;
                    float d=texture2D(depthMap,p).r;
                    if(mode==0) p.x+=wave*0.018*(d-0.35);
                    if(mode==1) p+=vec2(wave*0.016,arc*0.012)*(d-0.35);
                    if(mode==2) p=(p-0.5)/(1.0+arc*0.025)+0.5;
                    if(mode==3) p+=vec2(wave*0.004,sin(phase*12.5663706)*0.002);
                    vec4 c=texture2D(photo,p);
                    if(mode==4){
                        float radius=arc*abs(d-0.72)*5.0;
                        vec2 step=texel*radius;
                        c=(c*4.0+texture2D(photo,p+vec2(step.x,0.0))+texture2D(photo,p-vec2(step.x,0.0))
                           +texture2D(photo,p+vec2(0.0,step.y))+texture2D(photo,p-vec2(0.0,step.y)))/8.0;
                    }
                    gl_FragColor=vec4(c.rgb,1.0);
                }
            """.trimIndent())
            program = GLES20.glCreateProgram().also { GLES20.glAttachShader(it, vertex); GLES20.glAttachShader(it, fragment); GLES20.glLinkProgram(it) }
            val linked = IntArray(1); GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
            // A failed link throws with the driver's info log as the message.
            check(linked[0] != GLES20.GL_FALSE) { GLES20.glGetProgramInfoLog(program) }
            // The linked program keeps the compiled code, so the shader objects can be deleted
            // right away.
            GLES20.glDeleteShader(vertex); GLES20.glDeleteShader(fragment)
            GLES20.glGenTextures(2, textures, 0); upload(textures[0], photo)
            // The 1×1 fallback reads about 0.502 in the shader, so depthMap always has a bound
            // texture to sample.
            val depthBitmap = depth ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff808080.toInt()) }
            // GL keeps its own copy after texImage2D, so the bitmap is recycled either way,
            // including one passed in as depth.
            try { upload(textures[1], depthBitmap) } finally { depthBitmap.recycle() }
        } catch (e: Exception) {
            // Releases whatever setup reached before the failure, then rethrows to the caller.
            close(); throw e
        }
    }

    /**
     * Compiles one stage and throws with its info log if compilation fails.
     */
    private fun shader(type: Int, source: String) = GLES20.glCreateShader(type).also { id ->
        GLES20.glShaderSource(id, source); GLES20.glCompileShader(id)
        val ok = IntArray(1); GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, ok, 0)
        check(ok[0] != GLES20.GL_FALSE) { GLES20.glGetShaderInfoLog(id) }
    }
    /**
     * No mipmaps are built, so MIN_FILTER is set to LINEAR. ES 2 treats the default mipmap filter,
     * or repeat wrapping on non-power-of-two sizes, as an incomplete texture.
     */
    private fun upload(id: Int, bitmap: Bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        listOf(GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_TEXTURE_MAG_FILTER).forEach { GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, it, GLES20.GL_LINEAR) }
        listOf(GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_TEXTURE_WRAP_T).forEach { GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, it, GLES20.GL_CLAMP_TO_EDGE) }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    }
    /**
     * phase runs from 0 to 1 over the clip; nanos becomes the frame's presentation time.
     */
    fun draw(phase: Float, nanos: Long) {
        GLES20.glViewport(0, 0, width, height); GLES20.glUseProgram(program)
        val position = GLES20.glGetAttribLocation(program, "position")
        GLES20.glEnableVertexAttribArray(position); vertices.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]); GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "photo"), 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1); GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]); GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "depthMap"), 1)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "phase"), phase)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "mode"), motion.ordinal)
        // One output pixel in texture coordinates; mode 4 scales its blur step by this.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "texel"), 1f / width, 1f / height)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // The timestamp must be set before the swap so it applies to the frame being submitted.
        EGLExt.eglPresentationTimeANDROID(display, window, nanos)
        check(EGL14.eglSwapBuffers(display, window)) { "视频帧渲染失败" }
    }
    /**
     * GL objects are deleted while the context is still current, then the context is unbound
     * before the surface and context are destroyed and the display terminated.
     */
    fun close() {
        GLES20.glDeleteTextures(2, textures, 0); GLES20.glDeleteProgram(program)
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, window); EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread(); EGL14.eglTerminate(display)
    }
}
