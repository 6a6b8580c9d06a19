/*
 * Robolectric tests of the email verification screen reached after sign-up. They read the code
 * that StandInServer logs for each address and cover successful verification, the local code
 * checks, a wrong code, resending, starting over through a confirmation dialog, and opening the
 * screen without an email extra.
 */
package com.zenrotia.arofficenavscanner

import android.content.Intent
import device.Phone
import device.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VerificationActivityTest {
    @Test
    fun theMailedCodeVerifiesAndOpensTheLoginForm() {
        val phone = Accounts.signedOutPhone()
        val email = Accounts.signUp(phone)
        phone.type("verificationCodeInput", StandInServer.codeFor(email))
        phone.tap("verifyButton")
        assertTrue(phone.waitFor { phone.activity is MainActivity })
        assertEquals("Email verified successfully! You can now sign in.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun codeChecksWrongCodeAndResend() {
        val phone = Accounts.signedOutPhone()
        val email = Accounts.signUp(phone)
        phone.tap("verifyButton")
        assertEquals("Please enter the verification code", ShadowToast.getTextOfLatestToast())
        // Five digits must fail the local six-digit check before any server call.
        phone.type("verificationCodeInput", "12345")
        phone.tap("verifyButton")
        assertEquals("Verification code must be 6 digits", ShadowToast.getTextOfLatestToast())

        val first = StandInServer.codeFor(email)
        // Picks a six-digit code that cannot equal the real one, so the server refuses it.
        phone.type("verificationCodeInput", if (first == "000000") "111111" else "000000")
        phone.tap("verifyButton")
        assertTrue(phone.waitFor {
            ShadowToast.getTextOfLatestToast() == "Verification failed: Confirmation code entered is not correct."
        })
        assertTrue(phone.activity is VerificationActivity)

        phone.tap("resendCodeButton")
        assertTrue(phone.waitFor { ShadowToast.getTextOfLatestToast() == "Verification code sent to $email" })
        // The resend must log a second CODE line for the address, and codeFor then has to return
        // the code that verifies.
        assertEquals(2, StandInServer.log.readLines().count { it.startsWith("CODE $email ") })
        phone.type("verificationCodeInput", StandInServer.codeFor(email))
        phone.tap("verifyButton")
        assertTrue(phone.waitFor { phone.activity is MainActivity })
    }

    @Test
    fun startOverBackToLoginAndMissingEmail() {
        val phone = Accounts.signedOutPhone()
        Accounts.signUp(phone)
        phone.tap("startOverButton")
        // Cancelling the dialog must keep the verification screen open.
        phone.dialog(positive = false)
        assertTrue(phone.activity is VerificationActivity)
        phone.tap("startOverButton")
        phone.dialog(positive = true)
        assertTrue(phone.activity is SignupActivity)

        // Opened without an email extra, the back link must still return to login.
        val verification = Phone().start(Intent(phone.app, VerificationActivity::class.java))
        verification.tap("backToLoginLink")
        assertTrue(verification.activity is MainActivity)

        val noEmail = Phone().start(Intent(phone.app, VerificationActivity::class.java))
        noEmail.type("verificationCodeInput", "123456")
        // Without an email, verify must show the toast and send the user back to MainActivity.
        noEmail.tap("verifyButton")
        assertEquals("Email not found. Please try signing up again.", ShadowToast.getTextOfLatestToast())
        assertTrue(noEmail.activity is MainActivity)
    }
}
