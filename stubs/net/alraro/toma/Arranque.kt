// The start: the host's part under Robolectric and no more. Bluetooth on, its permissions granted,
// one stand-in outlet (TomaSimulada) in range, MainActivity launched; then it taps the texts given
// in -Dtocar, in order, and prints the texts on the screen after each step.
//   mvn -q test -Dtest=Arranque -Dtocar="Conectar,Toma del living,Prender"
package net.alraro.toma

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Arranque {
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun arrancar() {
        val app = RuntimeEnvironment.getApplication()
        val toma = TomaSimulada(System.getProperty("toma") ?: "Toma del living")
        shadowOf(toma.adaptador).setEnabled(true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        toma.anunciar()
        imprimir(regla, "inicio")
        for (texto in System.getProperty("tocar", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            tocar(regla, texto)
            imprimir(regla, texto)
        }
    }

    companion object {
        // Taps the first node with that text that can be tapped, scrolled into view as a user would.
        fun tocar(regla: AndroidComposeTestRule<*, *>, texto: String) {
            val nodo = regla.onAllNodes(hasText(texto) and hasClickAction()).onFirst()
            if (hasAnyAncestor(hasScrollAction()).matches(nodo.fetchSemanticsNode())) nodo.performScrollTo()
            nodo.performClick()
            esperar(regla)
        }

        // Lets the main looper run past the scan's time.
        fun esperar(regla: AndroidComposeTestRule<*, *>, ms: Long = Ble.BUSQUEDA_MS + 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            regla.waitForIdle()
        }

        fun textos(regla: AndroidComposeTestRule<*, *>): List<String> {
            fun de(n: SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" }) +
                    n.children.flatMap { de(it) }
            return regla.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { de(it) }
        }

        private fun imprimir(regla: AndroidComposeTestRule<*, *>, paso: String) {
            println("== $paso")
            textos(regla).forEach { println("   $it") }
        }
    }
}
