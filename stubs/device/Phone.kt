// Stand-in for the phone and its user, on Robolectric: starts the app from its launcher, follows
// its navigation as the phone would, and plays the user's taps and the hardware that Robolectric
// lacks (permission dialog, GPS, barometer, the GL thread). It creates no class of the app.
package device

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.core.Amplify
import com.zenrotia.arofficenavscanner.upload.UploadQueueManager
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

class Phone {
    val app = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val pressureSensor: Sensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
    private val glThread = Executors.newSingleThreadExecutor { Thread(it, "GLThread").apply { isDaemon = true } }
    private val surfaces = mutableSetOf<Activity>()
    private var toastsSeen = 0
    private var screens = 0

    /** The activity on top, as the user sees it. */
    val activity: Activity get() = stack.lastOrNull()?.get() ?: fail("the app is closed")

    /** Gives the phone its barometer and GPS, then opens the app from its launcher (or a screen). */
    fun start(intent: Intent? = null): Phone {
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(pressureSensor)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        if (intent == null) launch() else { open(intent); settle() }
        return this
    }

    /** Opens the app from its launcher. */
    fun launch() {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName) ?: fail("no launcher activity"))
        settle()
    }

    /** Runs one line of a script; see the README for the actions. */
    fun perform(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        when (words[0]) {
            "type" -> type(words[1], line.trim().split(Regex("\\s+"), limit = 3).getOrElse(2) { "" })
            "tap" -> tap(words[1])
            "tap-row" -> tapRow(words[1], words[2].toInt(), words[3])
            "dialog" -> dialog(words[1] == "positive")
            "back" -> back()
            "launch" -> launch()
            "pull" -> pull(words[1])
            "wait" -> waitSeconds(words[1].toDouble())
            "screen" -> screen()
            "allow" -> allow()
            "deny" -> allow(false)
            "gps" -> gps(words[1].toDouble(), words[2].toDouble(), words.getOrElse(3) { "5" }.toFloat())
            "pressure" -> pressure(words[1].toFloat())
            "frames" -> frames(words[1].toInt())
            "queue" -> queue(words[1])
            else -> fail("unknown action: $line")
        }
    }

    fun <T : View> view(name: String): T {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        val view = (dialogShowing()?.findViewById<View>(id) ?: activity.findViewById<View>(id))
            ?: fail("no view $name on ${activity.javaClass.simpleName}")
        if (!view.isShown) fail("view $name is hidden")
        @Suppress("UNCHECKED_CAST")
        return view as T
    }

    fun text(name: String): String = view<TextView>(name).text.toString()

    fun type(name: String, text: String) {
        view<EditText>(name).setText(text)
        settle()
    }

    fun tap(name: String) {
        val view = view<View>(name)
        if (!view.isEnabled) fail("view $name is disabled")
        view.performClick()
        settle()
    }

    fun tapRow(list: String, position: Int, name: String) {
        val recycler = view<RecyclerView>(list)
        layout()
        val row = recycler.findViewHolderForAdapterPosition(position)?.itemView
            ?: fail("$list has no row $position")
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        (row.findViewById<View>(id) ?: fail("row $position has no $name")).performClick()
        settle()
    }

    fun dialog(positive: Boolean) {
        val dialog = dialogShowing() as? AlertDialog ?: fail("no dialog on show")
        dialog.getButton(if (positive) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE)
            ?.takeIf { it.isShown }?.performClick() ?: fail("the dialog has no such button")
        settle()
    }

    fun back() {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        settle()
    }

    /** A finger drags down over that view (a SwipeRefreshLayout), well past its trigger distance. */
    fun pull(name: String) {
        val view = view<ViewGroup>(name)
        layout()
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, at[1] + y, 0)
            .also { activity.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 10f)
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, 10f + step * 60)
        touch(MotionEvent.ACTION_UP, 610f)
        settle()
        // A drawn frame ends the spinner's animation, which calls the refresh listener; Robolectric
        // clears the animation without it, so the phone calls View.onAnimationEnd on the spinner.
        val spinner = (0 until view.childCount).map { view.getChildAt(it) }
            .firstOrNull { it.javaClass.simpleName == "CircleImageView" } ?: fail("$name has no spinner")
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        settle()
    }

    /** Lets time pass on the main looper's clock while background work goes on. */
    fun waitSeconds(seconds: Double) {
        val end = SystemClock.uptimeMillis() + (seconds * 1000).toLong()
        while (SystemClock.uptimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(20L, end - SystemClock.uptimeMillis())))
            follow()
        }
        settle()
    }

    /** Waits until the condition holds (a view it reads may not show yet), up to the given seconds. */
    fun waitFor(seconds: Double = 20.0, condition: () -> Boolean): Boolean {
        val end = SystemClock.uptimeMillis() + (seconds * 1000).toLong()
        while (!runCatching(condition).getOrDefault(false)) {
            if (SystemClock.uptimeMillis() >= end) return false
            waitSeconds(0.1)
        }
        return true
    }

    /** The permission dialog: grants or refuses what the activity asked for, then closes. */
    fun allow(granted: Boolean = true) {
        val request = shadowOf(activity).lastRequestedPermission ?: fail("no permission was asked for")
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        stack.last().resume()
        settle()
    }

    fun gps(latitude: Double, longitude: Double, accuracy: Float = 5f) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            // Every fix reports an altitude of 40 m, whatever height a real receiver would give.
            altitude = 40.0
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        settle()
    }

    fun pressure(hPa: Float) {
        val event = SensorEventBuilder.newBuilder().setSensor(pressureSensor).setValues(floatArrayOf(hPa))
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
        shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(event)
        settle()
    }

    /** Plays the GL thread: surface created and sized once, then n frames at 30 fps. */
    fun frames(count: Int) {
        val renderer = activity as? GLSurfaceView.Renderer ?: fail("${activity.javaClass.simpleName} draws no GL surface")
        val root = activity.window.decorView
        if (surfaces.add(activity)) {
            glThread.submit {
                renderer.onSurfaceCreated(null, null)
                // The renderer gets null for GL10 and EGLConfig, where GLSurfaceView passes real
                // ones, and a size of at least 1080 by 1920.
                renderer.onSurfaceChanged(null, root.width.coerceAtLeast(1080), root.height.coerceAtLeast(1920))
            }.get()
        }
        repeat(count) {
            // Frames are drawn only when a script asks, one at a time, not continuously as
            // GLSurfaceView's render thread does by default.
            glThread.submit { renderer.onDrawFrame(null) }.get()
            waitSeconds(1.0 / 30)
        }
    }

    /**
     * Example caller of UploadQueueManager, which no screen calls: queues a scan of the building on
     * show with the signed-in user's access token, prints each state, and waits for the end.
     */
    fun queue(scanId: String): List<String> {
        val buildingId = activity.intent.getStringExtra("building_id") ?: fail("no building on show")
        val reports = mutableListOf<String>()
        UploadQueueManager.getInstance(app).queueUpload(buildingId, scanId, accessToken()) { percent, state ->
            reports.add("$state $percent%")
            println("  queue $scanId: $state $percent%")
        }
        waitFor(120.0) { reports.last().let { it.startsWith("COMPLETED") || it.startsWith("FAILED") } }
        return reports
    }

    fun accessToken(): String {
        var token: String? = null
        var done = false
        Amplify.Auth.fetchAuthSession({
            token = (it as? AWSCognitoAuthSession)?.userPoolTokensResult?.value?.accessToken
            done = true
        }, { done = true })
        waitFor { done }
        return token ?: fail("no one is signed in")
    }

    /** Prints what the screen shows and saves its picture under target/screens. */
    fun screen(): String {
        layout()
        val out = StringBuilder("== ${activity.javaClass.simpleName}\n")
        texts(activity.window.decorView, out)
        if (ShadowToast.shownToastCount() > toastsSeen) out.append("  toast: ${ShadowToast.getTextOfLatestToast()}\n")
        toastsSeen = ShadowToast.shownToastCount()
        dialogShowing()?.let { out.append("  dialog:\n"); texts(it.window!!.decorView, out, "    ") }
        val picture = File("target/screens/%02d-%s.png".format(++screens, activity.javaClass.simpleName))
        picture.parentFile.mkdirs()
        picture.outputStream().use { draw().compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.append("  picture: ${picture.path}\n")
        print(out)
        return out.toString()
    }

    fun dialogShowing(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun texts(view: View, out: StringBuilder, indent: String = "  ") {
        if (!view.isShown) return
        if (view is TextView && (view.text.isNotEmpty() || view is EditText)) {
            val name = if (view.id > 0) runCatching { app.resources.getResourceEntryName(view.id) }.getOrNull() else null
            val shown = if (view is EditText && view.text.isEmpty()) "(${view.hint ?: ""})" else view.text
            out.append(indent).append(if (name != null) "$name: " else "").append(shown).append('\n')
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out, indent)
    }

    /** Measures and lays out the screen at the phone's size, as a drawn frame would. */
    fun layout() {
        val root = activity.window.decorView
        // Every layout uses 1080 by 1920 pixels, whatever size Robolectric's display reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    private fun draw(): Bitmap {
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        activity.window.decorView.draw(canvas)
        dialogShowing()?.window?.decorView?.let { dialog ->
            dialog.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            dialog.layout(0, 0, dialog.measuredWidth, dialog.measuredHeight)
            canvas.translate(60f, ((1920 - dialog.measuredHeight) / 2).toFloat())
            dialog.draw(canvas)
        }
        return bitmap
    }

    /** Runs what is due on the main looper and follows the app's navigation. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        follow()
    }

    private fun follow() {
        while (true) {
            val started = shadowOf(app).nextStartedActivity
            if (started != null) {
                open(started)
                continue
            }
            val finished = stack.filter { it.get().isFinishing }
            if (finished.isEmpty()) return
            val top = stack.last()
            finished.forEach { it.pause().stop().destroy(); stack.remove(it) }
            stack.lastOrNull()?.takeIf { it !== top }?.restart()?.resume()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun open(intent: Intent) {
        // Only the app's own screens open here. The permission dialog covers the screen until the
        // user answers it (`allow` or `deny`).
        val component = intent.component ?: return run { stack.lastOrNull()?.pause() }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.forEach { it.pause().stop().destroy() }
            stack.clear()
        }
        stack.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
        val type = Class.forName(component.className).asSubclass(Activity::class.java)
        // A screen that finishes in onCreate never comes to the front.
        val created = Robolectric.buildActivity(type, intent).create()
        stack.add(if (created.get().isFinishing) created else created.start().postCreate(null).resume().visible())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fail(message: String): Nothing = throw AssertionError(message)
}
