// Stand-in for ARCore's Session, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core

import android.content.Context
import android.util.Size
import com.google.ar.core.exceptions.CameraNotAvailableException
import kotlin.math.cos
import kotlin.math.sin

/**
 * Simulates a person walking at [SPEED] m/s with the phone at eye level, turning left at
 * [TURN_RATE] rad/s, so the path is a circle of radius [RADIUS] starting at the origin and facing -Z.
 * The walk happens inside a box-shaped room that Frame renders into the camera and depth images.
 * Each update() is one 30 fps camera frame: the clock advances by [FRAME_INTERVAL_NS].
 */
class Session(@Suppress("UNUSED_PARAMETER") context: Context) {
    /** Set false to make acquireDepthImage16Bits throw NotYetAvailableException on every new frame. */
    var depthAvailable = true

    val cameraConfig = CameraConfig(Size(640, 480), Size(1920, 1440))

    private var depthMode = Config.DepthMode.DISABLED
    private var resumed = false
    private var closed = false
    private var clockNs = 0L
    private var framesSinceResume = 0

    fun configure(config: Config) {
        check(!closed) { "Session is closed" }
        depthMode = config.depthMode
    }

    /**
     * Always true here; ARCore returns false on devices that lack depth support.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isDepthModeSupported(mode: Config.DepthMode) = true

    @Throws(CameraNotAvailableException::class)
    fun resume() {
        check(!closed) { "Session is closed" }
        resumed = true
        framesSinceResume = 0
    }

    fun pause() {
        resumed = false
    }

    fun close() {
        resumed = false
        closed = true
    }

    // The stand-in writes no GL texture and has no display to fit, so these two take no action.
    @Suppress("UNUSED_PARAMETER")
    fun setCameraTextureName(textureId: Int) {}

    @Suppress("UNUSED_PARAMETER")
    fun setDisplayGeometry(rotation: Int, widthPx: Int, heightPx: Int) {}

    @Throws(CameraNotAvailableException::class)
    fun update(): Frame {
        // ARCore throws SessionPausedException when paused; this stub throws IllegalStateException
        // instead.
        check(resumed) { "Session is not resumed" }
        clockNs += FRAME_INTERVAL_NS
        framesSinceResume++

        val heading = TURN_RATE * (clockNs / 1e9)
        val pose = Pose(
            floatArrayOf((RADIUS * (cos(heading) - 1)).toFloat(), 0f, (-RADIUS * sin(heading)).toFloat()),
            floatArrayOf(0f, sin(heading / 2).toFloat(), 0f, cos(heading / 2).toFloat())
        )
        val size = cameraConfig.imageSize
        val focal = 0.78f * size.width
        val intrinsics = CameraIntrinsics(
            floatArrayOf(focal, focal),
            floatArrayOf(size.width / 2f, size.height / 2f),
            intArrayOf(size.width, size.height)
        )
        // Like ARCore after a resume, tracking and depth need a few frames to start.
        val tracking = if (framesSinceResume > TRACKING_WARMUP_FRAMES) TrackingState.TRACKING else TrackingState.PAUSED
        val depthReady = depthAvailable && framesSinceResume > DEPTH_WARMUP_FRAMES
        return Frame(clockNs, Camera(pose, tracking, intrinsics), depthMode, depthReady)
    }

    internal companion object {
        const val FRAME_INTERVAL_NS = 33_333_333L
        const val SPEED = 1.0
        const val TURN_RATE = 0.2
        const val RADIUS = SPEED / TURN_RATE
        const val TRACKING_WARMUP_FRAMES = 3
        const val DEPTH_WARMUP_FRAMES = 10

        // The room around the path, 1.5 m clear of it, with the floor 1.4 m below the phone.
        const val ROOM_MIN_X = (-2 * RADIUS - 1.5).toFloat()
        const val ROOM_MAX_X = 1.5f
        const val ROOM_MIN_Z = (-RADIUS - 1.5).toFloat()
        const val ROOM_MAX_Z = (RADIUS + 1.5).toFloat()
        const val FLOOR_Y = -1.4f
        const val CEILING_Y = 1.2f
    }
}
