/*
 * Application subclass that registers the Cognito auth plugin with Amplify and configures it once
 * at process start; any failure is only logged, so the app still launches without working auth.
 */
package com.zenrotia.arofficenavscanner

import android.app.Application
import android.util.Log

import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify

class AROfficeNavScanner : Application() {

    override fun onCreate() {
        super.onCreate()

        // Plugins must be added before configure is called, so these two steps must keep this
        // order.
        try {
            // Add Cognito auth plugin
            Amplify.addPlugin(AWSCognitoAuthPlugin())

            // Finish configuring everything
            Amplify.configure(applicationContext)

            Log.i("AmplifyInit", "Amplify initialized")
        } catch (error: Exception) {
            Log.e("AmplifyInit", "Amplify failed", error)
        }
    }
}
