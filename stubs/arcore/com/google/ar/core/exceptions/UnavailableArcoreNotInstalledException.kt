// Stand-in for ARCore's UnavailableArcoreNotInstalledException, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core.exceptions

class UnavailableArcoreNotInstalledException(message: String? = null) : UnavailableException(message)
