/*
 * Calls MainActivity's conectada, estado and mensaje directly, with no Bluetooth, and checks the
 * texts on screen. oye runs a block on the UI thread and waits for Compose to settle. ve looks for
 * an exact text among all nodes.
 */
package net.alraro.toma

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// MainActivity's rules for what the outlet sends, on the main screen.
@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    private fun ve(texto: String) = texto in Arranque.textos(regla)
    private fun oye(accion: MainActivity.() -> Unit) {
        regla.runOnIdle { regla.activity.accion() }
        regla.waitForIdle()
    }

    @Test
    fun estadoCampos() {
        oye { conectada(); estado("0;P;Mié 07:05;;0.00") }
        assertTrue(ve("Hora de la toma  7:05") && ve("Apagado") && ve("Sin programa"))
        oye { estado("1;M;Jue 18:30") }  // fewer than four fields
        assertTrue(ve("Hora de la toma  7:05") && ve("Apagado"))
        oye { estado("1;M;Jue 18:30;;12.34") }
        assertTrue(ve("Hora de la toma  18:30") && ve("12,3 A") && ve("Manual · sigue prendida hasta que la apagues"))
        oye { estado("1;P;sin hora;") }
        assertTrue(ve("Encendido") && !ve("12,3 A") && !ve("Hora de la toma  18:30"))
        oye { estado("1;P;sin hora;;x") }
        assertTrue(ve("Encendido") && ve("Sin hora: solo a mano") && ve(AVISO_SIN_HORA))
        oye { estado("0;P;Lun 7:00;Prende: Mar 7:30;0.00") }
        assertTrue(ve("Prende el martes a las 7:30"))
        oye { estado("0;M;Lun 7:00;Apaga: 23:00;0.00") }
        assertTrue(ve("Manual · apaga hoy a las 23:00"))
        oye { estado("0;M;Lun 7:00;;0.00") }
        assertTrue(ve("Manual"))
        oye { estado("0;P;Lun 7:00;;0.00;F") }
        assertTrue(ve("Falla por sobrecarga") && ve("Reiniciar Programas"))
    }

    @Test
    fun mensajeAvisaSoloFueraDeLaEntrada() {
        oye { conectada(); mensaje("en falla", true); mensaje("orden no valida", true) }
        assertFalse(ve("La toma está en falla: toca Reiniciar Programas.") || ve("La toma no entendió la orden."))
        oye { mensaje("en falla", false) }
        assertTrue(ve("La toma está en falla: toca Reiniciar Programas."))
        oye { mensaje("programa no valido", false) }
        assertTrue(ve("La toma no entendió la orden."))
        oye { mensaje("guardado P12", false); mensaje("otra cosa", false) }
        assertTrue(ve("La toma no entendió la orden."))
    }
}
