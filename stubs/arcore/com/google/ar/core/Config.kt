// Stand-in for ARCore's Config, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core

/** Session settings; each property starts at ARCore's default. Takes effect on Session.configure. */
class Config(@Suppress("UNUSED_PARAMETER") session: Session?) {
    enum class UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }
    /**
     * ARCore also offers VERTICAL and HORIZONTAL_AND_VERTICAL; this stub has neither.
     */
    enum class PlaneFindingMode { DISABLED, HORIZONTAL }
    enum class FocusMode { FIXED, AUTO }
    enum class LightEstimationMode { DISABLED, AMBIENT_INTENSITY }
    enum class DepthMode { DISABLED, AUTOMATIC }

    var updateMode = UpdateMode.BLOCKING
    var planeFindingMode = PlaneFindingMode.HORIZONTAL
    var focusMode = FocusMode.FIXED
    var lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY
    var depthMode = DepthMode.DISABLED
}
