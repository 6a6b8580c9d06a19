package com.zenrotia.arofficenavscanner

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.Image
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableException
import com.zenrotia.arofficenavscanner.rendering.BackgroundRenderer
import com.zenrotia.arofficenavscanner.storage.LocalStorageManager
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class CameraActivity : ComponentActivity(), SensorEventListener, LocationListener, GLSurfaceView.Renderer {

    private lateinit var arSurfaceView: GLSurfaceView
    private var arSession: Session? = null
    private var isARCoreInstalled = true

    // Background renderer for camera texture
    private var backgroundRenderer: BackgroundRenderer? = null

    private lateinit var buildingNameText: TextView
    private lateinit var scanInfoText: TextView
    private lateinit var streamingStatusText: TextView
    private lateinit var saveProgressText: TextView
    private lateinit var positionText: TextView
    private lateinit var orientationText: TextView
    private lateinit var trackingStateText: TextView
    private lateinit var gpsText: TextView
    private lateinit var altimeterText: TextView
    private lateinit var backButton: Button
    private lateinit var stopButton: Button
    private lateinit var countdownOverlay: LinearLayout
    private lateinit var countdownText: TextView

    private var buildingId: String? = null
    private var buildingName: String? = null
    private var scanId: String? = null

    @Volatile
    private var isScanning = false
    @Volatile
    private var frameNumber = 0

    private var trackingGroup = 0 // Increments each time tracking is freshly recovered
    private var lastTrackingState: TrackingState? = null // Track previous state for recovery detection

    // Latest GPS fix
    private var latestGPS: Location? = null

    // Pressure sensor data
    private var latestPressure: Float = 0f
    private var latestAltitude: Float = 0f

    // Scan metadata
    private var scanStartTime = 0L
    private var capturedFx: Float? = null
    private var capturedFy: Float? = null
    private var capturedCx: Float? = null
    private var capturedCy: Float? = null
    private var intrinsicsSaved = false

    // Thread pool for async frame encoding/saving
    private val frameExecutor = Executors.newFixedThreadPool(2)

    // Adaptive frame rate: variable capture interval in milliseconds
    // Targets 30 fps, drops down toward MIN_FPS when depth can't keep up
    // Range: 200ms (5fps) to 33ms (30fps)
    private val targetFrameIntervalMs = 1000L / TARGET_FPS  // 33ms for 30fps
    /**
     * 1000 / 5 = 200 ms. handleDepthFailure caps the interval at this value.
     */
    private val maxFrameIntervalMs = 1000L / MIN_FPS        // 200ms for 5fps
    private var currentFrameIntervalMs = targetFrameIntervalMs // starts at 30fps
    private var consecutiveDepthFailures = 0
    private var depthSuccessCount = 0
    private var lastDepthStatus = "--"
    private var pendingFrames = java.util.concurrent.atomic.AtomicInteger(0)
    /**
     * This is compared against pendingFrames, which counts saves submitted but not yet finished.
     * It counts them across both executor threads, not just those waiting in the queue.
     */
    private val MAX_PENDING_FRAMES = 10 // Skip frames if executor queue is this backed up

    // Track the last depth timestamp to detect when depth silently freezes.
    // A stale timestamp counts as a depth failure, which slows capture.
    private var lastDepthTimestampNs = 0L
    private var consecutiveStaleDepth = 0
    private val MAX_STALE_BEFORE_WARNING = 5 // warn after 5 frames of stale timestamps

    // Throttled UI updates to prevent overwhelming main thread
    private var lastUIUpdateTime = 0L
    private val UI_UPDATE_INTERVAL_MS = 100L // Update position display at most every 100ms (~10 Hz)

    // Countdown
    private var countdownValue = 5
    private var countdownActive = false
    private val countdownHandler = Handler(Looper.getMainLooper())

    // Sensors
    private lateinit var sensorManager: SensorManager
    private var pressureSensor: Sensor? = null

    // Location
    private lateinit var locationManager: LocationManager
    private var lastKnownLocation: Location? = null

    companion object {
        private const val TAG = "CameraActivity"
        private const val REQUEST_CODE_PERMISSIONS = 10
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // ── Adaptive frame rate configuration ─────────────────────────────
        private const val TARGET_FPS = 30           // Desired fps
        private const val MIN_FPS = 5               // Floor — never go below this
        /**
         * Starting from 33 ms, each slowdown step truncates to a Long: 33 → 49 → 73 → 109 → 163 →
         * 244, and the last value is capped at 200. Five consecutive slowdowns are enough to reach
         * the 5 fps floor.
         */
        private const val DEPTH_FAIL_SLOWDOWN_RATE = 1.5f  // Multiply interval by this on depth fail
        /**
         * The failure counter is not reset after a slowdown. Once it reaches 3, every further
         * consecutive failure multiplies the interval again until a fresh depth frame resets the
         * counter.
         */
        private const val DEPTH_FAIL_SLOWDOWN_FRAMES = 3   // Only slow down after N consecutive failures
        /**
         * Starting from 200 ms, each clean depth frame truncates to a Long: 200 → 180 → 162 → 145
         * → 130 → 117 → … → 34 → 30, which is clamped to 33. About 17 clean frames bring the rate
         * back to the top.
         */
        private const val DEPTH_SUCCESS_SPEEDUP_RATE = 0.9f // Multiply interval by this on depth success (gradual recovery)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        // Set light status bar with dark icons
        window.statusBarColor = android.graphics.Color.WHITE
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }

        // Get intent extras
        buildingId = intent.getStringExtra("building_id")
        buildingName = intent.getStringExtra("building_name")
        scanId = intent.getStringExtra("scan_id")

        Log.d(TAG, "Intent extras - buildingId: $buildingId, buildingName: $buildingName, scanId: $scanId")

        initializeViews()
        setupClickListeners()
        initializeSensors()
        initializeLocation()

        // Check permissions before initializing ARCore
        if (allPermissionsGranted()) {
            initializeARCore()
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }
    }

    private fun initializeViews() {
        arSurfaceView = findViewById(R.id.arSurfaceView)
        buildingNameText = findViewById(R.id.buildingNameText)
        scanInfoText = findViewById(R.id.scanInfoText)
        streamingStatusText = findViewById(R.id.streamingStatusText)
        saveProgressText = findViewById(R.id.saveProgressText)
        positionText = findViewById(R.id.positionText)
        orientationText = findViewById(R.id.orientationText)
        trackingStateText = findViewById(R.id.trackingStateText)
        gpsText = findViewById(R.id.gpsText)
        altimeterText = findViewById(R.id.altimeterText)
        backButton = findViewById(R.id.backButton)
        stopButton = findViewById(R.id.stopButton)
        countdownOverlay = findViewById(R.id.countdownOverlay)
        countdownText = findViewById(R.id.countdownText)

        buildingNameText.text = buildingName ?: ""
        scanInfoText.text = if (scanId != null) "Scan: $scanId" else "Scan"

        updateStreamingStatus(false)
        saveProgressText.visibility = View.GONE
        countdownOverlay.visibility = View.GONE
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener {
            if (isScanning) {
                stopScanningAndExit()
            } else {
                finish()
            }
        }

        stopButton.setOnClickListener {
            stopScanningAndExit()
        }
    }

    private fun initializeSensors() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
        Log.d(TAG, "Pressure sensor available: ${pressureSensor != null}")
    }

    private fun initializeLocation() {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        Log.d(TAG, "Location manager initialized")
    }

    private fun initializeARCore() {
        try {
            // Check ARCore availability
            val availability = ArCoreApk.getInstance().checkAvailability(this)
            when (availability) {
                ArCoreApk.Availability.SUPPORTED_INSTALLED -> {
                    Log.d(TAG, "ARCore is installed and supported")
                }
                ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD,
                ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED -> {
                    try {
                        // The first call passes true, which lets ARCore show its install prompt.
                        // INSTALL_REQUESTED means the prompt was shown, so the session is not
                        // created in this call, and isARCoreInstalled = false makes onResume ask
                        // again, without the prompt, once the user comes back from it.
                        val installStatus = ArCoreApk.getInstance().requestInstall(this, isARCoreInstalled)
                        when (installStatus) {
                            ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                                Log.d(TAG, "ARCore installation requested")
                                isARCoreInstalled = false
                                return
                            }
                            ArCoreApk.InstallStatus.INSTALLED -> {
                                isARCoreInstalled = true
                                Log.d(TAG, "ARCore installed successfully")
                            }
                        }
                    } catch (e: UnavailableException) {
                        Log.e(TAG, "ARCore installation failed", e)
                        Toast.makeText(this, "ARCore is required for scanning", Toast.LENGTH_LONG).show()
                        finish()
                        return
                    }
                }
                else -> {
                    Log.e(TAG, "ARCore is not supported on this device")
                    Toast.makeText(this, "ARCore is not supported on this device", Toast.LENGTH_LONG).show()
                    finish()
                    return
                }
            }

            // Create ARCore session
            arSession = Session(this)

            // Configure ARCore session for guided data capture
            val config = Config(arSession).apply {
                // LATEST_CAMERA_IMAGE means update() does not block waiting for a new camera frame
                // and returns the newest image it has.
                updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                planeFindingMode = Config.PlaneFindingMode.DISABLED
                focusMode = Config.FocusMode.AUTO
                lightEstimationMode = Config.LightEstimationMode.DISABLED

                // Enable Depth API in AUTOMATIC mode when supported
                if (arSession?.isDepthModeSupported(Config.DepthMode.AUTOMATIC) == true) {
                    depthMode = Config.DepthMode.AUTOMATIC
                    Log.d(TAG, "ARCore Depth API enabled")
                } else {
                    Log.w(TAG, "ARCore Depth API not supported on this device")
                }
            }
            arSession?.configure(config)

            // Log camera config
            val imageSize = arSession?.cameraConfig?.imageSize
            Log.i(TAG, "CPU Image size: $imageSize")

            val textureSize = arSession?.cameraConfig?.textureSize
            Log.i(TAG, "GPU Texture size: $textureSize")

            // Set up GLSurfaceView
            arSurfaceView.preserveEGLContextOnPause = true
            arSurfaceView.setEGLContextClientVersion(2)
            arSurfaceView.setRenderer(this)
            arSurfaceView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY

            Log.d(TAG, "ARCore session created successfully")

            // Start countdown
            startCountdown()

        } catch (e: UnavailableArcoreNotInstalledException) {
            Log.e(TAG, "ARCore not installed", e)
            Toast.makeText(this, "Please install ARCore", Toast.LENGTH_LONG).show()
            finish()
        } catch (e: UnavailableDeviceNotCompatibleException) {
            Log.e(TAG, "Device not compatible with ARCore", e)
            Toast.makeText(this, "Device not compatible with ARCore", Toast.LENGTH_LONG).show()
            finish()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create ARCore session", e)
            Toast.makeText(this, "Failed to initialize camera", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    // =========================================================================
    // COUNTDOWN
    // =========================================================================

    private fun startCountdown() {
        countdownActive = true
        countdownValue = 5
        countdownOverlay.visibility = View.VISIBLE
        updateCountdownDisplay()

        // Animate in
        countdownOverlay.alpha = 0f
        countdownOverlay.scaleX = 0.5f
        countdownOverlay.scaleY = 0.5f
        countdownOverlay.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(200)
            .start()

        // Register sensors during countdown
        pressureSensor?.let { sensor ->
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
        startLocationUpdates()

        // Countdown timer
        countdownHandler.postDelayed(object : Runnable {
            override fun run() {
                // onDestroy and finishCountdown clear this flag, so a run that is still pending
                // does nothing once the countdown has been cancelled.
                if (!countdownActive) return

                countdownValue--

                if (countdownValue > 0) {
                    updateCountdownDisplay()

                    // Pulse animation
                    countdownText.animate()
                        .scaleX(1.3f)
                        .scaleY(1.3f)
                        .setDuration(100)
                        .withEndAction {
                            countdownText.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(100)
                                .start()
                        }
                        .start()

                    countdownHandler.postDelayed(this, 1000)
                } else {
                    // Countdown finished - start scanning
                    finishCountdown()
                }
            }
        }, 1000)
    }

    private fun updateCountdownDisplay() {
        countdownText.text = countdownValue.toString()
    }

    private fun finishCountdown() {
        countdownActive = false
        countdownOverlay.animate()
            .alpha(0f)
            .scaleX(0.5f)
            .scaleY(0.5f)
            .setDuration(200)
            .withEndAction {
                countdownOverlay.visibility = View.GONE
                startScanning()
            }
            .start()
    }

    // =========================================================================
    // SCANNING
    // =========================================================================

    private fun startScanning() {
        // Without both IDs no storage path can be built. In that case the activity closes after
        // the countdown instead of capturing.
        if (buildingId == null || scanId == null) {
            Toast.makeText(this, "Missing building or scan ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // isScanning is read on the GL thread in onDrawFrame, but set here on the main thread.
        isScanning = true
        frameNumber = 0
        trackingGroup = 0  // Reset tracking group for new scan
        scanStartTime = System.currentTimeMillis()
        lastTrackingState = null

        // Reset adaptive frame rate
        currentFrameIntervalMs = targetFrameIntervalMs
        consecutiveDepthFailures = 0
        depthSuccessCount = 0
        lastDepthStatus = "--"

        // Reset depth freshness tracking
        lastDepthTimestampNs = 0L
        consecutiveStaleDepth = 0

        updateStreamingStatus(true)
        Toast.makeText(this, "Scanning started (adaptive 5-30 fps)", Toast.LENGTH_SHORT).show()
        Log.i(TAG, "Started scanning for building: $buildingId, scan: $scanId")
    }

    private fun stopScanningAndExit() {
        if (!isScanning) {
            finish()
            return
        }

        // isScanning is cleared first so the GL thread stops starting new captures while the
        // metadata is being written.
        isScanning = false

        // Disable buttons and show saving state
        stopButton.isEnabled = false
        backButton.isEnabled = false
        saveProgressText.text = "Finalizing scan..."
        saveProgressText.visibility = View.VISIBLE

        // Create scan metadata
        val currentTime = System.currentTimeMillis()
        val bId = buildingId
        val sId = scanId
        if (bId != null && sId != null) {
            // Get camera dimensions
            val cameraConfig = arSession?.cameraConfig
            // When no session exists, 1920x1080 is written instead of the real image size.
            val (width, height) = if (cameraConfig != null) {
                cameraConfig.imageSize.width to cameraConfig.imageSize.height
            } else {
                1920 to 1080 // Default fallback
            }

            LocalStorageManager.saveScanMetadata(
                context = this,
                buildingId = bId,
                scanId = sId,
                startTimestampMs = scanStartTime,
                endTimestampMs = currentTime,
                width = width,
                height = height,
                fps = TARGET_FPS,  // Target rate for metadata
                frameCount = frameNumber,
                fx = capturedFx,
                fy = capturedFy,
                cx = capturedCx,
                cy = capturedCy
            )
        }

        updateStreamingStatus(false)

        // Stop sensors and location
        sensorManager.unregisterListener(this)
        stopLocationUpdates()

        Toast.makeText(this, "Scan saved: $frameNumber frames", Toast.LENGTH_SHORT).show()
        Log.i(TAG, "Scan completed: $frameNumber frames, duration: ${currentTime - scanStartTime}ms")

        // Exit the camera activity
        finish()
    }

    private fun updateStreamingStatus(scanning: Boolean) {
        streamingStatusText.text = if (scanning) "● SCANNING" else "○ STOPPED"
        streamingStatusText.setTextColor(
            ContextCompat.getColor(
                this,
                if (scanning) android.R.color.holo_red_light else android.R.color.darker_gray
            )
        )
    }

    // =========================================================================
    // GL SURFACE RENDERER
    // =========================================================================

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Set clear color to black
        GLES20.glClearColor(0f, 0f, 0f, 1f)

        // Initialize background renderer
        backgroundRenderer = BackgroundRenderer().also {
            it.createOnGlThread()
        }

        Log.d(TAG, "GL Surface created, camera texture ID: ${backgroundRenderer?.cameraTextureId}")
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)

        // Notify ARCore of display geometry change
        arSession?.setDisplayGeometry(
            android.view.Display.DEFAULT_DISPLAY,
            width,
            height
        )

        Log.d(TAG, "GL Surface changed: ${width}x${height}")
    }

    override fun onDrawFrame(gl: GL10?) {
        // Clear screen
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        // arSession is null until initializeARCore succeeds and again after onDestroy. In those
        // states the screen is only cleared to black.
        val session = arSession ?: return

        // Update ARCore session to use our camera texture
        backgroundRenderer?.let { renderer ->
            session.setCameraTextureName(renderer.cameraTextureId)
        }

        try {
            val frame = session.update()
            val camera = frame.camera

            // Draw the camera image as background
            backgroundRenderer?.draw(frame)

            val currentTime = System.currentTimeMillis()

            // Update UI only at throttled interval (~10 Hz) to prevent overwhelming main thread
            if (currentTime - lastUIUpdateTime >= UI_UPDATE_INTERVAL_MS) {
                lastUIUpdateTime = currentTime

                // Cache pose values on GL thread
                val pose = camera.pose
                val trackingState = camera.trackingState

                // Post lightweight UI update
                runOnUiThread {
                    updatePoseDisplayCached(pose, trackingState)
                }
            }

            // Capture frame data if scanning - uses adaptive interval (30→5 fps)
            if (isScanning) {
                val captureTime = System.currentTimeMillis()
                // Check if enough time has passed since last capture (adaptive frame rate)
                if (captureTime - lastFrameCaptureTime >= currentFrameIntervalMs) {
                    lastFrameCaptureTime = captureTime
                    captureFrame(frame, camera)
                }
            }

        } catch (e: CameraNotAvailableException) {
            Log.e(TAG, "Camera not available during frame update", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error during frame update", e)
        }
    }

    // Adaptive frame rate tracking
    private var lastFrameCaptureTime = 0L

    /**
     * Lightweight pose display using cached values from GL thread
     */
    private fun updatePoseDisplayCached(pose: com.google.ar.core.Pose, trackingState: TrackingState) {
        trackingStateText.text = when (trackingState) {
            TrackingState.TRACKING -> "TRACKING"
            TrackingState.PAUSED -> "PAUSED"
            TrackingState.STOPPED -> "STOPPED"
        }
        trackingStateText.setTextColor(
            ContextCompat.getColor(
                this,
                when (trackingState) {
                    TrackingState.TRACKING -> android.R.color.holo_green_light
                    TrackingState.PAUSED -> android.R.color.holo_orange_light
                    TrackingState.STOPPED -> android.R.color.holo_red_light
                }
            )
        )

        if (trackingState == TrackingState.TRACKING) {
            positionText.text = String.format(
                "X: %.2f, Y: %.2f, Z: %.2f",
                pose.tx(), pose.ty(), pose.tz()
            )
            orientationText.text = String.format(
                "qw: %.2f, qx: %.2f, qy: %.2f, qz: %.2f",
                pose.qw(), pose.qx(), pose.qy(), pose.qz()
            )
        }
    }

    private fun captureFrame(frame: Frame, camera: Camera) {
        val currentTrackingState = camera.trackingState

        // Detect tracking state transitions for new rescan round groups
        lastTrackingState?.let { lastState ->
            if (lastState != TrackingState.TRACKING && currentTrackingState == TrackingState.TRACKING) {
                // Tracking just recovered from non-tracking state - increment group
                trackingGroup++
                Log.w(TAG, "Tracking recovered - new tracking group: $trackingGroup")
            }
        }
        lastTrackingState = currentTrackingState

        val pose = camera.pose
        val timestamp = System.currentTimeMillis()

        // Capture camera intrinsics once at the start of scanning
        if (!intrinsicsSaved) {
            try {
                val intrinsics = camera.imageIntrinsics
                val focalLength = intrinsics.focalLength
                val principalPoint = intrinsics.principalPoint
                val imageDimensions = intrinsics.imageDimensions

                capturedFx = focalLength[0]
                capturedFy = focalLength[1]
                capturedCx = principalPoint[0]
                capturedCy = principalPoint[1]
                intrinsicsSaved = true

                Log.i(TAG, "Captured camera intrinsics: fx=${focalLength[0]}, fy=${focalLength[1]}, " +
                        "cx=${principalPoint[0]}, cy=${principalPoint[1]}, " +
                        "${imageDimensions[0]}x${imageDimensions[1]}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to capture camera intrinsics", e)
            }
        }

        // Save pose data
        val bId = buildingId
        val sId = scanId
        if (bId != null && sId != null) {
            LocalStorageManager.appendPoseData(
                context = this,
                buildingId = bId,
                scanId = sId,
                timestamp = timestamp,
                frameNumber = frameNumber,
                x = pose.tx(),
                y = pose.ty(),
                z = pose.tz(),
                qw = pose.qw(),
                qx = pose.qx(),
                qy = pose.qy(),
                qz = pose.qz(),
                trackingState = currentTrackingState.name,
                trackingGroup = trackingGroup
            )

            // Save GPS data whenever we have a fix
            latestGPS?.let { gps ->
                LocalStorageManager.appendGPSData(
                    context = this,
                    buildingId = bId,
                    scanId = sId,
                    timestamp = timestamp,
                    frameNumber = frameNumber,
                    latitude = gps.latitude,
                    longitude = gps.longitude,
                    altitude = if (gps.hasAltitude()) gps.altitude else 0.0,
                    accuracy = gps.accuracy,
                    speed = if (gps.hasSpeed()) gps.speed else 0f,
                    bearing = if (gps.hasBearing()) gps.bearing else 0f,
                    provider = gps.provider ?: ""
                )
            }

            // Save pressure data
            if (latestPressure > 0) {
                LocalStorageManager.appendPressureData(
                    context = this,
                    buildingId = bId,
                    scanId = sId,
                    timestamp = timestamp,
                    frameNumber = frameNumber,
                    pressure = latestPressure,
                    altitude = latestAltitude,
                    accuracy = 0
                )
            }

            // Check if executor is too backed up - skip frame to prevent memory exhaustion
            if (pendingFrames.get() >= MAX_PENDING_FRAMES) {
                Log.w(TAG, "Skipping frame $frameNumber - executor queue full (${pendingFrames.get()} pending)")
                frameNumber++
                runOnUiThread {
                    saveProgressText.text = "Frame $frameNumber | Group $trackingGroup (skip)"
                    saveProgressText.visibility = View.VISIBLE
                }
                return
            }

            // Capture frames from camera and depth image
            val currentFrameNum = frameNumber

            // Acquire camera image (must be done on this thread, before async)
            val cameraImage = try {
                frame.acquireCameraImage()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to acquire camera image for frame $currentFrameNum", e)
                null
            }

            // Acquire AND fully copy depth data on this thread before async work.
            // We copy to a ByteArray so the Image can be closed immediately,
            // preventing "Image is already closed" crashes if the session pauses/closes
            // while the async thread is still running.
            data class DepthData(val w: Int, val h: Int, val rawBytes: ByteArray)

            val depthData: DepthData? = try {
                val depthImage = frame.acquireDepthImage16Bits()
                if (depthImage == null) {
                    handleDepthFailure(currentFrameNum, "null")
                    null
                } else depthImage.use {
                    // ── Detect frozen depth ──
                    // ARCore can return stale frames without throwing
                    // NotYetAvailableException; the timestamp stops advancing.
                    val currentTimestamp = depthImage.timestamp
                    // The check against 0 means the first depth image after startScanning resets
                    // the timestamp can never count as stale, even if ARCore repeats its
                    // timestamp.
                    if (currentTimestamp == lastDepthTimestampNs && lastDepthTimestampNs != 0L) {
                        consecutiveStaleDepth++
                        // Log periodically so we can see the problem in logs
                        if (consecutiveStaleDepth == MAX_STALE_BEFORE_WARNING) {
                            Log.w(TAG, "Frame $currentFrameNum: Depth FROZEN - same timestamp for $consecutiveStaleDepth frames (ts=$currentTimestamp)")
                        } else if (consecutiveStaleDepth > MAX_STALE_BEFORE_WARNING && consecutiveStaleDepth % 30 == 0) {
                            Log.w(TAG, "Frame $currentFrameNum: Depth still frozen ($consecutiveStaleDepth frames)")
                        }
                        // Skip this frame — don't use stale depth, but still
                        // count it as a depth failure for adaptive slowdown
                        handleDepthFailure(currentFrameNum, "STALE")
                        null
                    } else {
                        // Fresh depth — copy it all out
                        val planeBuffer = depthImage.planes[0].buffer
                        // remaining() is the full plane size in bytes. For 16-bit depth that is at
                        // least w*h*2, and row padding can make it larger, so the saved width and
                        // height go along with the bytes.
                        val rawBytes = ByteArray(planeBuffer.remaining())
                        planeBuffer.get(rawBytes)

                        // Recovered from stale state — log it
                        if (consecutiveStaleDepth >= MAX_STALE_BEFORE_WARNING) {
                            Log.i(TAG, "Frame $currentFrameNum: Depth RECOVERED after $consecutiveStaleDepth stale frames")
                        }

                        lastDepthTimestampNs = currentTimestamp
                        consecutiveStaleDepth = 0
                        consecutiveDepthFailures = 0
                        depthSuccessCount++

                        // Gradual speedup when we have a clean depth capture
                        if (currentFrameIntervalMs > targetFrameIntervalMs) {
                            val speedup = (currentFrameIntervalMs * DEPTH_SUCCESS_SPEEDUP_RATE).toLong()
                            currentFrameIntervalMs = maxOf(targetFrameIntervalMs, speedup)
                        }
                        lastDepthStatus = "OK"
                        DepthData(depthImage.width, depthImage.height, rawBytes)
                    }
                }
            } catch (e: NotYetAvailableException) {
                // Depth map not ready yet
                handleDepthFailure(currentFrameNum, "NotYetAvailable")
                null
            } catch (e: Exception) {
                // Actual error - log it with more detail
                Log.e(TAG, "Frame $currentFrameNum: Depth error: ${e.javaClass.simpleName}: ${e.message}")
                handleDepthFailure(currentFrameNum, "error")
                null
            }

            // When there is no camera image, the pose, GPS and pressure rows have already been
            // written under this number, so it is used up as for a skipped frame. Any depth copy
            // made for this tick is discarded.
            if (cameraImage == null) {
                frameNumber++
                return  // Nothing to save if camera image failed
            }

            // Increment pending counter before submitting to executor
            pendingFrames.incrementAndGet()

            // Submit to executor for async encoding + saving (non-blocking)
            frameExecutor.execute {
                try {
                    cameraImage.use { img ->
                        val bitmap = imageToBitmap(img)
                        LocalStorageManager.saveFrame(
                            context = this,
                            buildingId = bId,
                            scanId = sId,
                            frameNumber = currentFrameNum,
                            bitmap = bitmap
                        )
                        // The Bitmap is recycled right after saveFrame returns, so saveFrame must
                        // have finished using it by then.
                        bitmap.recycle()
                    }

                    // Save depth (already copied to a byte array, no need to keep the image open)
                    if (depthData != null) {
                        LocalStorageManager.saveDepthFrameFromBytes(
                            context = this,
                            buildingId = bId,
                            scanId = sId,
                            frameNumber = currentFrameNum,
                            width = depthData.w,
                            height = depthData.h,
                            depthBytes = depthData.rawBytes
                        )
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to save frame $currentFrameNum", e)
                } finally {
                    // Decrement pending counter
                    pendingFrames.decrementAndGet()
                }
            }
        }

        frameNumber++

        // Current effective fps based on interval
        val effectiveFps = 1000.0 / currentFrameIntervalMs

        // Update progress display on UI thread with all status info
        runOnUiThread {
            saveProgressText.text = "Frame %d | Depth: %s | %.0f fps".format(frameNumber, lastDepthStatus, effectiveFps)
            saveProgressText.visibility = View.VISIBLE
        }
    }

    /**
     * Update adaptive frame rate when depth can't keep up.
     * Slows capture frequency to improve depth map integrity.
     * Uses gradual speedup (in captureFrame on depth success) to recover.
     */
    private fun handleDepthFailure(frameNum: Int, reason: String) {
        // Every failure kind (null, STALE, NotYetAvailable, error) shares this one counter. Only a
        // fresh, non-stale depth image in captureFrame resets it to zero.
        consecutiveDepthFailures++
        lastDepthStatus = reason

        // Failures 1 and 2 in a row leave the rate unchanged. Failure 3 and each one after it
        // multiply the interval by 1.5, and the result is capped at maxFrameIntervalMs.
        if (consecutiveDepthFailures >= DEPTH_FAIL_SLOWDOWN_FRAMES) {
            val oldInterval = currentFrameIntervalMs
            currentFrameIntervalMs = minOf(
                maxFrameIntervalMs,
                (currentFrameIntervalMs * DEPTH_FAIL_SLOWDOWN_RATE).toLong()
            )

            // Only log when we actually change the interval
            if (currentFrameIntervalMs != oldInterval) {
                Log.i(TAG, "Frame $frameNum: Depth can't keep up ($reason x$consecutiveDepthFailures), slowing to ${"%.1f".format(1000.0 / currentFrameIntervalMs)} fps")
            }
        }
    }

    /**
     * YUV to Bitmap conversion via NV21 and JPEG.
     */
    private fun imageToBitmap(image: Image): Bitmap {
        val yPlane = image.planes[0].buffer
        val uPlane = image.planes[1].buffer
        val vPlane = image.planes[2].buffer

        val ySize = yPlane.remaining()
        val uSize = uPlane.remaining()
        val vSize = vPlane.remaining()

        // NV21 format: Y plane followed by interleaved VU
        val nv21 = ByteArray(ySize + uSize + vSize)

        // Copy Y plane (luminance)
        yPlane.get(nv21, 0, ySize)

        // V before U for NV21
        vPlane.get(nv21, ySize, vSize)
        uPlane.get(nv21, ySize + vSize, uSize)

        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)

        // Compress with quality 90
        val outputStream = ByteArrayOutputStream()
        // The full frame is compressed to JPEG at quality 90 and then decoded again to get a
        // Bitmap. The Bitmap is therefore a lossy copy of the camera image.
        yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 90, outputStream)

        val jpegBytes = outputStream.toByteArray()
        return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
    }

    // =========================================================================
    // SENSOR LISTENERS
    // =========================================================================

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_PRESSURE) {
            // getAltitude gives meters relative to standard sea-level pressure (1013.25 hPa). It
            // is not corrected for local weather.
            latestPressure = event.values[0]
            // Calculate altitude from pressure (using standard sea level pressure)
            latestAltitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, latestPressure)

            runOnUiThread {
                altimeterText.text = String.format(
                    "%.1f hPa, %.1fm",
                    latestPressure,
                    latestAltitude
                )
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Not needed
    }

    // =========================================================================
    // LOCATION LISTENERS
    // =========================================================================

    private fun startLocationUpdates() {
        // Updates are requested only with fine location granted. Without it, latestGPS stays null
        // and no GPS rows are written.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Request updates from GPS
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000L, // minTime in ms
                    1f,    // minDistance in meters
                    this
                )
                // Also request from network provider
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1000L,
                    1f,
                    this
                )
                Log.d(TAG, "Location updates started")
            } catch (e: SecurityException) {
                Log.e(TAG, "Security exception when requesting location updates", e)
            }
        }
    }

    private fun stopLocationUpdates() {
        try {
            locationManager.removeUpdates(this)
            Log.d(TAG, "Location updates stopped")
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception when stopping location updates", e)
        }
    }

    override fun onLocationChanged(location: Location) {
        lastKnownLocation = location
        latestGPS = location

        runOnUiThread {
            gpsText.text = String.format(
                "%.6f, %.6f (±%.1fm)",
                location.latitude,
                location.longitude,
                location.accuracy
            )
        }
    }

    override fun onProviderEnabled(provider: String) {
        Log.d(TAG, "Location provider enabled: $provider")
    }

    override fun onProviderDisabled(provider: String) {
        Log.d(TAG, "Location provider disabled: $provider")
        runOnUiThread {
            gpsText.text = "GPS disabled"
        }
    }

    // =========================================================================
    // PERMISSIONS
    // =========================================================================

    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                initializeARCore()
            } else {
                Toast.makeText(this, "Permissions not granted", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    // =========================================================================
    // LIFECYCLE
    // =========================================================================

    override fun onResume() {
        super.onResume()
        // Back from ARCore's install prompt: set up the session now that it may be installed
        if (!isARCoreInstalled) {
            initializeARCore()
        }
        // The surface view has no renderer until the ARCore session has been set up
        if (isARCoreInstalled && arSession != null) {
            try {
                arSession?.resume()
                arSurfaceView.onResume()
            } catch (e: CameraNotAvailableException) {
                Log.e(TAG, "Camera not available on resume", e)
                Toast.makeText(this, "Camera not available", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (isARCoreInstalled && arSession != null) {
            // The GL thread is paused before the session, so onDrawFrame cannot call
            // session.update() on a session that is already paused.
            arSurfaceView.onPause()
            arSession?.pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mark scan as stopped if force-closed
        if (isScanning) {
            isScanning = false
        }
        // Clean up countdown
        countdownHandler.removeCallbacksAndMessages(null)
        countdownActive = false
        // Shutdown frame executor
        frameExecutor.shutdown()
        arSession?.close()
        arSession = null
        // Unregister sensors and location
        sensorManager.unregisterListener(this)
        stopLocationUpdates()
        Log.d(TAG, "CameraActivity destroyed")
    }
}
