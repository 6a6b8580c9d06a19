// Stand-in for ARCore's NotYetAvailableException, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core.exceptions

class NotYetAvailableException(message: String? = null) : Exception(message)
