// Stand-in for ARCore's UnavailableException, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core.exceptions

open class UnavailableException(message: String? = null) : Exception(message)
