/*
 * Runs the sign-up screen. A tap on the sign-up button checks the three fields, disables the
 * button and posts the email to a server cleanup endpoint. Once that request answers or fails, it
 * registers the user with Amplify Auth. The Amplify result either finishes this screen, opens
 * VerificationActivity with the email, or shows an error toast. onCreate must bind the views
 * before attaching listeners, and the button's enabled state and label are shared between
 * signUpUser and the Amplify callbacks.
 */
package com.zenrotia.arofficenavscanner

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.auth.result.step.AuthSignUpStep
import com.amplifyframework.core.Amplify
import com.google.gson.Gson
import com.zenrotia.arofficenavscanner.config.ServerConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class SignupActivity : ComponentActivity() {
    
    /**
     * These views are bound in initializeViews, and reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fullNameInput: EditText
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var signupButton: Button
    private lateinit var loginLink: TextView
    
    /**
     * Each activity instance gets its own client. Connect, write and read are each capped at 10
     * seconds, so a stalled cleanup server reaches onFailure and sign-up still goes ahead.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        
        // White status bar with dark icons
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
            window.statusBarColor = android.graphics.Color.WHITE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            @Suppress("DEPRECATION")
            window.statusBarColor = android.graphics.Color.WHITE
        }
        
        // initializeViews has to run first, because setupClickListeners reads the lateinit button
        // and link.
        initializeViews()
        setupClickListeners()
    }
    
    private fun initializeViews() {
        fullNameInput = findViewById(R.id.fullNameInput)
        emailInput = findViewById(R.id.signupEmailInput)
        passwordInput = findViewById(R.id.signupPasswordInput)
        signupButton = findViewById(R.id.signupButton)
        loginLink = findViewById(R.id.loginLink)
    }
    
    private fun setupClickListeners() {
        signupButton.setOnClickListener {
            val fullName = fullNameInput.text.toString().trim()
            val email = emailInput.text.toString().trim()
            // The password is trimmed before both checks and before it is sent. For example, "
            // abcdefg " becomes 7 characters and is rejected by the length rule.
            val password = passwordInput.text.toString().trim()
            
            if (fullName.isEmpty() || email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // This local minimum only screens out short input. Other server-side password rules
            // come back as InvalidPasswordException in executeSignUp.
            if (password.length < 8) {
                Toast.makeText(this, "Password must be at least 8 characters", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            signUpUser(fullName, email, password)
        }
        
        loginLink.setOnClickListener {
            // Closing this activity returns to whatever screen started it, without any auth call.
            finish()
        }
    }
    
    private fun signUpUser(fullName: String, email: String, password: String) {
        // Disabling the button blocks a second submission while the cleanup and Amplify calls are
        // pending. Only the two Amplify callbacks turn it back on.
        signupButton.isEnabled = false
        signupButton.text = "Creating account..."
        
        // Call cleanup endpoint first, then proceed with the Amplify signup regardless of its result
        cleanupUnverifiedAccount(email) { cleanupSuccess ->
            executeSignUp(fullName, email, password)
        }
    }
    
    private fun executeSignUp(fullName: String, email: String, password: String) {
        val options = AuthSignUpOptions.builder()
            .userAttributes(listOf(
                AuthUserAttribute(AuthUserAttributeKey.email(), email.lowercase().trim()),
                AuthUserAttribute(AuthUserAttributeKey.name(), fullName.trim())))
            .build()
        
        // Amplify may call either callback off the main thread, which is why each one switches to
        // runOnUiThread before it touches views.
        Amplify.Auth.signUp(
            email.lowercase().trim(),
            password,
            options,
            { signUpResult ->
                runOnUiThread {
                    signupButton.isEnabled = true
                    signupButton.text = "Sign Up"
                    
                    // A complete sign-up needs no confirmation code, so the user goes straight
                    // back to sign in.
                    if (signUpResult.isSignUpComplete) {
                        Toast.makeText(this@SignupActivity, "Account created successfully! Please sign in.", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        // Check what the next step is
                        val nextStep = signUpResult.nextStep.signUpStep
                        when (nextStep) {
                            AuthSignUpStep.CONFIRM_SIGN_UP_STEP -> {
                                // Redirect to verification screen
                                val intent = Intent(this@SignupActivity, VerificationActivity::class.java)
                                intent.putExtra("email", email)
                                startActivity(intent)
                                finish()
                            }
                            else -> {
                                Toast.makeText(this@SignupActivity, "Account created. Additional steps may be required.", Toast.LENGTH_LONG).show()
                                finish()
                            }
                        }
                    }
                }
            },
            { error ->
                runOnUiThread {
                    signupButton.isEnabled = true
                    signupButton.text = "Sign Up"
                    
                    // This branches on the simple class name of the wrapped cause. A null cause,
                    // or any other class, falls through to the message checks in else.
                    when (error.cause?.javaClass?.simpleName) {
                        "UsernameExistsException" -> {
                            Toast.makeText(this@SignupActivity, "Account exists but may not be verified. Redirecting to verification...", Toast.LENGTH_LONG).show()
                            // Redirect to verification screen
                            val intent = Intent(this@SignupActivity, VerificationActivity::class.java)
                            intent.putExtra("email", email)
                            startActivity(intent)
                            finish()
                        }
                        "InvalidPasswordException" -> {
                            Toast.makeText(this@SignupActivity, "Password does not meet requirements", Toast.LENGTH_LONG).show()
                            Log.e("AuthSignUp", "Sign up failed", error)
                        }
                        "InvalidParameterException" -> {
                            Toast.makeText(this@SignupActivity, "Invalid email format", Toast.LENGTH_LONG).show()
                            Log.e("AuthSignUp", "Sign up failed", error)
                        }
                        else -> {
                            // When the cause class gives no match, the same three service error
                            // names are looked for as substrings of the message. The first match
                            // wins, in this order.
                            if (error.message?.contains("UsernameExistsException") == true) {
                                Toast.makeText(this@SignupActivity, "Account exists but may not be verified. Redirecting to verification...", Toast.LENGTH_LONG).show()
                                // Redirect to verification screen
                                val intent = Intent(this@SignupActivity, VerificationActivity::class.java)
                                intent.putExtra("email", email)
                                startActivity(intent)
                                finish()
                            } else if (error.message?.contains("InvalidPasswordException") == true) {
                                Toast.makeText(this@SignupActivity, "Password does not meet requirements", Toast.LENGTH_LONG).show()
                            } else if (error.message?.contains("InvalidParameterException") == true) {
                                Toast.makeText(this@SignupActivity, "Invalid email format", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(this@SignupActivity, "Sign up failed: ${error.message}", Toast.LENGTH_LONG).show()
                            }
                            // Every message-based branch logs the error, including the one that
                            // redirects to verification.
                            Log.e("AuthSignUp", "Sign up failed", error)
                        }
                    }
                }
            }
        )
    }
    
    private fun cleanupUnverifiedAccount(email: String, onComplete: (Boolean) -> Unit) {
        // The path is appended straight after BASE_URL, so BASE_URL must end with a slash for the
        // URL to be well formed.
        val cleanupUrl = "${ServerConfig.BASE_URL}api/auth/cleanup-unverified"
        
        try {
            // Create JSON payload
            val jsonBody = gson.toJson(mapOf("email" to email.lowercase().trim()))
            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
            
            val request = Request.Builder()
                .url(cleanupUrl)
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .build()
            
            // enqueue runs the request on an OkHttp worker thread. Both callbacks post onComplete
            // to the UI thread, so executeSignUp always starts Amplify from the main thread.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w("CleanupUnverified", "Cleanup failed, proceeding with registration", e)
                    runOnUiThread { onComplete(false) }
                }
                
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response body even though it is never read, so the connection
                    // is released.
                    response.use {
                        // Only a 2xx status counts as success. Any other status is logged and
                        // sign-up still continues.
                        val success = response.isSuccessful
                        Log.d("CleanupUnverified", "Cleanup result: $success (code: ${response.code})")
                        runOnUiThread { onComplete(success) }
                    }
                }
            })
        } catch (e: Exception) {
            Log.w("CleanupUnverified", "Error calling cleanup endpoint, proceeding with registration", e)
            onComplete(false)
        }
    }
}
