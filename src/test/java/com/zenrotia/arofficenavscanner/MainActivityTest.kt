/*
 * Robolectric tests of the login screen against StandInServer. They cover the loading view at
 * startup, a successful sign-in and the session that later launches reuse, the toasts for refused
 * sign-ins, an account that signed up but never verified, and a sign-in made while another
 * account's session is active. Accounts helpers create users through the app's own screens, so
 * each test starts from signedOutPhone and uses fresh emails.
 */
package com.zenrotia.arofficenavscanner

import android.view.View
import android.widget.EditText
import com.amplifyframework.core.Amplify
import com.zenrotia.arofficenavscanner.Accounts.shows
import device.Phone
import device.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheLoadingViewThenTheLoginForm() {
        StandInServer.start()
        // create() without resume captures the state before the session check ends: the loading
        // view shown and the form hidden.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loadingScreen).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.loginForm).visibility)

        // signedOutPhone waits for the form, so by then the loading view must be hidden.
        val phone = Accounts.signedOutPhone()
        assertTrue(phone.activity is MainActivity)
        assertTrue(!phone.shows("loadingScreen"))
    }

    @Test
    fun signInOpensTheBuildingsAndASessionSkipsTheForm() {
        val phone = Accounts.signedOutPhone()
        val email = Accounts.verifiedUser(phone)
        Accounts.signIn(phone, email)
        assertTrue(phone.activity is BuildingsListActivity)
        assertEquals("Sign in successful!", ShadowToast.getTextOfLatestToast())

        // A new launch that finds the stored session must go straight to the buildings list.
        val again = Phone().start()
        assertTrue(again.waitFor { again.activity is BuildingsListActivity })
    }

    @Test
    fun signInRefusals() {
        val phone = Accounts.signedOutPhone()
        // Leaving the password empty must trip the local check before any server call.
        phone.type("emailInput", "someone@example.com")
        phone.tap("loginButton")
        assertEquals("Please enter both email and password", ShadowToast.getTextOfLatestToast())

        val email = Accounts.verifiedUser(phone)
        Accounts.signIn(phone, email, "wrongpass1")
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast())
        // An address that never signed up gets the user-not-found toast, and after both refusals
        // the screen stays on MainActivity.
        Accounts.signIn(phone, Accounts.newEmail())
        assertEquals("User not found. Please sign up first", ShadowToast.getTextOfLatestToast())
        assertTrue(phone.activity is MainActivity)
    }

    @Test
    fun unconfirmedUserIsCleanedUpAndToldToRegisterAgain() {
        val phone = Accounts.signedOutPhone()
        // signUp leaves the account unconfirmed; the back link returns to the login form so that
        // sign-in can be tried with it.
        val email = Accounts.signUp(phone)
        phone.tap("backToLoginLink")
        Accounts.signIn(phone, email)
        phone.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Your account") == true }
        assertEquals("Your account was not verified. Please register again to receive a new verification code.",
            ShadowToast.getTextOfLatestToast())
        // The server deleted the unconfirmed account, so the address is free to sign up again.
        Accounts.signUp(phone, email)
        // Two CODE lines for the same address show that the second sign-up went through and sent a
        // new code.
        assertTrue(StandInServer.log.readLines().count { it.startsWith("CODE $email ") } == 2)
    }

    @Test
    fun signingInOverAnExistingSessionSignsOutGloballyFirst() {
        val phone = Accounts.signedOutPhone()
        val first = Accounts.verifiedUser(phone, "First User")
        val second = Accounts.verifiedUser(phone, "Second User")
        Accounts.signIn(phone, first)

        // The login form of a launch that has not yet seen the session.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Filled directly on this activity, not through Phone, because the login screen being
        // tested is this separately built MainActivity.
        main.findViewById<EditText>(R.id.emailInput).setText(second)
        main.findViewById<EditText>(R.id.passwordInput).setText(Accounts.PASSWORD)
        main.findViewById<View>(R.id.loginButton).performClick()
        var user: String? = null
        // Polls the current user until it becomes the second account; the server log must then
        // show a GlobalSignOut answered with 200.
        assertTrue(phone.waitFor {
            Amplify.Auth.getCurrentUser({ user = it.username }, { })
            user == second
        })
        assertTrue(StandInServer.log.readLines().any { it.contains("GlobalSignOut -> 200") })
    }
}
