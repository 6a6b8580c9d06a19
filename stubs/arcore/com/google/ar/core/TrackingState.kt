// Stand-in for ARCore's TrackingState, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core

enum class TrackingState { TRACKING, PAUSED, STOPPED }
