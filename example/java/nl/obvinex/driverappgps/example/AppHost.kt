package nl.obvinex.driverappgps.example

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.activity.ComponentActivity
import com.getcapacitor.MessageHandler
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.time.Duration
import nl.obvinex.driverappgps.BuildConfig
import nl.obvinex.driverappgps.MainActivity
import nl.obvinex.driverappgps.stubs.AndroidKeyStoreStub
import nl.obvinex.driverappgps.stubs.GpsServerStub
import nl.obvinex.driverappgps.stubs.WebViewProviderStub
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the host around the app under Robolectric: Android starts MainActivity, and the web page
 * calls the plug-ins through the bridge's JavaScript interface and reads what the bridge sends back.
 */
class AppHost(private val print: (String) -> Unit = ::println) : AutoCloseable {
    lateinit var activity: MainActivity
        private set
    private val screens = mutableListOf<Screen>()

    /** The activity on top: the one the user sees and taps. */
    val top: Activity get() = screens.last().controller.get()
    private lateinit var page: MessageHandler
    private var lastCallbackId = 0
    private val callNames = mutableMapOf<String, String>()
    private var answeredRequest: Any? = null
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var lastStartId = 0

    /** The GPS server stand-in, when BuildConfig points the app at this machine. */
    var server: GpsServerStub? = null
        private set

    /** Answers by callback id; a listener's callback collects every event. */
    val answers = mutableMapOf<String, MutableList<JSONObject>>()

    fun start(): AppHost {
        AndroidKeyStoreStub.install()
        WebViewProviderStub.install()
        PageWebView.SCRIPTS.clear()
        // Only a loopback address is served here; a named host is never looked up.
        if (URI(BuildConfig.GPS_API_BASE_URL).host.let { it == "localhost" || it.startsWith("127.") || it == "[::1]" }) {
            server = GpsServerStub(BuildConfig.GPS_API_BASE_URL, print)
        }
        val locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        screens += Screen(main, null, null)
        activity = main.get()
        page = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        return this
    }

    /** Posts a plug-in call as Capacitor's web runtime does, e.g. "NativeGps.getStatus"; returns its callback id. */
    fun post(target: String, options: JSONObject = JSONObject()): String {
        val (pluginId, methodName) = target.split('.', limit = 2)
        val callbackId = (++lastCallbackId).toString()
        callNames[callbackId] = if (methodName == "addListener") "$pluginId.${options.optString("eventName")} event" else target
        page.postMessage(
            JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .toString(),
        )
        return callbackId
    }

    /** Posts a call and runs the main looper until its first answer arrives; returns that answer. */
    fun call(target: String, options: JSONObject = JSONObject(), timeoutMs: Long = 10_000L): JSONObject {
        val callbackId = post(target, options)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (answers[callbackId].isNullOrEmpty()) {
            check(System.currentTimeMillis() < deadline) { "No answer to $target within $timeoutMs ms" }
            step()
        }
        return answers.getValue(callbackId).first()
    }

    /** Lets real time pass while the main looper runs, printing what reaches the page. */
    fun pass(ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) step()
    }

    /** One slice of time: the main looper's clock moves on with the real one and runs what is due. */
    fun step(sliceMs: Long = 10L) {
        Thread.sleep(sliceMs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sliceMs))
        runServices()
        runActivities()
        collect()
    }

    /** The user taps the view with that id name on the activity on top. */
    fun tap(idName: String) {
        val id = top.resources.getIdentifier(idName, "id", top.packageName)
        checkNotNull(top.findViewById<View>(id)) { "No view $idName on ${top.javaClass.simpleName}" }.performClick()
        pass(300)
    }

    /** The user presses back. */
    fun back() {
        (top as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        pass(300)
    }

    /** The user picks that file in the open document picker. */
    fun pick(path: String) {
        val request = checkNotNull(shadowOf(top).nextStartedActivityForResult) { "No document picker is open" }
        check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT) { "Not a document picker: ${request.intent}" }
        shadowOf(top).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(path).absoluteFile)))
        pass(500)
    }

    /** Writes the activity on top, as drawn, to a PNG file. */
    fun screenshot(path: String) {
        val view = top.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        print("screenshot of ${top.javaClass.simpleName} -> $path")
    }

    /**
     * Android's part for activities: one that the app starts for a result is launched on top, and
     * when it finishes its result goes back to the activity that asked. A document picker waits for
     * the user's pick.
     */
    private fun runActivities() {
        for (screen in screens.toList()) {
            val shadow = shadowOf(screen.controller.get())
            val request = shadow.peekNextStartedActivityForResult() ?: continue
            val component = request.intent.component ?: continue
            shadow.nextStartedActivityForResult
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Activity>
            screens += Screen(Robolectric.buildActivity(type, request.intent).setup(), screen.controller.get(), request.intent)
        }
        for (screen in screens.drop(1).filter { it.controller.get().isFinishing }) {
            val finished = shadowOf(screen.controller.get())
            shadowOf(screen.parent!!).receiveResult(screen.request!!, finished.resultCode, finished.resultIntent)
            screen.controller.pause().stop().destroy()
            screens.remove(screen)
        }
    }

    /** The device's GPS reports a fix, measured ageMs ago. */
    fun fix(latitude: Double, longitude: Double, accuracy: Float, speed: Float?, ageMs: Long = 0L, mock: Boolean = false) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            speed?.let { this.speed = it }
            time = System.currentTimeMillis() - ageMs
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L
            isMock = mock
        }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
        pass(300)
    }

    /** Android's part for services: it creates, starts and destroys them as the app asks. */
    private fun runServices() {
        val application = shadowOf(activity.application)
        while (true) {
            val intent = application.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, ++lastStartId)
        }
        while (true) {
            val intent = application.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { controller ->
            services.remove(controller.get().javaClass.name)
            controller.destroy()
        }
    }

    /** The running service of that type, if Android has it. */
    fun <T : Service> service(type: Class<T>): T? = type.cast(services[type.name]?.get())

    /** The process ends: Android destroys the running services, and the server stand-in stops. */
    override fun close() {
        services.values.forEach { it.destroy() }
        services.clear()
        pass(100)
        server?.close()
    }

    /**
     * The user grants or refuses permissions: in the open permission dialog, whose answer reaches
     * the activity, or else in the system settings.
     */
    fun answerPermissions(permissions: List<String>, granted: Boolean) {
        val application = shadowOf(activity.application)
        if (granted) application.grantPermissions(*permissions.toTypedArray()) else application.denyPermissions(*permissions.toTypedArray())
        // A dialog that the app is about to open still gets the answer.
        val deadline = System.currentTimeMillis() + 1_000L
        while (shadowOf(top).lastRequestedPermission.let { it == null || it === answeredRequest } &&
            System.currentTimeMillis() < deadline
        ) {
            step()
        }
        val request = shadowOf(top).lastRequestedPermission
        if (request != null && request !== answeredRequest) {
            answeredRequest = request
            val results = request.requestedPermissions.map { top.checkSelfPermission(it) }.toIntArray()
            // As the platform does before it delivers the answer, so the app may ask again.
            ReflectionHelpers.setField(top, "mHasCurrentPermissionsRequest", false)
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
        pass(300)
    }

    private fun collect() {
        while (true) {
            val script = PageWebView.SCRIPTS.poll() ?: return
            if (!script.startsWith(FROM_NATIVE)) continue
            val message = JSONObject(script.removePrefix(FROM_NATIVE).removeSuffix(")"))
            val callbackId = message.optString("callbackId")
            answers.getOrPut(callbackId) { mutableListOf() }.add(message)
            val name = callNames[callbackId] ?: "${message.optString("pluginId")}.${message.optString("methodName")}"
            print(
                if (message.optBoolean("success")) {
                    // A photo's base64 is shortened in print; the page gets it whole.
                    val data = (message.optJSONObject("data") ?: JSONObject()).toString()
                        .replace(Regex("\"base64\":\"([^\"]{16})[^\"]*\"")) { "\"base64\":\"${it.groupValues[1]}…\"" }
                    "$name -> $data"
                } else {
                    val error = message.optJSONObject("error") ?: JSONObject()
                    "$name !! " + listOf(error.optString("code"), error.optString("message")).filter { it.isNotEmpty() }.joinToString(": ")
                },
            )
        }
    }

    private class Screen(val controller: ActivityController<out Activity>, val parent: Activity?, val request: Intent?)

    private companion object {
        const val FROM_NATIVE = "window.Capacitor.fromNative("
    }
}
