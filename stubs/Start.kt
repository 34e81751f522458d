// Host stand-in: Robolectric is the app's host here. `main` starts the backend stand-in, then runs [Launch],
// which opens MainActivity (with an optional pairing link as the intent's data) against it, with a stand-in
// accelerometer and gyroscope, prints the text of the screen it opened and writes target/screen.png.
package care.ily.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import care.ily.app.MainActivity
import care.ily.app.addSensor
import care.ily.app.sendReading
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val backend = StandIn.start()
        println("backend stand-in: https://localhost:${backend.httpPort}, mqtt wss://localhost:${backend.mqttPort}/mqtt")
        args.firstOrNull()?.let { System.setProperty("ily.link", it) }
        val result = JUnitCore().run(Launch::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val accel = addSensor(Sensor.TYPE_ACCELEROMETER)
        val gyro = addSensor(Sensor.TYPE_GYROSCOPE)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setData(System.getProperty("ily.link")?.let(Uri::parse))
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity ->
            sendReading(accel, 0.3f, 0.2f, 9.9f)
            sendReading(gyro, 0.01f, -0.02f, 0.03f)
            compose.mainClock.advanceTimeBy(500)
            val texts = compose.onAllNodes(SemanticsMatcher("text") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } + listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)) }
            println("screen text:\n" + texts.joinToString("\n"))
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        }
    }
}
