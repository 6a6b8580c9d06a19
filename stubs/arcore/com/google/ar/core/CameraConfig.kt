// Stand-in for ARCore's CameraConfig, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core

import android.util.Size

/** [imageSize] is the CPU image from Frame.acquireCameraImage, [textureSize] the GPU texture. */
class CameraConfig internal constructor(val imageSize: Size, val textureSize: Size)
