/*
 * Shows the signed-in user's buildings fetched from the server and opens a building's scans when
 * one is tapped. onCreate binds the views, fills the greeting and domain texts, then calls
 * loadBuildings. loadBuildings gets an access token from the Amplify auth session and sends an
 * OkHttp GET, and Gson parses the reply into BuildingsResponse. Each outcome is posted back
 * through runOnUiThread: it either refills the shared buildings list or sets errorTitle and
 * errorMessage, and then calls updateUI. updateUI chooses between the list, an error panel and the
 * default empty state. Pull-to-refresh repeats the load, and logout signs out and restarts at
 * MainActivity.
 */
package com.zenrotia.arofficenavscanner

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.auth.cognito.result.AWSCognitoAuthSignOutResult
import com.amplifyframework.auth.options.AuthSignOutOptions
import com.amplifyframework.core.Amplify
import com.zenrotia.arofficenavscanner.adapters.BuildingsAdapter
import com.zenrotia.arofficenavscanner.config.ServerConfig
import com.zenrotia.arofficenavscanner.models.Building

class BuildingsListActivity : ComponentActivity() {

    companion object {
        private const val TAG = "BuildingsListActivity"
    }

    // Views
    private lateinit var welcomeText: TextView
    private lateinit var logoutButton: Button
    private lateinit var addBuildingMessage: TextView
    private lateinit var emptyStateTitle: TextView
    private lateinit var emptyStateMessage: TextView
    private lateinit var buildingsRecyclerView: RecyclerView
    private lateinit var emptyStateLayout: LinearLayout
    private lateinit var loadingLayout: LinearLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    // Data
    private lateinit var buildingsAdapter: BuildingsAdapter
    /**
     * The adapter receives this same list, which is cleared and refilled in place and never
     * reassigned, so the activity and the adapter always share one instance.
     */
    private val buildings = mutableListOf<Building>()
    /**
     * errorTitle and errorMessage are set together on every failure and cleared together only on a
     * successful load. updateUI shows them only when the list is empty, so a failed refresh over a
     * loaded list leaves that list on screen.
     */
    private var errorTitle: String? = null
    private var errorMessage: String? = null

    // HTTP Client
    private val httpClient = okhttp3.OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    private val gson = com.google.gson.Gson()

    /**
     * The JSON shape expected from the buildings endpoint. success is the server's own flag and is
     * checked separately from the HTTP status.
     */
    data class BuildingsResponse(
        val success: Boolean,
        val data: List<Building>,
        val message: String
    )

    /**
     * The setup order matters because the views are lateinit: initializeViews must run first, and
     * setupRecyclerView must run before loadBuildings because updateUI calls buildingsAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buildings_list)

        // Set white status bar with dark icons (light mode look)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // On API 30 and above the light-status-bar bit is passed as both the value and the
            // mask, so only that bit changes. The safe call skips it if insetsController is null.
            window.insetsController?.setSystemBarsAppearance(
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
            window.statusBarColor = android.graphics.Color.WHITE
        } else {
            // Below API 30 the deprecated visibility flag gives the same dark icons, and the white
            // bar colour is set in both branches.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = android.graphics.Color.WHITE
        }

        initializeViews()
        setupRecyclerView()
        setupClickListeners()
        setupDomainMessages()
        loadUserInfo()
        loadBuildings()
    }

    private fun initializeViews() {
        welcomeText = findViewById(R.id.welcomeText)
        logoutButton = findViewById(R.id.logoutButton)
        addBuildingMessage = findViewById(R.id.addBuildingMessage)
        emptyStateTitle = findViewById(R.id.emptyStateTitle)
        emptyStateMessage = findViewById(R.id.emptyStateMessage)
        buildingsRecyclerView = findViewById(R.id.buildingsRecyclerView)
        emptyStateLayout = findViewById(R.id.emptyStateLayout)
        loadingLayout = findViewById(R.id.loadingLayout)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
    }

    private fun setupRecyclerView() {
        // Row taps go through this lambda to selectBuilding.
        buildingsAdapter = BuildingsAdapter(buildings) { building ->
            selectBuilding(building)
        }
        buildingsRecyclerView.layoutManager = LinearLayoutManager(this)
        buildingsRecyclerView.adapter = buildingsAdapter
    }

    private fun setupClickListeners() {
        logoutButton.setOnClickListener {
            signOutUser()
        }

        // A refresh reruns loadBuildings, which first calls showLoading and hides this layout
        // until updateUI shows it again.
        swipeRefreshLayout.setOnRefreshListener {
            loadBuildings()
        }
    }

    private fun setupDomainMessages() {
        // Sets the texts shown before any load finishes. updateUI later replaces emptyStateMessage
        // with its own wording.
        val domain = extractDomainFromUrl(ServerConfig.BASE_URL)
        addBuildingMessage.text = "Manage buildings at $domain"
        emptyStateMessage.text = "Manage buildings from $domain"
    }

    private fun extractDomainFromUrl(url: String): String {
        return try {
            // Remove protocol and path to get just the domain
            url.removePrefix("https://")
                .removePrefix("http://")
                .removeSuffix("/")
                .split("/")[0] // Get domain part before any path
        } catch (e: Exception) {
            "your web dashboard" // Fallback if URL parsing fails
        }
    }

    private fun loadUserInfo() {
        // Both callbacks post to the UI thread, and the greeting falls back to a generic name when
        // the attribute is missing or the fetch fails.
        Amplify.Auth.fetchUserAttributes(
            { attributes ->
                runOnUiThread {
                    // find returns the first attribute whose key string is "name", or null when no
                    // such attribute exists.
                    val nameAttr = attributes.find { it.key.keyString == "name" }?.value

                    if (nameAttr != null) {
                        welcomeText.text = "Welcome, $nameAttr"
                    } else {
                        welcomeText.text = "Welcome, Property Manager"
                    }
                }
            },
            { error ->
                Log.e("UserInfo", "Failed to fetch user attributes", error)
                runOnUiThread {
                    welcomeText.text = "Welcome, Property Manager"
                }
            }
        )
    }

    /**
     * The loading panel stays up until one of the paths below reaches updateUI, which hides it.
     */
    private fun loadBuildings() {
        showLoading()

        Amplify.Auth.fetchAuthSession(
            { session ->
                val cognitoSession = session as AWSCognitoAuthSession
                // If the user-pool tokens cannot be read, value is null, no request is sent and
                // the authentication error state is shown instead.
                val tokens = cognitoSession.userPoolTokensResult.value
                val accessToken = tokens?.accessToken

                if (accessToken != null) {
                    // The call is made straight from the auth callback. enqueue does not block it
                    // because OkHttp runs the request on its own thread.
                    fetchBuildingsFromAPI(accessToken)
                } else {
                    runOnUiThread {
                        errorTitle = "Authentication Error"
                        errorMessage = "Unable to get authentication token. Please try logging out and back in."
                        swipeRefreshLayout.isRefreshing = false
                        Toast.makeText(this, "Unable to get authentication token", Toast.LENGTH_SHORT).show()
                        Log.e(TAG, "No authentication token available")
                        updateUI()
                    }
                }
            },
            { error ->
                runOnUiThread {
                    errorTitle = "Authentication Error"
                    // The exception's message is put ahead of the advice, so the error panel shows
                    // the underlying cause.
                    errorMessage = "${error.message}\n\nPlease try logging out and back in."
                    swipeRefreshLayout.isRefreshing = false
                    Toast.makeText(this, "Authentication error: ${error.message}", Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "Error fetching auth session", error)
                    updateUI()
                }
            }
        )
    }

    private fun fetchBuildingsFromAPI(token: String) {
        val url = "${ServerConfig.BASE_URL}api/buildings"

        val request = okhttp3.Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()

        Log.d(TAG, "Fetching buildings from: $url")

        // OkHttp delivers these callbacks on a background thread, which is why every view and
        // state change below goes through runOnUiThread.
        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                Log.e(TAG, "Failed to fetch buildings", e)
                runOnUiThread {
                    errorTitle = "Network Error"
                    errorMessage = "Failed to connect to server.\n\nPlease check your internet connection and try again."
                    swipeRefreshLayout.isRefreshing = false
                    Toast.makeText(
                        this@BuildingsListActivity,
                        "Failed to load buildings: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                    updateUI()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // use closes the response when the block ends, so the body must be read inside it.
                // A body can be read only once.
                response.use {
                    if (response.isSuccessful) {
                        val responseBody = response.body?.string()
                        responseBody?.let { body ->
                            try {
                                // Malformed JSON makes Gson throw, which lands in the catch below
                                // and shows the Data Error state.
                                val buildingsResponse = gson.fromJson(
                                    body,
                                    BuildingsResponse::class.java
                                )

                                // A 2xx reply can still report failure through this flag. That
                                // case shows the server's message as the error text.
                                if (buildingsResponse.success) {
                                    runOnUiThread {
                                        errorTitle = null
                                        errorMessage = null
                                        // The contents are replaced in place rather than appended,
                                        // so repeated refreshes do not duplicate rows.
                                        buildings.clear()
                                        buildings.addAll(buildingsResponse.data)
                                        swipeRefreshLayout.isRefreshing = false
                                        updateUI()
                                        Log.d(TAG, "Successfully loaded ${buildingsResponse.data.size} buildings: ${buildingsResponse.message}")
                                    }
                                } else {
                                    runOnUiThread {
                                        errorTitle = "API Error"
                                        errorMessage = buildingsResponse.message
                                        swipeRefreshLayout.isRefreshing = false
                                        Toast.makeText(
                                            this@BuildingsListActivity,
                                            "API returned success=false: ${buildingsResponse.message}",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        updateUI()
                                        Log.e(TAG, "API returned success=false: ${buildingsResponse.message}")
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Error parsing buildings response", e)
                                runOnUiThread {
                                    errorTitle = "Data Error"
                                    errorMessage = "Unable to read buildings data from server.\n\nThe server may have sent an unexpected response."
                                    swipeRefreshLayout.isRefreshing = false
                                    Toast.makeText(
                                        this@BuildingsListActivity,
                                        "Error parsing buildings data",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    updateUI()
                                }
                            }
                        }
                    } else {
                        // The error body is read only for the log, and it must be read here before
                        // use closes the response.
                        val errorBody = response.body?.string()
                        Log.e(TAG, "API error: ${response.code} - ${response.message}")
                        Log.e(TAG, "Response body: $errorBody")

                        runOnUiThread {
                            showHttpError(response)
                        }
                    }
                }
            }

            private fun showHttpError(response: okhttp3.Response) {
                // The status code and reason phrase are combined into the title. For example, a
                // 404 with "Not Found" gives "Error 404: Not Found".
                errorTitle = "Error ${response.code}: ${response.message}"
                errorMessage = "Please try again later or contact support if the issue persists."
                swipeRefreshLayout.isRefreshing = false
                Toast.makeText(
                    this@BuildingsListActivity,
                    "Failed to load buildings: ${response.code}",
                    Toast.LENGTH_SHORT
                ).show()
                updateUI()
            }
        })
    }

    /**
     * The list and the empty panel are both hidden so that nothing stale shows behind the loading
     * panel.
     */
    private fun showLoading() {
        loadingLayout.visibility = View.VISIBLE
        swipeRefreshLayout.visibility = View.GONE
        emptyStateLayout.visibility = View.GONE
    }

    /**
     * The empty-state panel is left hidden here because updateUI decides whether to show it.
     */
    private fun hideLoading() {
        loadingLayout.visibility = View.GONE
        swipeRefreshLayout.visibility = View.VISIBLE
    }

    private fun updateUI() {
        hideLoading()

        // An empty list shows the error text if both error fields are set, and the default "No
        // buildings yet" text otherwise. A non-empty list hides the panel and passes the list to
        // the adapter.
        if (buildings.isEmpty()) {
            buildingsRecyclerView.visibility = View.GONE
            emptyStateLayout.visibility = View.VISIBLE

            // Check if this is an error state
            if (errorTitle != null && errorMessage != null) {
                emptyStateTitle.text = errorTitle
                emptyStateMessage.text = errorMessage
            } else {
                // Show default empty state
                emptyStateTitle.text = "No buildings yet"
                val domain = extractDomainFromUrl(ServerConfig.BASE_URL)
                emptyStateMessage.text = "Add buildings from your web dashboard at $domain"
            }
        } else {
            buildingsRecyclerView.visibility = View.VISIBLE
            emptyStateLayout.visibility = View.GONE
            // The argument is the same list the adapter was built with, refilled just before this
            // call.
            buildingsAdapter.updateBuildings(buildings)
        }
    }

    private fun selectBuilding(building: Building) {
        // Navigate to the scans list of the selected building
        val intent = Intent(this, ScansListActivity::class.java).apply {
            // ScansListActivity receives the building's id and name as extras under these keys.
            putExtra("building_id", building.id)
            putExtra("building_name", building.name)
        }
        startActivity(intent)
    }

    private fun signOutUser() {
        // globalSignOut(true) asks Cognito to end the user's sessions on all devices, not only
        // this one.
        Amplify.Auth.signOut(
            AuthSignOutOptions.builder()
                .globalSignOut(true)
                .build()
        ) { result ->
            runOnUiThread {
                // A failed sign-out leaves the session in place, so the user stays on the list
                if (result is AWSCognitoAuthSignOutResult.FailedSignOut) {
                    Toast.makeText(this, "Sign out failed: ${result.exception.message}", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                Toast.makeText(this, "Signed out successfully", Toast.LENGTH_SHORT).show()

                // Navigate back to MainActivity
                val intent = Intent(this, MainActivity::class.java)
                // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to this
                // list after signing out.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
        }
    }
}
