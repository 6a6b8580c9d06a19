/*
 * Login screen: on launch it shows a loading view while Amplify reports whether a session exists,
 * then either opens the buildings list or reveals the login form. Submitting credentials first
 * checks for an existing session, signing out globally and retrying when one is found, then signs
 * in through Amplify. Amplify and OkHttp results are handled through runOnUiThread before views
 * change or toasts appear. Sign-in errors are sorted by exception class name or message text, and
 * an unconfirmed account triggers a POST to a server cleanup endpoint.
 */
package com.zenrotia.arofficenavscanner

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity

import com.amplifyframework.auth.options.AuthSignOutOptions
import com.amplifyframework.core.Amplify
import com.google.gson.Gson
import com.zenrotia.arofficenavscanner.config.ServerConfig

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds view references bound in initializeViews, so onCreate must call that before any listener
 * or show method touches them.
 */
class MainActivity : ComponentActivity() {

    /**
     * The loading and login containers are toggled as a pair; after showLoadingScreen or
     * showLoginForm exactly one of them is visible.
     */
    private lateinit var loadingScreen: LinearLayout
    private lateinit var loginForm: LinearLayout
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var signupLink: TextView
    
    /**
     * Single client reused for the cleanup request; connect, write and read each give up after 10
     * seconds, which reaches the callback as onFailure.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    
    /**
     * Serializes the cleanup request body map to JSON.
     */
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before findViewById in initializeViews can resolve any of
        // the ids.
        setContentView(R.layout.activity_main)

        // Set light status bar with white background
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // On API 30 and later the insets controller switches to dark status-bar icons; the
            // flag is passed as both value and mask so only that bit changes.
            window.insetsController?.setSystemBarsAppearance(
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
            // White background with the dark icons set above keeps the status bar readable.
            window.statusBarColor = android.graphics.Color.WHITE
        } else {
            // Older versions use the deprecated system UI flag to get the same dark icons.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = android.graphics.Color.WHITE
        }

        // Initialize views
        initializeViews()

        // Set up click listeners
        setupClickListeners()

        // Show loading screen initially
        showLoadingScreen()

        // Check authentication status
        checkIfUserIsSignedIn()
    }
    
    /**
     * Binds every lateinit view; touching any of them before this runs throws
     * UninitializedPropertyAccessException.
     */
    private fun initializeViews() {
        loadingScreen = findViewById(R.id.loadingScreen)
        loginForm = findViewById(R.id.loginForm)
        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        signupLink = findViewById(R.id.signupLink)
    }
    
    private fun setupClickListeners() {
        loginButton.setOnClickListener {
            // Both fields are trimmed, so leading or trailing spaces in a password are dropped and
            // an entry of only spaces counts as empty.
            val email = emailInput.text.toString().trim()
            val password = passwordInput.text.toString().trim()
            
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please enter both email and password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            signInUser(email, password)
        }
        
        signupLink.setOnClickListener {
            // Signup opens on top of this activity, which is not finished, so going back returns
            // here.
            val intent = Intent(this, SignupActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Chooses the first screen: a signed-in session skips the form, and a failed fetch is treated
     * like signed-out. Amplify callbacks are not guaranteed to run on the main thread, hence
     * runOnUiThread.
     */
    private fun checkIfUserIsSignedIn() {
        Amplify.Auth.fetchAuthSession(
            {
                runOnUiThread {
                    if (it.isSignedIn) {
                        // User is signed in, navigate to buildings list
                        navigateToBuildingsList()
                    } else {
                        // User is not signed in, show login form
                        showLoginForm()
                    }
                }
            },
            {
                Log.e("AuthCheck", "Failed to fetch auth session", it)
                runOnUiThread {
                    // On error, show login form
                    showLoginForm()
                }
            }
        )
    }
    
    private fun showLoadingScreen() {
        loadingScreen.visibility = View.VISIBLE
        loginForm.visibility = View.GONE
    }
    
    private fun showLoginForm() {
        loadingScreen.visibility = View.GONE
        loginForm.visibility = View.VISIBLE
    }

    /**
     * Global sign-out ends the session everywhere, then the same credentials are retried. The
     * retry sits in the single completion callback, so it runs whether or not sign-out succeeded.
     */
    private fun forceSignOutAndRetry(email: String, password: String) {
        Amplify.Auth.signOut(
            AuthSignOutOptions.builder().globalSignOut(true).build()
        ) {
            runOnUiThread {
                // After sign out is complete, try signing in again
                executeSignIn(email, password)
            }
        }
    }

    /**
     * Entry point from the login button: disables the button to block repeat taps, then checks the
     * session so that an existing one is cleared before signIn is attempted.
     */
    private fun signInUser(email: String, password: String) {
        // Show loading state
        loginButton.isEnabled = false
        loginButton.text = "Signing in..."
        
        // Check for existing session and sign out if necessary
        Amplify.Auth.fetchAuthSession(
            { session ->
                if (session.isSignedIn) {
                    // Force sign out before attempting new sign in
                    forceSignOutAndRetry(email, password)
                } else {
                    // This runs in Amplify's callback, not on the UI thread; executeSignIn only
                    // starts an async call and moves its own results onto the UI thread.
                    executeSignIn(email, password)
                }
            },
            { error ->
                runOnUiThread {
                    // The session check failed, so the button is restored and the user can try
                    // again.
                    loginButton.isEnabled = true
                    loginButton.text = "Log In"
                    Toast.makeText(this, "Failed to check session: ${error.message}", Toast.LENGTH_LONG).show()
                    Log.e("AuthSession", "Failed to fetch auth session", error)
                }
            }
        )
    }
    
    /**
     * Performs the Amplify sign-in and maps the outcome to the UI: success navigates away, and an
     * incomplete result leaves the user on the form with a toast.
     */
    private fun executeSignIn(email: String, password: String) {
        Amplify.Auth.signIn(
            email,
            password,
            { result ->
                runOnUiThread {
                    loginButton.isEnabled = true
                    loginButton.text = "Log In"
                    
                    // isSignedIn false means Amplify needs a further sign-in step; the button is
                    // re-enabled and that step is not handled here.
                    if (result.isSignedIn) {
                        Toast.makeText(this, "Sign in successful!", Toast.LENGTH_SHORT).show()
                        // Navigate to buildings list activity
                        navigateToBuildingsList()
                    } else {
                        Toast.makeText(this, "Additional verification required", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            { error ->
                runOnUiThread {
                    // Handle the specific "already signed in" error
                    when {
                        // This when has no else, so unless an already-signed-in pattern matches,
                        // control falls through to the general handling below. Example: a message
                        // containing "There is already a user signed in" leads to sign-out and
                        // retry instead of a toast.
                        error.javaClass.simpleName == "SignedInException" ||
                        error.cause?.javaClass?.simpleName == "UserSignedInException" ||
                        error.message?.contains("User is already signed in", ignoreCase = true) == true ||
                        error.message?.contains("There is already a user signed in", ignoreCase = true) == true -> {
                            // Automatically sign out and retry sign in
                            loginButton.isEnabled = false
                            loginButton.text = "Signing in..."
                            forceSignOutAndRetry(email, password)
                            // Returning here skips the button reset below, so the button stays
                            // disabled while sign-out and retry run.
                            return@runOnUiThread
                        }
                    }
                    
                    // For other errors, reset button and show error
                    loginButton.isEnabled = true
                    loginButton.text = "Log In"
                    
                    // Enhanced error logging
                    Log.d("Debug", "Full error details: $error, Message: ${error.message}, Cause: ${error.cause}, Stack: ${error.stackTraceToString()}")
                    
                    // Matches on the runtime class's simple name, so it depends on those exact
                    // names; the else branch falls back to searching the message text for the same
                    // names.
                    when (error.javaClass.simpleName) {
                        "UserNotConfirmedException" -> {
                            // Handle unverified account - call cleanup endpoint
                            cleanupUnverifiedAccount(email)
                            // The cleanup call shows its own toast, so returning also skips the
                            // shared error log at the end.
                            return@runOnUiThread
                        }
                        "NotAuthorizedException" -> Toast.makeText(this, "Invalid email or password", Toast.LENGTH_LONG).show()
                        "UserNotFoundException" -> Toast.makeText(this, "User not found. Please sign up first", Toast.LENGTH_LONG).show()
                        "UserSignedInException" -> {
                            // Automatically sign out and retry
                            loginButton.isEnabled = false
                            loginButton.text = "Signing in..."
                            forceSignOutAndRetry(email, password)
                            return@runOnUiThread
                        }
                        "SignedInException" -> {
                            // Automatically sign out and retry
                            loginButton.isEnabled = false
                            loginButton.text = "Signing in..."
                            forceSignOutAndRetry(email, password)
                            return@runOnUiThread
                        }
                        else -> {
                            // Check for UserNotConfirmedException in message
                            if (error.message?.contains("UserNotConfirmedException") == true) {
                                // Handle unverified account
                                cleanupUnverifiedAccount(email)
                                return@runOnUiThread
                            } else if (error.message?.contains("User is already signed in", ignoreCase = true) == true) {
                                // Additional check for any other "already signed in" variants
                                loginButton.isEnabled = false
                                loginButton.text = "Signing in..."
                                forceSignOutAndRetry(email, password)
                                return@runOnUiThread
                            } else if (error.message?.contains("NotAuthorizedException") == true) {
                                // These message checks catch errors whose class name differs but
                                // whose message names the underlying service exception.
                                Toast.makeText(this, "Invalid email or password", Toast.LENGTH_LONG).show()
                            } else if (error.message?.contains("UserNotFoundException") == true) {
                                Toast.makeText(this, "User not found. Please sign up first", Toast.LENGTH_LONG).show()
                            } else {
                                // Fallback shows the raw message; a null message is printed as
                                // "null" by the string template.
                                Toast.makeText(this, "Sign in failed: ${error.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    
                    // Reached only by branches that end in a toast; every branch that signs out
                    // and retries, or calls cleanup, returns before this line.
                    Log.e("AuthSignIn", "Sign in failed", error)
                }
            }
        )
    }
    
    /**
     * finish removes the login screen from the back stack, so going back from the buildings list
     * does not return here.
     */
    private fun navigateToBuildingsList() {
        val intent = Intent(this, BuildingsListActivity::class.java)
        startActivity(intent)
        finish() // Close this activity
    }
    
    /**
     * Asks the server to delete an unconfirmed account by email so the user can register again;
     * success and failure both end with a toast telling them to re-register, differing only in
     * wording.
     */
    private fun cleanupUnverifiedAccount(email: String) {
        // The path is appended directly, so the URL is well formed only if BASE_URL ends with '/'.
        val url = "${ServerConfig.BASE_URL}api/auth/cleanup-unverified"
        
        try {
            val jsonBody = gson.toJson(mapOf("email" to email.lowercase().trim()))
            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
            
            val request = okhttp3.Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .build()
            
            // enqueue runs the call on OkHttp's dispatcher threads, so both callbacks post their
            // UI work with runOnUiThread.
            httpClient.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                    Log.e("CleanupUnverified", "Failed to cleanup unverified account", e)
                    runOnUiThread {
                        Toast.makeText(
                            this@MainActivity, 
                            "Additional verification required. Please register again.", 
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    // use closes the response when this block returns; only isSuccessful and the
                    // status code are checked, and the body is never read.
                    response.use {
                        runOnUiThread {
                            // isSuccessful covers 2xx codes; a 404 or 500, for example, takes the
                            // warning branch with the generic message.
                            if (response.isSuccessful) {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Your account was not verified. Please register again to receive a new verification code.",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Log.w("CleanupUnverified", "Server responded with error: ${response.code}")
                                Toast.makeText(
                                    this@MainActivity,
                                    "Additional verification required. Please register again.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            })
            
        } catch (e: Exception) {
            // Catches failures thrown while building the request, such as an invalid URL; these
            // happen on the calling UI thread, so the toast is shown directly.
            Log.e("CleanupUnverified", "Error calling cleanup endpoint", e)
            Toast.makeText(
                this,
                "Additional verification required. Please register again.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
