package nl.obvinex.driverappgps.example

import android.app.Service
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.getcapacitor.MessageHandler
import java.net.InetAddress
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
import org.robolectric.android.controller.ServiceController

/**
 * Plays the host around the app under Robolectric: Android starts MainActivity, and the web page
 * calls the plug-ins through the bridge's JavaScript interface and reads what the bridge sends back.
 */
class AppHost(private val print: (String) -> Unit = ::println) : AutoCloseable {
    lateinit var activity: MainActivity
        private set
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
        if (InetAddress.getByName(URI(BuildConfig.GPS_API_BASE_URL).host).isLoopbackAddress) {
            server = GpsServerStub(BuildConfig.GPS_API_BASE_URL, print)
        }
        val locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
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
        collect()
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
        while (shadowOf(activity).lastRequestedPermission.let { it == null || it === answeredRequest } &&
            System.currentTimeMillis() < deadline
        ) {
            step()
        }
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== answeredRequest) {
            answeredRequest = request
            val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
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
                    "$name -> ${message.optJSONObject("data") ?: JSONObject()}"
                } else {
                    val error = message.optJSONObject("error") ?: JSONObject()
                    "$name !! ${error.optString("code", "")}: ${error.optString("message")}"
                },
            )
        }
    }

    private companion object {
        const val FROM_NATIVE = "window.Capacitor.fromNative("
    }
}
