// Stand-in for ARCore's ArCoreApk, used because the real library needs a phone's
// camera and motion tracking.
package com.google.ar.core

import android.app.Activity
import android.content.Context
import com.google.ar.core.exceptions.UnavailableException

/** The simulated device supports ARCore and has it installed. */
class ArCoreApk private constructor() {
    enum class Availability {
        SUPPORTED_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        SUPPORTED_NOT_INSTALLED,
        UNSUPPORTED_DEVICE_NOT_CAPABLE
    }

    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    @Suppress("UNUSED_PARAMETER")
    fun checkAvailability(context: Context) = Availability.SUPPORTED_INSTALLED

    /**
     * Always INSTALLED here; ARCore can return INSTALL_REQUESTED.
     */
    @Suppress("UNUSED_PARAMETER")
    @Throws(UnavailableException::class)
    fun requestInstall(activity: Activity, userRequestedInstall: Boolean) = InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance() = instance
    }
}
