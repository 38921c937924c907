/*
 * Launcher: does the device's part of starting the app. Under Robolectric (the Android host here)
 * it starts the portal stand-in, points the app's portal setting at it, launches the manifest's
 * MAIN/LAUNCHER activity as a home screen would, prints the texts that the screen shows and saves
 * target/screenshots/start.png. Run: mvn test -Dtest=StartApp (see README).
 */
package stubs.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.portal.PortalStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<App>()
        Prefs.set(app, "portalBase", PortalStub.start())
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            rule.waitForIdle()
            val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()
            }.flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } + listOfNotNull(it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.firstOrNull()) }
            println("screen texts: " + texts.joinToString(" | "))
            scenario.onActivity { a ->
                val root = a.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: $out")
            }
        }
        PortalStub.stop()
    }
}
