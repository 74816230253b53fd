package nl.obvinex.driverappgps.example

import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs MainActivity under Robolectric and plays a script of the page's calls and the
 * user's and the OS's actions, one JSON object a line.
 */
fun main(args: Array<String>) {
    require(args.size == 1) { "usage: StartApp <script file>" }
    System.setProperty(SCRIPT_PROPERTY, File(args[0]).absolutePath)
    val result = JUnitCore().run(ScriptRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val SCRIPT_PROPERTY = "start.script"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScriptRun {
    @Test
    fun run() {
        AppHost().start().use { host ->
            println("started ${host.activity.javaClass.name}")
            File(System.getProperty(SCRIPT_PROPERTY)).readLines()
                .map(String::trim)
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .forEach { line -> play(host, JSONObject(line)) }
            host.pass(500)
        }
    }

    private fun play(host: AppHost, step: JSONObject) {
        when {
            step.has("call") -> host.post(step.getString("call"), withPaths(host, step.optJSONObject("options") ?: JSONObject()))
                .also { host.pass(300) }
            step.has("wait") -> host.pass(step.getLong("wait"))
            step.has("fix") -> step.getJSONObject("fix").let { fix ->
                host.fix(
                    fix.getDouble("lat"),
                    fix.getDouble("lon"),
                    fix.getDouble("accuracy").toFloat(),
                    if (fix.has("speed")) fix.getDouble("speed").toFloat() else null,
                    fix.optLong("ageMs", 0L),
                    fix.optBoolean("mock", false),
                )
            }
            step.has("tap") -> host.tap(step.getString("tap"))
            step.has("pick") -> host.pick(step.getString("pick"))
            step.has("back") -> host.back()
            step.has("screenshot") -> host.screenshot(step.getString("screenshot"))
            step.has("grant") -> host.answerPermissions(step.getJSONArray("grant").strings(), granted = true)
            step.has("deny") -> host.answerPermissions(step.getJSONArray("deny").strings(), granted = false)
            else -> error("Unknown script line: $step")
        }
    }

    /** "$path1" in an option stands for the path of the first answer that returned one, and so on. */
    private fun withPaths(host: AppHost, options: JSONObject): JSONObject {
        val paths = host.answers.values.flatten().mapNotNull { it.optJSONObject("data")?.optString("path")?.ifEmpty { null } }
        return JSONObject(Regex("[$]path(\\d+)").replace(options.toString()) { paths[it.groupValues[1].toInt() - 1] })
    }

    private fun JSONArray.strings() = List(length()) { getString(it) }
}
