package com.zenrotia.arofficenavscanner

import com.amplifyframework.core.Amplify
import device.Phone
import device.StandInServer

/** Test fixture: a signed-out phone on the login form, and users made through the app's screens. */
object Accounts {
    /**
     * Meets the signup checks in SignupActivityTest: 9 characters, including digits.
     */
    const val PASSWORD = "secret123"

    /**
     * nanoTime gives each address a unique value, so accounts made by earlier tests on the same
     * server never collide.
     */
    fun newEmail() = "user${System.nanoTime()}@example.com"

    /**
     * view throws when the view is absent or hidden; runCatching turns that into false.
     */
    fun Phone.shows(name: String) = runCatching { view<android.view.View>(name) }.isSuccess

    /** Starts the stand-in server, ends any session an earlier test left, and opens the app. */
    fun signedOutPhone(): Phone {
        StandInServer.start()
        val phone = Phone()
        // An existing session makes the app skip the login form, so it is ended before the app
        // starts.
        signOut(phone)
        return phone.start().also { p -> p.waitFor { p.shows("loginForm") } }
    }

    /** Ends the session on this phone, as a sign-out elsewhere in the app would. */
    fun signOut(phone: Phone) {
        var done = false
        // The callback sets the flag, and waitFor polls it until sign-out has finished.
        Amplify.Auth.signOut { done = true }
        phone.waitFor { done }
    }

    /** From the login form, signs up through SignupActivity; ends on VerificationActivity. */
    fun signUp(phone: Phone, email: String = newEmail(), name: String = "Ada Lovelace"): String {
        phone.tap("signupLink")
        phone.type("fullNameInput", name)
        phone.type("signupEmailInput", email)
        phone.type("signupPasswordInput", PASSWORD)
        phone.tap("signupButton")
        phone.waitFor { phone.activity is VerificationActivity }
        return email
    }

    /** Signs up and verifies the email; ends on the login form. */
    fun verifiedUser(phone: Phone, name: String = "Ada Lovelace"): String {
        val email = signUp(phone, name = name)
        phone.type("verificationCodeInput", StandInServer.codeFor(email))
        phone.tap("verifyButton")
        // A successful verification lands back on MainActivity with the login form showing.
        phone.waitFor { phone.activity is MainActivity && phone.shows("loginForm") }
        return email
    }

    fun signIn(phone: Phone, email: String, password: String = PASSWORD) {
        phone.type("emailInput", email)
        phone.type("passwordInput", password)
        phone.tap("loginButton")
        // Returns on success or once the button reads "Log In" again, so failed sign-ins return
        // too. Callers check which outcome happened.
        phone.waitFor { phone.activity is BuildingsListActivity || phone.text("loginButton") == "Log In" }
    }
}
