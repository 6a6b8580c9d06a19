/*
 * Robolectric tests of the sign-up screen reached from the login form. They check that the
 * server's cleanup of unverified accounts comes before the sign-up call, that verification opens
 * with the email, the field and password checks, and that signing up again with an already
 * verified address still leads to verification.
 */
package com.zenrotia.arofficenavscanner

import device.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignupActivityTest {
    @Test
    fun signUpCleansUpThenOpensVerificationWithTheEmail() {
        val phone = Accounts.signedOutPhone()
        val email = Accounts.signUp(phone)
        assertEquals(email, phone.activity.intent.getStringExtra("email"))
        assertEquals(email, phone.text("emailText"))
        val log = StandInServer.log.readLines()
        // The latest cleanup call must appear earlier in the log than the latest successful
        // SignUp.
        assertTrue(log.indexOfLast { it.contains("cleanup-unverified") } < log.indexOfLast { it.contains("SignUp -> 200") })
        assertTrue(log.any { it.startsWith("CODE $email ") })
    }

    @Test
    fun fieldChecksAndThePasswordPolicy() {
        val phone = Accounts.signedOutPhone()
        phone.tap("signupLink")
        phone.type("signupEmailInput", Accounts.newEmail())
        // The full name is left empty, so the all-fields check fires first.
        phone.type("signupPasswordInput", "secret123")
        phone.tap("signupButton")
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast())
        phone.type("fullNameInput", "Ada Lovelace")
        phone.type("signupPasswordInput", "short1")
        phone.tap("signupButton")
        assertEquals("Password must be at least 8 characters", ShadowToast.getTextOfLatestToast())
        // Twelve characters with no digit pass the length check; the refusal arrives later, which
        // is why the toast is awaited.
        phone.type("signupPasswordInput", "nodigitshere")
        phone.tap("signupButton")
        assertTrue(phone.waitFor { ShadowToast.getTextOfLatestToast() == "Password does not meet requirements" })
        assertTrue(phone.activity is SignupActivity)
    }

    @Test
    fun anExistingAccountLeadsToVerificationAndLogInCloses() {
        val phone = Accounts.signedOutPhone()
        val email = Accounts.verifiedUser(phone)
        Accounts.signUp(phone, email)
        assertEquals(email, phone.activity.intent.getStringExtra("email"))

        // Back to login, then to sign-up, then its login link must land on MainActivity.
        phone.tap("backToLoginLink")
        phone.tap("signupLink")
        phone.tap("loginLink")
        assertTrue(phone.activity is MainActivity)
    }
}
