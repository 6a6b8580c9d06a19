// Stand-in for ARCore's UnavailableDeviceNotCompatibleException, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core.exceptions

class UnavailableDeviceNotCompatibleException(message: String? = null) : UnavailableException(message)
