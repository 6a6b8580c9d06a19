// Stand-in for ARCore's Frame, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core

import android.graphics.ImageFormat
import android.media.Image
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * One camera frame. Its images are rendered by casting a ray per pixel from the camera pose into
 * the simulated room (see Session): the camera image shows 1 m checker tiles on the walls, floor
 * and ceiling, and the depth image holds each pixel's distance along the optical axis.
 */
class Frame internal constructor(
    val timestamp: Long,
    val camera: Camera,
    private val depthMode: Config.DepthMode,
    private val depthReady: Boolean
) {
    /** A YUV_420_888 image laid out as on most phones: chroma interleaved VU with pixel stride 2. */
    fun acquireCameraImage(): Image {
        // ARCore can throw NotYetAvailableException here when no image is ready. This stub builds
        // a fresh image on every call and never throws.
        val dims = camera.imageIntrinsics.imageDimensions
        val w = dims[0]
        val h = dims[1]
        val luma = ByteArray(w * h)
        val vu = ByteArray(w * h / 2)
        castRays(w, h) { u, v, t, x, y, z ->
            val tile = (floor(x) + floor(y) + floor(z)).toInt() and 1
            luma[v * w + u] = ((if (tile == 0) 220f else 90f) / (1f + 0.12f * t)).toInt().toByte()
            if (u % 2 == 0 && v % 2 == 0) {
                val i = v / 2 * w + u
                vu[i] = (128 + 40 * sin(x)).toInt().toByte()
                vu[i + 1] = (128 + 40 * cos(z)).toInt().toByte()
            }
        }
        val chroma = vu.size - 1
        return ArImage(
            ImageFormat.YUV_420_888, w, h, timestamp,
            arrayOf(
                ArImage.ArPlane(w, 1, ByteBuffer.wrap(luma)),
                ArImage.ArPlane(w, 2, ByteBuffer.wrap(vu, 1, chroma).slice()),
                ArImage.ArPlane(w, 2, ByteBuffer.wrap(vu, 0, chroma).slice())
            )
        )
    }

    /** A DEPTH16 image at a quarter of the camera resolution, in millimetres; 0 where beyond 8191 mm. */
    @Throws(NotYetAvailableException::class)
    fun acquireDepthImage16Bits(): Image {
        check(depthMode != Config.DepthMode.DISABLED) { "Depth mode is disabled" }
        if (!depthReady) throw NotYetAvailableException("Depth is not available yet")
        val dims = camera.imageIntrinsics.imageDimensions
        val w = dims[0] / 4
        val h = dims[1] / 4
        val depth = ByteBuffer.allocate(w * h * 2).order(ByteOrder.LITTLE_ENDIAN)
        castRays(w, h) { u, v, t, _, _, _ ->
            val mm = (t * 1000).roundToInt()
            depth.putShort((v * w + u) * 2, (if (mm <= MAX_DEPTH_MM) mm else 0).toShort())
        }
        return ArImage(ImageFormat.DEPTH16, w, h, timestamp, arrayOf(ArImage.ArPlane(w * 2, 2, depth)))
    }

    /** Calls [hit] with each pixel's depth t along the optical axis and the world point it sees. */
    private inline fun castRays(w: Int, h: Int, hit: (u: Int, v: Int, t: Float, x: Float, y: Float, z: Float) -> Unit) {
        val k = camera.imageIntrinsics
        val scale = w.toFloat() / k.imageDimensions[0]
        val fx = k.focalLength[0] * scale
        val fy = k.focalLength[1] * scale
        val cx = k.principalPoint[0] * scale
        val cy = k.principalPoint[1] * scale
        val pose = camera.pose
        val heading = 2 * atan2(pose.qy(), pose.qw())
        val c = cos(heading)
        val s = sin(heading)
        val ox = pose.tx()
        val oy = pose.ty()
        val oz = pose.tz()
        for (v in 0 until h) {
            for (u in 0 until w) {
                // Camera-space ray (x, y, -1), turned by the heading about +Y.
                val rx = (u - cx) / fx
                val dx = rx * c - s
                val dy = -(v - cy) / fy
                val dz = -rx * s - c
                val t = minOf(
                    exit(ox, dx, Session.ROOM_MIN_X, Session.ROOM_MAX_X),
                    exit(oy, dy, Session.FLOOR_Y, Session.CEILING_Y),
                    exit(oz, dz, Session.ROOM_MIN_Z, Session.ROOM_MAX_Z)
                )
                hit(u, v, t, ox + t * dx, oy + t * dy, oz + t * dz)
            }
        }
    }

    /** Ray parameter at which o + t*d leaves the slab [lo, hi] along one axis. */
    private fun exit(o: Float, d: Float, lo: Float, hi: Float) = when {
        d > 0 -> (hi - o) / d
        d < 0 -> (lo - o) / d
        else -> Float.POSITIVE_INFINITY
    }

    private companion object {
        const val MAX_DEPTH_MM = 8191
    }
}
