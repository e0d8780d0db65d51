/*
 * Renders a point cloud through a GLES 2.0 PointCloudRenderer and turns touches into calls on it:
 * single-finger drags become rotate deltas and pinches become zoom factors. Frames are drawn only
 * on request, so every change to the renderer is followed by requestRender. A screenshot takes the
 * same path: a flag is set on the renderer, a frame is requested, and the renderer's callback
 * hands the bitmap to the hosting context.
 */
package com.gx.wsclient.pcdviewer.ui

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * GLES 2.0 view of a point cloud that redraws only when asked. One finger rotates, two fingers
 * pinch to zoom. A screenshot goes to the context, when it is a [ScreenshotListener].
 */
class PointCloudView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs) {

    interface ScreenshotListener {
        fun onScreenshotReady(bitmap: Bitmap)
    }

    val renderer = PointCloudRenderer()

    private var lastX = 0f
    private var lastY = 0f

    /**
     * Fed every touch event from onTouchEvent; each scale step zooms and redraws at once.
     */
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            renderer.zoomBy(detector.scaleFactor)
            requestRender()
            return true
        }
    })

    init {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
        // If the context does not implement ScreenshotListener, the bitmap is dropped.
        renderer.screenshotListener = { bitmap -> (context as? ScreenshotListener)?.onScreenshotReady(bitmap) }
    }

    fun takeScreenshot() {
        // Without this requestRender the flag would wait for the next touch, since frames are
        // drawn only when dirty.
        renderer.requestScreenshot()
        requestRender()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Only a lone finger rotates; while two are down their moves belong to the pinch.
                if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
                    renderer.rotate(event.x - lastX, event.y - lastY)
                    requestRender()
                }
                // Updated even when the move did not rotate, so the first lone-finger move after a
                // pinch measures from the latest position.
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The finger that stays becomes the drag's reference, so the view does not jump.
                val stays = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(stays)
                lastY = event.getY(stays)
            }
        }
        return true
    }
}
