package com.galriren.momoassistant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.stubs.HustlerPayStandInServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Commande de démarrage (hôte seulement, pas un test de la suite) :
 *   mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Lance MainActivity sous Robolectric, avec le serveur HustlerPay de remplacement (stubs/) sur la boucle locale,
 * affiche les textes de l'écran atteint et en enregistre une image dans target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = HustlerPayStandInServer()
        val url = server.start()
        try {
            val app = ApplicationProvider.getApplicationContext<TgaMomoApplication>()
            app.container.runtimeDevicePrefs.setBaseUrl(url)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                settle(compose)
                println("=== Serveur HustlerPay (remplacement) : $url")
                println("=== Textes de l'écran atteint :")
                screenTexts(compose).forEach { println("  $it") }
                scenario.onActivity { activity ->
                    val v = activity.window.decorView
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                    val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
                    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("=== Image : ${out.absolutePath}")
                }
            }
        } finally {
            server.shutdown()
        }
    }
}

/** Laisse passer le splash et les chargements initiaux (horloge de test de Compose). */
internal fun settle(compose: ComposeTestRule) {
    repeat(10) {
        compose.mainClock.advanceTimeBy(500)
        compose.waitForIdle()
    }
}

/** Textes affichés, dans l'ordre de l'arbre sémantique. */
internal fun screenTexts(compose: ComposeTestRule): List<String> {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) texts += it.text }
        node.children.forEach(::walk)
    }
    walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return texts
}
