// Stand-in for ARCore's CameraNotAvailableException, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core.exceptions

class CameraNotAvailableException(message: String? = null) : Exception(message)
