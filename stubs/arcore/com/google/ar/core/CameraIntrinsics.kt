// Stand-in for ARCore's CameraIntrinsics, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core

/** Pinhole intrinsics in pixels: focal length (fx, fy), principal point (cx, cy), image (width, height). */
class CameraIntrinsics internal constructor(
    val focalLength: FloatArray,
    val principalPoint: FloatArray,
    val imageDimensions: IntArray
)
