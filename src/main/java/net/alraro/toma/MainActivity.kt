package net.alraro.toma

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Modifier
import java.util.Calendar
import java.util.Locale

/**
 * La activity delgada: arranca el BLE, pide permisos y prende bluetooth
 * cuando hace falta, recuerda la última toma y alimenta al Tablero con lo
 * que va llegando. El estado y la pantalla viven en Tablero.
 */
class MainActivity : ComponentActivity(), Oyente {

    private val t = Tablero()
    private lateinit var ble: Ble
    private val memoria by lazy { getSharedPreferences("toma", MODE_PRIVATE) }
    private val relojApp = Handler(Looper.getMainLooper())

    // Justo cuando conecta se manda la hora y, desde entonces, otra vez cada
    // 10 minutos mientras siga conectada.
    private val mandarHora = object : Runnable {
        override fun run() {
            if (t.conectada) {
                ordenar("H" + horaDelCelular())
                // 600000 ms is 10 minutes. The chain ends on its own once t.conectada is false.
                relojApp.postDelayed(this, 600000L)
            }
        }
    }

    private val permisos = if (Build.VERSION.SDK_INT >= 31)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    private val pedirPermisos = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { resultado ->
        if (resultado.values.all { it }) tocarConectar()
        else t.nota = "Sin ese permiso la app no puede buscar la toma."
    }

    private val pedirBluetooth = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is not checked; only whether the adapter is now on.
        if (ble.encendido) tocarConectar()
        else t.nota = "Prende el Bluetooth para conectar con la toma."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ble = Ble(applicationContext, this)
        setContent {
            Box(Modifier.fillMaxSize().background(noche).safeDrawingPadding()) {
                if (!t.enPrincipal) PantallaInicio(t, ::tocarConectar, ::conectarCon)
                else if (t.pantalla == "programas")
                    PantallaProgramas(t, ::ordenar) { t.pantalla = "principal" }
                else PantallaPrincipal(t, ::ordenar, ::reconectar, ::cambiarToma)
                // Los cuadros de programa se dibujan encima de cualquier pantalla.
                if (t.editando >= 0) CuadroPrograma(t, t.editando, ::ordenar)
                if (t.borrando >= 0) CuadroBorrar(t, t.borrando, ::ordenar)
            }
        }
    }

    override fun onDestroy() {
        // Without this, the pending hour message would outlive the activity.
        relojApp.removeCallbacks(mandarHora)
        ble.cerrar(); super.onDestroy()
    }

    // Acciones para la pantalla.
    fun tocarConectar() {
        // Android 12 and later need scan and connect; older versions need fine location.
        if (permisos.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            pedirPermisos.launch(permisos); return
        }
        if (!ble.encendido) {
            pedirBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); return
        }
        t.encontradas.clear()
        t.elegir = false
        t.ultima = memoria.getString("ultima", null)
        t.nota = "Buscando tomas…"
        ble.buscar()
    }

    fun conectarCon(aparato: BluetoothDevice, nombre: String) {
        t.conectando = true
        t.elegir = false
        t.nombre = nombre
        ble.conectar(aparato)
    }

    fun cambiarToma() {
        // Closed before the flags are reset, so no late event finds the old state.
        ble.cerrar()
        t.conectada = false
        t.conectando = false
        t.aviso = ""
        t.avisoReconectar = false
        t.pantalla = "principal"
        t.enPrincipal = false
        tocarConectar()
    }

    fun reconectar() {
        t.aviso = "Reconectando…"
        t.avisoReconectar = false
        // When reconnecting is not possible, return to the start screen and search again.
        if (!ble.reconectar()) { t.enPrincipal = false; t.aviso = ""; tocarConectar() }
    }

    fun ordenar(orden: String) { ble.ordenar(orden) }

    // Fecha y hora del celular, con formato fijo en Locale.US, para la orden H.
    private fun horaDelCelular(): String {
        val c = Calendar.getInstance()
        // Locale.US keeps the digits ASCII whatever the phone's language.
        return "%04d-%02d-%02d %02d:%02d:%02d".format(
            Locale.US,
            c[Calendar.YEAR],
            c[Calendar.MONTH] + 1,
            c[Calendar.DAY_OF_MONTH],
            c[Calendar.HOUR_OF_DAY],
            c[Calendar.MINUTE],
            c[Calendar.SECOND],
        )
    }

    // Eventos del radio.

    override fun paso(texto: String) { if (t.enPrincipal) t.aviso = texto else t.nota = texto }

    override fun encontrada(aparato: BluetoothDevice, nombre: String) {
        // A scan reports the same device repeatedly; the address keeps one entry per toma.
        if (t.encontradas.none { it.first.address == aparato.address })
            t.encontradas.add(aparato to nombre)
    }

    override fun busquedaTerminada() {
        if (t.conectando) return  // ya se está conectando con una toma elegida
        when (t.encontradas.size) {
            0 -> t.nota = "No encuentro ninguna toma cerca. ¿Está enchufada?" +
                if (Build.VERSION.SDK_INT < 31) " Revisa también que la Ubicación del celular esté prendida." else ""
            1 -> { t.nota = "Encontré esta toma. Tócala para conectar."; t.elegir = true }
            else -> { t.nota = "Encontré ${t.encontradas.size} tomas. Elige con cuál."; t.elegir = true }
        }
    }

    override fun conectada() {
        t.conectando = false
        t.conectada = true
        t.nota = ""
        t.aviso = ""
        t.avisoReconectar = false
        t.enPrincipal = true
        // This address comes back as t.ultima on the next search.
        ble.direccion?.let { memoria.edit().putString("ultima", it).apply() }
        // Clearing pending runs first keeps a single 10-minute chain, even if conectada arrives
        // twice.
        relojApp.removeCallbacks(mandarHora)
        mandarHora.run()  // ponerle hora y, a partir de ahora, renovarla cada 10'
    }

    override fun desconectada() {
        t.conectada = false
        t.conectando = false
        relojApp.removeCallbacks(mandarHora)
        aviso("Se perdió la conexión. La toma sigue con sus programas.", true)
    }

    override fun fallo(texto: String) {
        t.conectando = false
        t.conectada = false
        // Ya en la pantalla principal, el aviso ofrece reconectar.
        if (t.enPrincipal) aviso(texto, true) else t.nota = texto
    }

    override fun aviso(texto: String, reconectar: Boolean) {
        t.aviso = texto
        t.avisoReconectar = reconectar
    }

    override fun estado(texto: String) {
        // A line with fewer than four fields changes nothing; the fifth and sixth fields are
        // optional.
        val p = texto.split(";"); if (p.size < 4) return
        t.encendido = p[0] == "1"
        t.aMano = p[1] == "M"
        t.sinHora = p[2] == "sin hora"
        // Takes the first " H:MM" or " HH:MM" in the third field; toInt drops a leading zero, so "
        // 07:05" shows as "7:05". With no match the hour is empty.
        t.hora = Regex(""" (\d{1,2}):(\d{2})""").find(p[2])?.let { "${it.groupValues[1].toInt()}:${it.groupValues[2]}" }.orEmpty()
        t.proximo = p[3]
        // The optional fifth field "12.34" becomes "12,3 A": Locale.US guarantees a dot to swap
        // for a comma. A missing or non-numeric field leaves it empty.
        t.amperes = (p.getOrNull(4) ?: "").toDoubleOrNull()?.let { "%.1f A".format(Locale.US, it).replace('.', ',') }.orEmpty()
        t.falla = p.getOrNull(5) == "F"
    }

    override fun avisoToma(texto: String) { t.avisoToma = texto }

    override fun mensaje(texto: String, alEntrar: Boolean) {
        when {
            // The program digit is 1-based and the alarm index 0-based: "guardado P3" rereads
            // alarm 2. Only a single digit matches.
            texto.matches(Regex("""(guardado|borrado) P\d""")) -> ble.releerAlarma(texto.last().digitToInt() - 1)
            // These warnings are shown only when alEntrar is false.
            !alEntrar && texto == "sin reloj" -> aviso("La toma no encuentra su reloj.")
            !alEntrar && texto == "en falla" -> aviso("La toma está en falla: toca Reiniciar Programas.")
            !alEntrar && texto in listOf("orden no valida", "programa no valido", "hora no valida") -> aviso("La toma no entendió la orden.")
        }
    }

    override fun alarma(i: Int, texto: String) { Alarma.de(texto)?.let { t.alarmas[i] = it } }
}
