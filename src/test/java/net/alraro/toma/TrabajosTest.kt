/*
 * Runs whole user tasks under Robolectric, with MainActivity reaching a TomaSimulada through Ble
 * and the Bluetooth shadows. The test taps texts through Arranque, which idles the main looper
 * past a scan after each tap. It then checks what the screen shows and what TomaSimulada.ordenes
 * recorded. Every text written to ORDEN lands there, so the order counts below include the time
 * sent on connecting.
 */
package net.alraro.toma

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// One test a job, through MainActivity and the stand-in outlet.
@RunWith(RobolectricTestRunner::class)
class TrabajosTest {
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()
    private val app = RuntimeEnvironment.getApplication()
    private val toma by lazy { TomaSimulada("Toma del living") }
    private val permisos = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    private fun tocar(texto: String) = Arranque.tocar(regla, texto)
    private fun ve(texto: String) = texto in Arranque.textos(regla)
    /**
     * Turns Bluetooth on, grants both permissions and puts the device into the scanner's results,
     * so the next scan finds it.
     */
    private fun preparar() {
        shadowOf(toma.adaptador).setEnabled(true)
        shadowOf(app).grantPermissions(*permisos)
        toma.anunciar()
    }

    /**
     * Tapping Conectar waits past the scan, so the device is already listed when it is tapped.
     */
    private fun conectar() {
        preparar()
        tocar("Conectar")
        tocar("Toma del living")
    }

    // Riego active in slot 1, Luz patio paused in slot 3; then the programs screen.
    private fun conDosProgramas() {
        toma.ponerPrograma(1, "1;1830;2300;31;Riego")
        toma.ponerPrograma(3, "0;2200;0600;96;Luz patio")
        conectar()
        // Only slot 1 is active, hence the label tapped.
        tocar("1 programa activo")
    }

    /**
     * The argument counts minutes: minutos(9) runs the main looper for 540000 ms.
     */
    private fun minutos(ms: Long) = Arranque.esperar(regla, ms * 60_000)

    @Test
    fun inicio() {
        assertTrue(ve("Tu toma") && ve("Conectar") && ve("app 0.5"))
    }

    @Test
    fun sinPermisoNoBusca() {
        shadowOf(toma.adaptador).setEnabled(true)
        tocar("Conectar")
        val pedido = shadowOf(regla.activity).nextStartedActivityForResult
        val respuesta = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permisos)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(-1, -1))
        shadowOf(regla.activity).receiveResult(pedido.intent, Activity.RESULT_OK, respuesta)
        Arranque.esperar(regla)
        assertTrue(ve("Sin ese permiso la app no puede buscar la toma."))
    }

    @Test
    fun bluetoothApagadoPidePrenderlo() {
        shadowOf(app).grantPermissions(*permisos)
        tocar("Conectar")
        val pedido = shadowOf(regla.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedido.intent.action)
        shadowOf(regla.activity).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null)
        Arranque.esperar(regla)
        assertTrue(ve("Prende el Bluetooth para conectar con la toma."))
    }

    @Test
    fun buscarCuentaLasTomas() {
        shadowOf(toma.adaptador).setEnabled(true)
        shadowOf(app).grantPermissions(*permisos)
        tocar("Conectar")
        assertTrue(ve("No encuentro ninguna toma cerca. ¿Está enchufada?"))
        toma.anunciar()
        TomaSimulada("Toma del patio", "5A:70:4D:A0:00:02").anunciar()
        regla.onNodeWithText("Conectar").performClick()
        toma.anunciar()  // seen twice, listed once
        Arranque.esperar(regla)
        assertTrue(ve("Encontré 2 tomas. Elige con cuál."))
        assertEquals(1, Arranque.textos(regla).count { it == "Toma del living" })
        assertTrue(ve("Toma del patio"))
    }

    @Test
    fun conectarMandaLaHora() {
        conectar()
        assertTrue(ve("Toma del living") && ve("conectada") && ve("Apagado") && ve("Sin programa"))
        assertEquals(toma.aparato.address, app.getSharedPreferences("toma", Context.MODE_PRIVATE).getString("ultima", null))
        val hora = LocalDateTime.parse(toma.ordenes.single().drop(1), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        assertTrue(Duration.between(hora, LocalDateTime.now()).abs() < Duration.ofMinutes(2))
        assertTrue(ve("Hora de la toma  ${hora.hour}:%02d".format(hora.minute)))
        minutos(9)
        assertEquals(1, toma.ordenes.size)
        minutos(1)
        assertEquals(2, toma.ordenes.count { it.startsWith("H") })
    }

    @Test
    fun conexionFallidaDejaNota() {
        preparar()
        shadowOf(toma.aparato).setGattConnectionInterceptor { g ->
            android.os.Handler(Looper.getMainLooper()).post { shadowOf(g).notifyConnection(toma.aparato.address) }
        }
        tocar("Conectar")
        tocar("Toma del living")
        assertTrue(ve("Tu toma") && ve("No pude leer la toma."))
    }

    @Test
    fun pantallaPrincipalYAvisoDeLaToma() {
        conectar()
        toma.sobrecarga()
        Arranque.esperar(regla)
        assertTrue(ve("Falla por sobrecarga"))
        assertTrue(ve(avisoLargo("falla por sobrecarga")))
        tocar("Visto")
        assertEquals("V", toma.ordenes.last())
        assertFalse(ve(avisoLargo("falla por sobrecarga")))
        toma.perderReloj()
        Arranque.esperar(regla)
        assertTrue(ve(AVISO_SIN_HORA) && ve("Sin hora: los programas no actúan"))
    }

    @Test
    fun prenderApagarYReiniciar() {
        conectar()
        tocar("Prender")
        assertEquals("E", toma.ordenes.last())
        assertTrue(ve("Encendido") && ve("0,5 A") && ve("Manual · sigue prendida hasta que la apagues"))
        tocar("Apagar")
        assertEquals("A", toma.ordenes.last())
        assertTrue(ve("Apagado") && !ve("0,5 A"))
        toma.sobrecarga()
        Arranque.esperar(regla)
        tocar("Reiniciar Programas")
        assertEquals("R", toma.ordenes.last())
        assertTrue(ve("Prender") && !ve("Falla por sobrecarga"))
    }

    @Test
    fun listaDeProgramas() {
        conDosProgramas()
        assertTrue(ve("Riego") && ve("18:30 a 23:00") && ve("de lunes a viernes"))
        assertTrue(ve("Luz patio") && ve("22:00 a 6:00") && ve("fines de semana · apaga al día siguiente"))
        tocar("Principal")
        assertTrue(ve("APARATO ENCHUFADO"))
    }

    @Test
    fun nuevoYEditarPrograma() {
        conectar()
        tocar("Programas")
        tocar("+ Nuevo programa")
        assertTrue(ve("Nuevo programa") && ve("18") && ve("23"))
        regla.onNode(hasSetTextAction()).performTextReplacement("Riego;")
        repeat(5) { regla.onAllNodes(hasText("+"))[0].performClick() }
        tocar("Guardar")
        assertTrue(ve("La luz no puede encenderse y apagarse a la misma hora."))
        assertEquals(1, toma.ordenes.size)
        regla.onAllNodes(hasText("+"))[1].performClick()
        tocar("S")
        tocar("D")
        tocar("Guardar")
        assertEquals("G1;1;2301;2300;31;Riego", toma.ordenes.last())
        assertTrue(ve("Riego") && ve("23:01 a 23:00") && ve("de lunes a viernes · apaga al día siguiente"))
        tocar("Riego")
        assertTrue(ve("Programa") && ve("[Riego]") && ve("01"))
        regla.onAllNodes(hasText("−"))[2].performClick()
        tocar("Guardar")
        assertEquals("G1;1;2301;2200;31;Riego", toma.ordenes.last())
        assertTrue(ve("23:01 a 22:00"))
    }

    @Test
    fun pausarYReanudar() {
        conDosProgramas()
        regla.onAllNodes(isToggleable())[1].assertIsOff().performClick()
        Arranque.esperar(regla)
        assertEquals("G3;1;2200;0600;96;Luz patio", toma.ordenes.last())
        regla.onAllNodes(isToggleable())[1].assertIsOn()
        regla.onAllNodes(isToggleable())[0].performClick()
        Arranque.esperar(regla)
        assertEquals("G1;0;1830;2300;31;Riego", toma.ordenes.last())
        regla.onAllNodes(isToggleable())[0].assertIsOff()
    }

    @Test
    fun borrarPrograma() {
        toma.ponerPrograma(2, "1;1830;2300;31;Riego")
        conectar()
        tocar("1 programa activo")
        tocar("Borrar programa")
        assertTrue(ve("\"Riego\" (18:30 a 23:00) se borra de la toma."))
        tocar("Cancelar")
        assertEquals(1, toma.ordenes.size)
        assertFalse(ve("\"Riego\" (18:30 a 23:00) se borra de la toma."))
        tocar("Borrar programa")
        tocar("Borrar")
        assertEquals("B2", toma.ordenes.last())
        assertFalse(ve("Riego"))
        assertEquals(TomaSimulada.LIBRE, toma.programa(2))
    }

    @Test
    fun mensajesDeLaToma() {
        toma.perderReloj()  // read on entering: no warning
        conectar()
        assertFalse(ve("La toma no encuentra su reloj."))
        toma.perderReloj()
        Arranque.esperar(regla)
        assertTrue(ve("La toma no encuentra su reloj."))
    }

    @Test
    fun conexionPerdidaYReconectar() {
        conectar()
        toma.cortar()
        Arranque.esperar(regla)
        assertTrue(ve("Se perdió la conexión. La toma sigue con sus programas.") && ve("sin conexión"))
        tocar("Reconectar")
        assertTrue(ve("conectada") && !ve("Se perdió la conexión. La toma sigue con sus programas."))
        assertEquals(2, toma.ordenes.count { it.startsWith("H") })
        toma.cortar()
        Arranque.esperar(regla)
        shadowOf(toma.adaptador).setEnabled(false)
        tocar("Reconectar")
        assertTrue(ve("Tu toma"))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(regla.activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun cambiarDeToma() {
        conectar()
        tocar("Cambiar de toma")
        assertTrue(shadowOf(toma.aparato).bluetoothGatts.single().let { shadowOf(it).isClosed })
        assertTrue(ve("Tu toma") && ve("Toma del living  (la última)"))
    }

    @Test
    fun alSalirCierra() {
        conectar()
        regla.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertTrue(shadowOf(shadowOf(toma.aparato).bluetoothGatts.single()).isClosed)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20))
        assertEquals(1, toma.ordenes.size)
    }
}
