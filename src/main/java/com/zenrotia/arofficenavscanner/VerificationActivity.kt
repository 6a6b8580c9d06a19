/*
 * Confirms a pending sign-up with the code sent to the email address passed in the launching
 * intent under "email". onCreate reads that address, then binds the views, wires the buttons and
 * shows the address. Verify checks the code locally and then calls Amplify.Auth.confirmSignUp.
 * Resend calls Amplify.Auth.resendSignUpCode. Each request disables its button and changes the
 * label while it runs, and restores both on the UI thread in the success and error callbacks.
 * Leaving the screen starts the login or signup screen in a cleared task and finishes this
 * activity.
 */
package com.zenrotia.arofficenavscanner

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity

import com.amplifyframework.core.Amplify

class VerificationActivity : ComponentActivity() {
    
    private lateinit var verificationCodeInput: EditText
    private lateinit var verifyButton: Button
    private lateinit var resendCodeButton: Button
    private lateinit var startOverButton: Button
    private lateinit var backToLoginLink: TextView
    private lateinit var emailText: TextView
    
    /**
     * Null when the intent carries no "email" extra. In that case confirmSignUp and
     * resendVerificationCode show a toast and go to login without calling Amplify.
     */
    private var userEmail: String? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        
        // Get email from intent
        userEmail = intent.getStringExtra("email")
        
        // Must run before setupClickListeners and displayEmail, because both use the lateinit
        // views it assigns; reading one earlier throws UninitializedPropertyAccessException.
        initializeViews()
        setupClickListeners()
        displayEmail()
    }
    
    private fun initializeViews() {
        emailText = findViewById(R.id.emailText)
        verificationCodeInput = findViewById(R.id.verificationCodeInput)
        verifyButton = findViewById(R.id.verifyButton)
        resendCodeButton = findViewById(R.id.resendCodeButton)
        startOverButton = findViewById(R.id.startOverButton)
        backToLoginLink = findViewById(R.id.backToLoginLink)
    }
    
    private fun setupClickListeners() {
        verifyButton.setOnClickListener {
            // The text is trimmed first, so " 123456 " is sent as "123456".
            val code = verificationCodeInput.text.toString().trim()
            
            if (code.isEmpty()) {
                Toast.makeText(this, "Please enter the verification code", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Only the character count is checked here, so any six characters reach confirmSignUp.
            if (code.length != 6) {
                Toast.makeText(this, "Verification code must be 6 digits", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            confirmSignUp(code)
        }
        
        resendCodeButton.setOnClickListener {
            resendVerificationCode()
        }
        
        startOverButton.setOnClickListener {
            showStartOverConfirmation()
        }
        
        backToLoginLink.setOnClickListener {
            navigateToLogin()
        }
    }
    
    private fun displayEmail() {
        emailText.text = userEmail ?: "your email"
    }
    
    private fun confirmSignUp(verificationCode: String) {
        // The run block returns from confirmSignUp itself, so no request is made without an
        // address.
        val email = userEmail ?: run {
            Toast.makeText(this, "Email not found. Please try signing up again.", Toast.LENGTH_LONG).show()
            navigateToLogin()
            return
        }
        
        // Disable button and show loading
        verifyButton.isEnabled = false
        verifyButton.text = "Verifying..."
        
        Amplify.Auth.confirmSignUp(
            email,
            verificationCode,
            { result ->
                runOnUiThread {
                    verifyButton.isEnabled = true
                    verifyButton.text = "Verify"
                    
                    // Both outcomes lead to the login screen; only the toast text differs.
                    if (result.isSignUpComplete) {
                        Toast.makeText(this, "Email verified successfully! You can now sign in.", Toast.LENGTH_LONG).show()
                        navigateToLogin()
                    } else {
                        Toast.makeText(this, "Verification completed but additional steps may be required.", Toast.LENGTH_LONG).show()
                        navigateToLogin()
                    }
                }
            },
            { error ->
                runOnUiThread {
                    verifyButton.isEnabled = true
                    verifyButton.text = "Verify"
                    
                    // Picks the message by searching the error text for service exception names,
                    // and the first match wins. A message containing "ExpiredCodeException" shows
                    // the expiry hint. A null message matches no branch and shows "Verification
                    // failed: null".
                    val errorMessage = when {
                        error.message?.contains("CodeMismatchException") == true -> "Invalid verification code. Please check and try again."
                        error.message?.contains("ExpiredCodeException") == true -> "Verification code has expired. Please request a new one."
                        error.message?.contains("LimitExceededException") == true -> "Too many attempts. Please try again later."
                        error.message?.contains("UserNotFoundException") == true -> "User not found. Please sign up again."
                        else -> "Verification failed: ${error.message}"
                    }
                    
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
                    Log.e("VerificationActivity", "Confirmation failed", error)
                }
            }
        )
    }
    
    private fun resendVerificationCode() {
        // Same guard as in confirmSignUp: with no stored email the user is sent back to login.
        val email = userEmail ?: run {
            Toast.makeText(this, "Email not found. Please try signing up again.", Toast.LENGTH_LONG).show()
            navigateToLogin()
            return
        }
        
        resendCodeButton.isEnabled = false
        resendCodeButton.text = "Sending..."
        
        Amplify.Auth.resendSignUpCode(
            email,
            { result ->
                runOnUiThread {
                    resendCodeButton.isEnabled = true
                    resendCodeButton.text = "Resend Code"
                    
                    Toast.makeText(this, "Verification code sent to $email", Toast.LENGTH_LONG).show()
                }
            },
            { error ->
                runOnUiThread {
                    resendCodeButton.isEnabled = true
                    resendCodeButton.text = "Resend Code"
                    
                    // Covers fewer cases than the confirm path; any other message is shown raw
                    // after "Failed to resend code:".
                    val errorMessage = when {
                        error.message?.contains("LimitExceededException") == true -> "Too many requests. Please wait before requesting another code."
                        error.message?.contains("UserNotFoundException") == true -> "User not found. Please sign up again."
                        else -> "Failed to resend code: ${error.message}"
                    }
                    
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
                    Log.e("VerificationActivity", "Resend code failed", error)
                }
            }
        )
    }
    
    private fun navigateToLogin() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the current task, so MainActivity becomes its
        // only activity and Back cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
    
    /**
     * The positive button shows a toast and opens SignupActivity through navigateToSignup. Cancel
     * has a null listener, so it only dismisses the dialog.
     */
    private fun showStartOverConfirmation() {
        // Show confirmation dialog
        AlertDialog.Builder(this)
            .setTitle("Start Over?")
            .setMessage("This will delete your unverified account and allow you to create a new one. Are you sure?")
            .setPositiveButton("Yes, Delete") { _, _ ->
                Toast.makeText(this, "Account deleted. You can now create a new account.", Toast.LENGTH_LONG).show()
                navigateToSignup()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    private fun navigateToSignup() {
        val intent = Intent(this, SignupActivity::class.java)
        // Uses the same flags as navigateToLogin, so the signup screen starts in a fresh task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
    
    override fun onBackPressed() {
        // The superclass call finishes this activity first; navigateToLogin then starts
        // MainActivity in a cleared task.
        super.onBackPressed()
        navigateToLogin()
    }
}
