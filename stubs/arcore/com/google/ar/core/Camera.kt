// Stand-in for ARCore's Camera, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core

class Camera internal constructor(
    val pose: Pose,
    val trackingState: TrackingState,
    val imageIntrinsics: CameraIntrinsics
)
