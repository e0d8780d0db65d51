/*
 * Turns a parsed point cloud into interleaved position and colour vertices, uploads them to one GL
 * buffer, and draws them as points, with optional coloured axis lines, under a perspective camera
 * aimed at the origin. Gesture and toggle methods only write volatile fields, and onDrawFrame
 * reads those fields on every frame. The program, the buffer and the size fields belong to the GL
 * thread. onSurfaceCreated must run before any drawing, because it builds the program and forces a
 * fresh upload.
 */
package com.gx.wsclient.pcdviewer.ui

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import com.gx.wsclient.pcdviewer.parser.PointCloud
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws a point cloud with GLES 2.0. The view changes the state on the main thread and the GL
 * thread reads it in onDrawFrame; a new cloud or colour mode only marks the vertex data dirty, and
 * the GL thread rebuilds and uploads it on the next frame.
 */
class PointCloudRenderer : GLSurfaceView.Renderer {

    /** Tilt about the screen's X axis; -90 shows the cloud's Z axis pointing up. */
    @Volatile var pitch = DEFAULT_PITCH
        private set
    /** Turn about the cloud's Z axis. */
    @Volatile var yaw = DEFAULT_YAW
        private set
    /**
     * The camera distance is divided by this value, which zoomBy keeps between 0.1 and 20. For
     * example, a zoom of 2 moves the camera from 3.5 to 1.75.
     */
    @Volatile var zoom = 1f
        private set
    /**
     * This field has a public setter and is read on every frame, so a change shows on the next
     * draw without any upload.
     */
    @Volatile var showAxes = true
    /** False shows the file's colours (when it has any), true colours the points by height. */
    @Volatile var colorByHeight = false
        private set

    /** Receives a requested screenshot on the main thread. */
    var screenshotListener: ((Bitmap) -> Unit)? = null

    @Volatile private var pointCloud: PointCloud? = null
    /**
     * Tells the GL thread to rebuild the vertex buffer on the next frame.
     */
    @Volatile private var dataDirty = false
    @Volatile private var screenshotRequested = false
    private val mainHandler = Handler(Looper.getMainLooper())

    // GL thread only
    private var program = 0
    private var vbo = 0
    private var drawCount = 0
    /**
     * Both start at 1 so the aspect ratio never divides by zero before onSurfaceChanged runs.
     */
    private var width = 1
    private var height = 1

    /**
     * Takes effect on the next frame drawn.
     */
    fun setPointCloud(pc: PointCloud) {
        pointCloud = pc
        dataDirty = true
    }

    fun resetView() {
        pitch = DEFAULT_PITCH
        yaw = DEFAULT_YAW
        zoom = 1f
    }

    fun toggleColorMode() {
        colorByHeight = !colorByHeight
        dataDirty = true
    }

    /** A drag of dx, dy pixels; pitch stays between looking from straight below and straight above. */
    fun rotate(dx: Float, dy: Float) {
        // At 0.3 degrees per pixel, a 300-pixel horizontal drag turns the cloud 90 degrees. Yaw is
        // never wrapped.
        yaw += dx * DEGREES_PER_PIXEL
        // From the default of -60, a drag with dy = 300 gives 30, which is clamped to 0.
        pitch = (pitch + dy * DEGREES_PER_PIXEL).coerceIn(-180f, 0f)
    }

    fun zoomBy(factor: Float) {
        zoom = (zoom * factor).coerceIn(MIN_ZOOM, MAX_ZOOM)
    }

    /** The next frame is read back and handed to [screenshotListener]. */
    fun requestScreenshot() {
        screenshotRequested = true
    }

    /** Projection * view * rotation for a viewport of the given aspect (width / height). */
    fun mvpMatrix(aspect: Float): FloatArray {
        val projection = FloatArray(16)
        Matrix.perspectiveM(projection, 0, FOV_DEGREES, aspect, 0.1f, 100f)
        val view = FloatArray(16)
        // The camera sits on +Z at CAMERA_DISTANCE / zoom and looks at the origin with +Y up. The
        // near and far planes are 0.1 and 100.
        Matrix.setLookAtM(view, 0, 0f, 0f, CAMERA_DISTANCE / zoom, 0f, 0f, 0f, 0f, 1f, 0f)
        val model = FloatArray(16)
        Matrix.setIdentityM(model, 0)
        // rotateM post-multiplies, so a point is first turned by yaw about its own Z axis and then
        // tilted by pitch about X.
        Matrix.rotateM(model, 0, pitch, 1f, 0f, 0f)
        Matrix.rotateM(model, 0, yaw, 0f, 0f, 1f)
        val viewModel = FloatArray(16)
        // mvp = projection * view * model, the order the vertex shader uses in uMvp * position.
        Matrix.multiplyMM(viewModel, 0, view, 0, model, 0)
        val mvp = FloatArray(16)
        Matrix.multiplyMM(mvp, 0, projection, 0, viewModel, 0)
        return mvp
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        program = buildProgram()
        // A new surface comes with a new context, so the old buffer name is gone.
        vbo = 0
        dataDirty = true
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // Clamped to at least 1 so the aspect ratio and the readback size stay valid for a
        // zero-size surface. The viewport still gets the raw size.
        this.width = maxOf(width, 1)
        this.height = maxOf(height, 1)
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        if (dataDirty) upload()
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvpMatrix(width.toFloat() / height), 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uPointSize"), POINT_SIZE)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val color = GLES20.glGetAttribLocation(program, "aColor")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glEnableVertexAttribArray(color)
        // drawCount stays 0 until a non-empty cloud is uploaded. Until then the point draw is
        // skipped and only the axes show.
        if (drawCount > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
            GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE_BYTES, 0)
            GLES20.glVertexAttribPointer(color, 3, GLES20.GL_FLOAT, false, STRIDE_BYTES, 3 * 4)
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, drawCount)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        }
        // The axes use a client-side array with the same 24-byte stride. AXES is repositioned
        // before each pointer call, because the pointer starts at the buffer's current position:
        // float 0 for position and float 3 for colour.
        if (showAxes) {
            AXES.position(0)
            GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE_BYTES, AXES)
            AXES.position(3)
            GLES20.glVertexAttribPointer(color, 3, GLES20.GL_FLOAT, false, STRIDE_BYTES, AXES)
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, 6)
        }
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(color)
        // The readback comes after drawing in the same frame, so the bitmap holds what this frame
        // drew. The flag is cleared first, so each request gives one capture.
        if (screenshotRequested) {
            screenshotRequested = false
            val rgba = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba)
            val bytes = ByteArray(rgba.capacity()).also { rgba.get(it) }
            val bitmap = Bitmap.createBitmap(rgbaToArgbFlipped(bytes, width, height), width, height, Bitmap.Config.ARGB_8888)
            mainHandler.post { screenshotListener?.invoke(bitmap) }
        }
    }

    private fun upload() {
        // The flag is cleared before pointCloud is read. A cloud set during the rebuild therefore
        // sets the flag again and is uploaded on the next frame.
        dataDirty = false
        val pc = pointCloud ?: return
        val data = vertexData(pc, colorByHeight)
        if (vbo == 0) {
            val ids = IntArray(1)
            GLES20.glGenBuffers(1, ids, 0)
            vbo = ids[0]
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * 4, data, GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        // Each vertex is six floats, so a 600-float buffer draws 100 points.
        drawCount = data.capacity() / FLOATS_PER_VERTEX
    }

    private fun buildProgram(): Int {
        val id = GLES20.glCreateProgram()
        GLES20.glAttachShader(id, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(id, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(id)
        return id
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    companion object {
        const val DEFAULT_PITCH = -60f
        const val DEFAULT_YAW = -30f
        private const val DEGREES_PER_PIXEL = 0.3f
        private const val MIN_ZOOM = 0.1f
        private const val MAX_ZOOM = 20f
        private const val FOV_DEGREES = 45f
        private const val CAMERA_DISTANCE = 3.5f
        private const val POINT_SIZE = 3f
        private const val FLOATS_PER_VERTEX = 6
        private const val STRIDE_BYTES = FLOATS_PER_VERTEX * 4

        private const val VERTEX_SHADER = """
            uniform mat4 uMvp;
            uniform float uPointSize;
            attribute vec3 aPosition;
            attribute vec3 aColor;
            varying vec3 vColor;
            void main() {
                gl_Position = uMvp * vec4(aPosition, 1.0);
                gl_PointSize = uPointSize;
                vColor = aColor;
            }"""
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            varying vec3 vColor;
            void main() {
                gl_FragColor = vec4(vColor, 1.0);
            }"""

        /** X red, Y green, Z blue, from the centre to the edge of the normalised cloud. */
        private val AXES = floatBuffer(
            floatArrayOf(
                0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f,
                0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f,
                0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f
            )
        )

        /**
         * A direct buffer in native byte order, rewound to 0 so reads start at the first value.
         */
        private fun floatBuffer(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(values).also { it.position(0) }

        /**
         * Interleaved x, y, z, r, g, b for the points the parser wrote (points.limit() / 3), moved so the cloud's centre is at the origin and scaled so
         * its largest extent spans -1..1. A cloud without colours is always coloured by height.
         */
        fun vertexData(pc: PointCloud, byHeight: Boolean): FloatBuffer {
            val points = pc.points
            // Only the floats up to limit are counted. For example, a limit of 31 gives 10 points
            // and the trailing float is dropped.
            val count = points.limit() / 3
            val colors = pc.colors
            // File colours are used only when they are asked for and cover every point. In every
            // other case the points are coloured by height, even in file mode.
            val fileColors = !byHeight && pc.hasColors && colors != null && colors.limit() >= count * 3
            val range = pc.maxRange
            // Scale maps the largest extent to a width of 2. A maxRange of 50 gives 0.04, so a
            // point 25 units from the centre lands at 1. A zero, negative or non-finite range
            // keeps a scale of 1.
            val scale = if (range > 0f && range.isFinite()) 2f / range else 1f
            val out = ByteBuffer.allocateDirect(count * FLOATS_PER_VERTEX * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            val rgb = FloatArray(3)
            val span = pc.maxZ - pc.minZ
            for (i in 0 until count) {
                val z = points.get(i * 3 + 2)
                out.put((points.get(i * 3) - pc.centerX) * scale)
                out.put((points.get(i * 3 + 1) - pc.centerY) * scale)
                out.put((z - pc.centerZ) * scale)
                if (fileColors) {
                    out.put(colors!!.get(i * 3)); out.put(colors.get(i * 3 + 1)); out.put(colors.get(i * 3 + 2))
                } else {
                    // When all points share one height, span is 0 and every point gets t = 0.5,
                    // which is pure green.
                    heightColor(if (span > 0f) (z - pc.minZ) / span else 0.5f, rgb)
                    out.put(rgb)
                }
            }
            out.position(0)
            return out
        }

        /** Blue at the lowest point, through cyan, green and yellow, to red at the highest. */
        fun heightColor(t: Float, rgb: FloatArray) {
            // t is clamped to 0..1 and spread over four bands. For example, t = 0.6 gives h = 2.4,
            // band 2 and f = 0.4, so rgb = (0.4, 1, 0).
            val h = t.coerceIn(0f, 1f) * 4f
            val band = h.toInt().coerceAtMost(3)
            val f = h - band
            when (band) {
                0 -> { rgb[0] = 0f; rgb[1] = f; rgb[2] = 1f }
                1 -> { rgb[0] = 0f; rgb[1] = 1f; rgb[2] = 1f - f }
                2 -> { rgb[0] = f; rgb[1] = 1f; rgb[2] = 0f }
                else -> { rgb[0] = 1f; rgb[1] = 1f - f; rgb[2] = 0f }
            }
        }

        /** GL rows start at the bottom, Bitmap rows at the top; RGBA bytes become ARGB ints. */
        fun rgbaToArgbFlipped(rgba: ByteArray, width: Int, height: Int): IntArray {
            val out = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val i = (y * width + x) * 4
                    // Bytes are masked to 0..255 before the shift, so a byte of -1 becomes 255
                    // instead of filling the upper bits.
                    val r = rgba[i].toInt() and 0xFF
                    val g = rgba[i + 1].toInt() and 0xFF
                    val b = rgba[i + 2].toInt() and 0xFF
                    val a = rgba[i + 3].toInt() and 0xFF
                    out[(height - 1 - y) * width + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            return out
        }
    }
}
