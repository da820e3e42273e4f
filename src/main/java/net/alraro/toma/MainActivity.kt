/*
 * Runs the app's single activity, which works a plug over Bluetooth through Ble and shows it with
 * Compose. Taps on the screens go through tocarConectar, conectarCon, reconectar, cambiarToma and
 * ordenar, which drive Ble. Ble answers through the Oyente callbacks, and those write the fields
 * of the Tablero instance that the screens read. Program slots are Alarma values indexed from 0 on
 * screen and from 1 in the orders sent, so slot 0 travels as "G1;…" or "B1". Below the activity
 * sit shared colors, text helpers and small composables that both screens and both dialogs reuse.
 */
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Calendar
import java.util.Locale

/**
 * La activity delgada: arranca el BLE, pide permisos y prende bluetooth
 * cuando hace falta, recuerda la última toma y alimenta al Tablero con lo
 * que va llegando. El estado y la pantalla viven en Tablero.
 */
class MainActivity : ComponentActivity(), Oyente {

    /**
     * The radio callbacks write this shared state and the composables read it. The composables
     * also change editando, borrando and pantalla directly.
     */
    private val t = Tablero()
    /**
     * Built in onCreate, where the application context is ready. Any use before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ble: Ble
    /**
     * Lazy, so the preferences are opened on first use after the activity is attached, not while
     * it is being constructed. The key "ultima" keeps the address of the last plug that connected.
     */
    private val memoria by lazy { getSharedPreferences("toma", MODE_PRIVATE) }
    /**
     * Bound to the main looper, so mandarHora runs on the UI thread and can read and write t like
     * the rest of the UI code.
     */
    private val relojApp = Handler(Looper.getMainLooper())

    // Justo cuando conecta se manda la hora y, desde entonces, otra vez cada
    // 10 minutos mientras siga conectada.
    private val mandarHora = object : Runnable {
        // The next run is posted only inside the if. Once t.conectada is false the chain stops by
        // itself, even if no one removes the callback. 600000 ms is the 10 minutes between runs.
        override fun run() {
            if (t.conectada) {
                ordenar("H" + horaDelCelular())
                relojApp.postDelayed(this, 600000L)
            }
        }
    }

    /**
     * From API 31 scanning and connecting need the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT
     * permissions. Older versions need fine location for BLE scans instead.
     */
    private val permisos = if (Build.VERSION.SDK_INT >= 31)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Launchers are registered as property initializers, because registerForActivityResult must be
     * called before the activity is started. When every permission is granted, tocarConectar runs
     * again and repeats its checks from the start.
     */
    private val pedirPermisos = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { resultado ->
        if (resultado.values.all { it }) tocarConectar()
        else t.nota = "Sin ese permiso la app no puede buscar la toma."
    }

    /**
     * The result code of the enable screen is ignored. The adapter state is read again through
     * ble.encendido, so turning Bluetooth on by another route also counts.
     */
    private val pedirBluetooth = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (ble.encendido) tocarConectar()
        else t.nota = "Prende el Bluetooth para conectar con la toma."
    }

    /**
     * ble is assigned before setContent, because the callbacks handed to the screens call into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ble = Ble(applicationContext, this)
        setContent {
            Box(Modifier.fillMaxSize().background(Noche).safeDrawingPadding()) {
                // enPrincipal picks the start screen. After that, the pantalla string "programas"
                // picks the list, and any other value falls through to the main screen.
                if (!t.enPrincipal) PantallaInicio(t, ::tocarConectar, ::conectarCon)
                else if (t.pantalla == "programas")
                    PantallaProgramas(t, ::ordenar) { t.pantalla = "principal" }
                else PantallaPrincipal(t, ::ordenar, ::reconectar, ::cambiarToma)
                // Los cuadros de programa se dibujan encima de cualquier pantalla.
                if (t.editando >= 0) CuadroPrograma(t, t.editando, ::ordenar)
                // A dialog opens when editando or borrando is 0 or more, and -1 closes it. They
                // are drawn after the screen, so they sit above it, and the delete dialog lands
                // above the edit one if both are set.
                if (t.borrando >= 0) CuadroBorrar(t, t.borrando, ::ordenar)
            }
        }
    }

    /**
     * The pending time update is dropped before the link closes, so no "H" order is attempted
     * after the activity is gone.
     */
    override fun onDestroy() {
        relojApp.removeCallbacks(mandarHora)
        ble.cerrar(); super.onDestroy()
    }

    // Acciones para la pantalla.
    fun tocarConectar() {
        // Each early return waits for a launcher, and both launcher callbacks call tocarConectar
        // again. So the search starts only once the permissions are granted and Bluetooth is on.
        if (permisos.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            pedirPermisos.launch(permisos); return
        }
        if (!ble.encendido) {
            pedirBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); return
        }
        // Clearing the list makes busquedaTerminada count only this search. Setting elegir to
        // false hides the buttons left from the last one. ultima is reloaded so the start screen
        // can mark the last plug.
        t.encontradas.clear()
        t.elegir = false
        t.ultima = memoria.getString("ultima", null)
        t.nota = "Buscando tomas…"
        ble.buscar()
    }

    /**
     * Setting conectando first makes busquedaTerminada return early, so a search ending late does
     * not overwrite the note. It also makes the Conectar button ignore taps.
     */
    fun conectarCon(aparato: BluetoothDevice, nombre: String) {
        t.conectando = true
        t.elegir = false
        t.nombre = nombre
        ble.conectar(aparato)
    }

    /**
     * Closes the link and resets the connection flags and warnings. It then goes back to the start
     * screen with pantalla set to "principal", so the next connection opens on the main screen,
     * and starts a fresh search.
     */
    fun cambiarToma() {
        ble.cerrar()
        t.conectada = false
        t.conectando = false
        t.aviso = ""
        t.avisoReconectar = false
        t.pantalla = "principal"
        t.enPrincipal = false
        tocarConectar()
    }

    /**
     * When ble.reconectar returns false, the app drops to the start screen, clears the warning and
     * runs a full search instead.
     */
    fun reconectar() {
        t.aviso = "Reconectando…"
        t.avisoReconectar = false
        if (!ble.reconectar()) { t.enPrincipal = false; t.aviso = ""; tocarConectar() }
    }

    /**
     * The single path for text orders. Its reference is handed to every composable that sends
     * orders.
     */
    fun ordenar(orden: String) { ble.ordenar(orden) }

    // Fecha y hora del celular, con formato fijo en Locale.US, para la orden H.
    private fun horaDelCelular(): String {
        val c = Calendar.getInstance()
        // Calendar.MONTH counts from 0, so January reads 0 and is sent as "01". The fields are
        // zero-padded to a fixed width of 19 characters.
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

    /**
     * Scans can report the same device many times. Entries are deduplicated by address, and the
     * first name seen is kept.
     */
    override fun encontrada(aparato: BluetoothDevice, nombre: String) {
        if (t.encontradas.none { it.first.address == aparato.address })
            t.encontradas.add(aparato to nombre)
    }

    /**
     * If a plug was already picked during the search, the end of the search changes nothing.
     * Otherwise the number found decides the note: with one or more, elegir shows buttons, and
     * even a single plug needs a tap. Before API 31 an empty result also mentions Location, since
     * scans there depend on it.
     */
    override fun busquedaTerminada() {
        if (t.conectando) return  // ya se está conectando con una toma elegida
        when (t.encontradas.size) {
            0 -> t.nota = "No encuentro ninguna toma cerca. ¿Está enchufada?" +
                if (Build.VERSION.SDK_INT < 31) " Revisa también que la Ubicación del celular esté prendida." else ""
            1 -> { t.nota = "Encontré esta toma. Tócala para conectar."; t.elegir = true }
            else -> { t.nota = "Encontré ${t.encontradas.size} tomas. Elige con cuál."; t.elegir = true }
        }
    }

    /**
     * Opens the main screen and saves the plug's address for the next search. The time chain is
     * removed before it is restarted, so a second conectada does not leave two chains each posting
     * every 10 minutes. run() sends the time at once and then schedules the next send.
     */
    override fun conectada() {
        t.conectando = false
        t.conectada = true
        t.nota = ""
        t.aviso = ""
        t.avisoReconectar = false
        t.enPrincipal = true
        ble.direccion?.let { memoria.edit().putString("ultima", it).apply() }
        relojApp.removeCallbacks(mandarHora)
        mandarHora.run()  // ponerle hora y, a partir de ahora, renovarla cada 10'
    }

    /**
     * Stops the time chain and raises a warning with the reconectar flag set, so the main screen
     * offers "Reconectar".
     */
    override fun desconectada() {
        t.conectada = false
        t.conectando = false
        relojApp.removeCallbacks(mandarHora)
        aviso("Se perdió la conexión. La toma sigue con sus programas.", true)
    }

    /**
     * The text lands in the main screen's warning or in the start screen's note, depending on
     * which screen is showing.
     */
    override fun fallo(texto: String) {
        t.conectando = false
        t.conectada = false
        // Ya en la pantalla principal, el aviso ofrece reconectar.
        if (t.enPrincipal) aviso(texto, true) else t.nota = texto
    }

    /**
     * The one-argument calls in mensaje take the default for reconectar declared in Oyente,
     * because an override cannot declare its own default.
     */
    override fun aviso(texto: String, reconectar: Boolean) {
        t.aviso = texto
        t.avisoReconectar = reconectar
    }

    /**
     * Reads a ';'-separated status. Field 0 is "1" when on, field 1 is "M" for manual, field 2
     * holds the time or "sin hora", field 3 is the next event, and optional fields 4 and 5 are
     * amperes and "F" for a fault. A status with fewer than 4 fields is ignored whole.
     */
    override fun estado(texto: String) {
        val p = texto.split(";"); if (p.size < 4) return
        t.encendido = p[0] == "1"
        t.aMano = p[1] == "M"
        t.sinHora = p[2] == "sin hora"
        // The time must follow a space. For example, "Lun 07:05" gives groups "07" and "05", and
        // toInt turns that into "7:05". With no match the field becomes "".
        t.hora = Regex(""" (\d{1,2}):(\d{2})""").find(p[2])?.let { "${it.groupValues[1].toInt()}:${it.groupValues[2]}" }.orEmpty()
        t.proximo = p[3]
        // Amperes are shown with one decimal and a decimal comma, so "1.34" becomes "1,3 A". A
        // missing or non-numeric field leaves "", which hides the line on the main screen.
        t.amperes = (p.getOrNull(4) ?: "").toDoubleOrNull()?.let { "%.1f A".format(Locale.US, it).replace('.', ',') }.orEmpty()
        t.falla = p.getOrNull(5) == "F"
    }

    /**
     * Kept raw here. avisoLargo expands it when shown, and the "Visto" action sends "V".
     */
    override fun avisoToma(texto: String) { t.avisoToma = texto }

    /**
     * A text such as "guardado P3" takes its last digit, minus one, as the slot, so P3 rereads
     * slot 2 and alarma() refreshes it. The regex takes a single digit and must match the whole
     * text. When alEntrar is true, only this reread case acts.
     */
    override fun mensaje(texto: String, alEntrar: Boolean) {
        when {
            texto.matches(Regex("""(guardado|borrado) P\d""")) -> ble.releerAlarma(texto.last().digitToInt() - 1)
            !alEntrar && texto == "sin reloj" -> aviso("La toma no encuentra su reloj.")
            !alEntrar && texto == "en falla" -> aviso("La toma está en falla: toca Reiniciar Programas.")
            !alEntrar && texto in listOf("orden no valida", "programa no valido", "hora no valida") -> aviso("La toma no entendió la orden.")
        }
    }

    /**
     * Text that Alarma.de cannot read gives null, and the slot keeps its old value.
     */
    override fun alarma(i: Int, texto: String) { Alarma.de(texto)?.let { t.alarmas[i] = it } }
}

// Colores y textos que uso en toda la app.
val Noche = Color(0xFF071720)
val Noche2 = Color(0xFF0B2230)
val Niebla = Color(0xFF133647)
val Petrol = Color(0xFF205165)
val Oro = Color(0xFFD9A85A)
val OroClaro = Color(0xFFEFCB8C)
val Teal = Color(0xFF6FCFC3)
val Texto = Color(0xFFEAF2F4)
val Suave = Color(0xFF9DB4BD)
val Alerta = Color(0xFFF0B46A)
val FondoAviso = Color(0xFF3A2A12)
/**
 * Monday first. The index of a letter is its bit in the day masks, so Tuesday and Wednesday both
 * show as "M".
 */
val DIAS = listOf("L", "M", "M", "J", "V", "S", "D")
const val N_ALARMAS = 8
/**
 * Shown at the foot of the start screen, the program list and the main screen.
 */
const val VERSION = "app 0.5"

// Aviso para cuando la toma no tiene hora.
const val AVISO_SIN_HORA =
    "La toma no tiene hora: solo funciona a mano. La app se la manda al conectar; " +
    "si vuelve a pasar, revisa la pila del reloj."

// Letra con serif para títulos.
private val Titulos = FontFamily.Serif

// Limpia el nombre de un programa: quita ';', '"' y '\', recorta espacios y lo deja en 16 letras.
// Si queda vacío, usa "Programa N".
fun nombreValido(crudo: String, indice: Int): String {
    // ';' separates the fields of the "G" order built from this name, so it is stripped together
    // with '"' and '\'. The text is trimmed before take, so 16 counts visible characters: " a;b "
    // gives "ab". With index 0, an empty result becomes "Programa 1".
    val limpio = crudo.filter { it != ';' && it != '"' && it != '\\' }.trim().take(16)
    return if (limpio.isEmpty()) "Programa ${indice + 1}" else limpio
}

// Minutos desde medianoche a "H:MM".
fun horaTexto(minutos: Int): String {
    // The hour has no leading zero and the minute is padded: 485 gives "8:05".
    return "${minutos / 60}:" + "%02d".format(Locale.US, minutos % 60)
}

// Máscara de días (bit 0 = lunes) a texto.
fun diasTexto(dias: Int): String {
    // 31 is bits 0–4 (Monday to Friday), 96 is bits 5–6 (the weekend) and 127 is all seven. Other
    // masks list letters, so 5 gives "L M" and 0 gives "".
    return when (dias) {
        31 -> "de lunes a viernes"
        96 -> "fines de semana"
        127 -> "todos los días"
        else -> DIAS.filterIndexed { i, _ -> dias and (1 shl i) != 0 }.joinToString(" ")
    }
}

// Convierte el próximo evento (qué, día opcional y hora) en una frase completa.
fun proximoLargo(p: String): String {
    // The first word loses its trailing ':'. "Apaga: 22:00" gives "Apaga hoy a las 22:00", and
    // "Apaga: Vie 23:15" gives "Apaga el viernes a las 23:15". A day missing from the map is kept
    // as it is, and other word counts return the text unchanged.
    val dias = mapOf(
        "Lun" to "el lunes",
        "Mar" to "el martes",
        "Mié" to "el miércoles",
        "Jue" to "el jueves",
        "Vie" to "el viernes",
        "Sáb" to "el sábado",
        "Dom" to "el domingo"
    )
    val partes = p.split(" ")
    val que = partes[0].trimEnd(':')
    return when (partes.size) {
        2 -> "$que hoy a las ${partes[1]}"
        3 -> "$que ${dias[partes[1]] ?: partes[1]} a las ${partes[2]}"
        else -> p
    }
}

// Amplía los avisos cortos de la toma en frases más claras.
fun avisoLargo(a: String): String {
    // The matches are by prefix. The overload case drops whatever follows the prefix, while the
    // other two keep the plug's own words.
    return when {
        a.startsWith("falla por sobrecarga") ->
            "Falla por sobrecarga: la toma quedó apagada. Toca \"Reiniciar Programas\" para volver a lo normal."
        a.startsWith("encendido manualmente") ->
            "La toma está $a. ¿Sigue haciendo falta?"
        a.startsWith("corte de luz") ->
            "Hubo un " + a.replace("Ejecutado Parcial", "ejecutado en parte")
                .replace("No ejecutado", "no ejecutado")
        else -> a
    }
}

// Botón redondeado con texto centrado; el borde es opcional.
@Composable
fun Boton(
    texto: String,
    fondo: Color,
    letra: Color,
    modifier: Modifier = Modifier,
    borde: Color? = null,
    alTocar: () -> Unit
) {
    // clip comes before background and clickable, so the fill and the ripple follow the rounded
    // shape. padding comes after clickable, so the padded area is tappable too.
    val forma = RoundedCornerShape(16.dp)
    Box(
        modifier
            .clip(forma)
            .background(fondo)
            .then(if (borde != null) Modifier.border(1.dp, borde, forma) else Modifier)
            .clickable(onClick = alTocar)
            .padding(horizontal = 14.dp, vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            texto,
            color = letra,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}

// Casita dibujada con trazos simples (tejado, paredes y puerta).
@Composable
fun Casita(color: Color, modifier: Modifier = Modifier) {
    // Los trazos están en una caja de 24, así que multiplico por (tamaño / 24).
    Canvas(modifier) {
        // k scales the 24-unit drawing to the canvas width, so a 26 dp canvas gives k of about
        // 1.08 dp per unit.
        val k = size.width / 24f
        val grosor = Stroke(
            width = 1.8f * k,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
        // Tejado (quebrado)
        val tejado = Path().apply {
            moveTo(3f * k, 11.5f * k)
            lineTo(12f * k, 4f * k)
            lineTo(21f * k, 11.5f * k)
        }
        drawPath(tejado, color, style = grosor)
        // Paredes
        val paredes = Path().apply {
            moveTo(5.5f * k, 10f * k)
            lineTo(5.5f * k, 20f * k)
            lineTo(18.5f * k, 20f * k)
            lineTo(18.5f * k, 10f * k)
        }
        drawPath(paredes, color, style = grosor)
        // Puerta
        val puerta = Path().apply {
            moveTo(10f * k, 20f * k)
            lineTo(10f * k, 14f * k)
            lineTo(14f * k, 14f * k)
            lineTo(14f * k, 20f * k)
        }
        drawPath(puerta, color, style = grosor)
    }
}

// Aviso sobre fondo cálido; si trae acción, la palabra se toca.
@Composable
fun Aviso(texto: String, accion: String? = null, alTocar: () -> Unit = {}) {
    // weight(1f) on the message lets the action keep its natural width while the message wraps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(FondoAviso).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(texto, Modifier.weight(1f), color = Alerta, fontSize = 14.sp)
        if (accion != null) {
            Text(
                accion,
                Modifier.clip(RoundedCornerShape(12.dp)).border(1.dp, Alerta, RoundedCornerShape(12.dp))
                    .clickable(onClick = alTocar).padding(horizontal = 12.dp, vertical = 8.dp),
                color = OroClaro, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            )
        }
    }
}

// Rótulo de una sección.
@Composable
fun Rotulo(texto: String) {
    Text(texto, color = Suave, fontSize = 13.sp, letterSpacing = 1.sp)
}

// Interruptor de un programa: prendido en Teal con la perilla a la derecha, pausado en Petrol.
@Composable
fun Interruptor(activa: Boolean, alCambiar: (Boolean) -> Unit) {
    // Holds no state of its own. The knob moves only when the caller passes a new activa, and
    // toggleable with Role.Switch exposes it as a switch to accessibility services.
    Box(
        Modifier.size(52.dp, 30.dp).clip(CircleShape).background(if (activa) Teal else Petrol)
            .toggleable(activa, role = Role.Switch, onValueChange = alCambiar).padding(4.dp),
        contentAlignment = if (activa) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.size(22.dp).clip(CircleShape).background(if (activa) Noche else Suave))
    }
}

// Pantalla de inicio: conectar y, si hace falta, elegir entre las tomas encontradas.

@Composable
fun PantallaInicio(
    t: Tablero,
    alConectar: () -> Unit,
    alElegir: (BluetoothDevice, String) -> Unit,
) {
    // Started by Conectar. The list of plugs shows only while elegir is true, and the note below
    // reports each step.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.triskel),
            contentDescription = null,
            modifier = Modifier.size(96.dp),
        )
        Text("Tu toma", color = Texto, fontSize = 30.sp, fontFamily = Titulos)
        Text(
            text = "Acércate a la toma y toca Conectar.",
            color = Suave,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
        Boton("Conectar", Oro, Color(0xFF1B1408), Modifier.fillMaxWidth()) {
            // Taps are ignored while a connection is in progress, so a second search cannot start
            // over it.
            if (!t.conectando) alConectar()
        }
        if (t.elegir) {
            for ((d, nota) in t.encontradas) {
                // A plug whose address matches the saved one is labelled as the last plug used.
                val etiqueta = if (d.address == t.ultima) "$nota  (la última)" else nota
                Boton(
                    texto = etiqueta,
                    fondo = Noche2,
                    letra = Texto,
                    borde = Petrol,
                    modifier = Modifier.fillMaxWidth(),
                ) { alElegir(d, nota) }
            }
        }
        Text(text = t.nota, color = Suave, fontSize = 14.sp, textAlign = TextAlign.Center)
        Text(VERSION, color = Petrol, fontSize = 12.sp)
    }
}

/**
 * Shows the plug's name with a dot that is Teal when connected and Suave otherwise.
 */
@Composable
fun Cabecera(t: Tablero) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Image(
            painter = painterResource(R.drawable.triskel),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
        )
        Text(
            text = t.nombre,
            color = Texto,
            fontSize = 20.sp,
            fontFamily = Titulos,
            modifier = Modifier.weight(1f).padding(start = 10.dp),
        )
        Box(modifier = Modifier.size(9.dp).clip(CircleShape).background(if (t.conectada) Teal else Suave))
        Text(text = if (t.conectada) "conectada" else "sin conexión", color = Suave, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
    }
}

// Lista de programas: cada uno se edita al tocarlo y se prende o pausa con su interruptor.
@Composable
fun PantallaProgramas(t: Tablero, ordenar: (String) -> Unit, volver: () -> Unit) {
Column(
modifier = Modifier
    .fillMaxSize()
    .verticalScroll(rememberScrollState())
    .padding(18.dp),
verticalArrangement = Arrangement.spacedBy(12.dp),
) {
// Vuelta a la principal y estado de conexión.
Row {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .clickable { volver() }
            .padding(end = 8.dp),
    ) {
        Casita(OroClaro, Modifier.size(26.dp))
        Text("Principal", color = OroClaro, fontSize = 11.sp)
    }
    Spacer(Modifier.weight(1f))
    Box(
        Modifier
            .padding(top = 6.dp)
            .size(9.dp)
            .clip(CircleShape)
            .background(if (t.conectada) Teal else Suave)
    )
    Text(
        if (t.conectada) "conectada" else "sin conexión",
        color = Suave,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 6.dp, top = 2.dp),
    )
}

Text(
    "Programas",
    modifier = Modifier.fillMaxWidth(),
    color = Texto,
    fontSize = 24.sp,
    fontFamily = Titulos,
    textAlign = TextAlign.Center,
)
Text(
    "Cada programa prende el aparato a una hora y lo apaga a otra, los días que elijas. Si pausas o borras el que está prendiendo, termina su turno.",
    modifier = Modifier.fillMaxWidth(),
    color = Suave,
    fontSize = 14.sp,
    textAlign = TextAlign.Center,
)

if (t.sinHora) {
    Aviso(
        AVISO_SIN_HORA,
    )
}

// withIndex keeps the slot number of each used program, so tapping, the switch and delete act on
// the right slot even when free slots lie between them.
val ocupadas = t.alarmas.withIndex().filter { !it.value.libre }
// The first free slot, or -1 when every slot is used, which hides the "new program" row.
val libre = t.alarmas.indexOfFirst { it.libre }

for ((i, a) in ocupadas) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Niebla)
            .clickable { t.editando = i }
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        val tinta = if (a.activa) Texto else Suave
        Column(modifier = Modifier.weight(1f)) {
            Text(
                a.nombre.ifEmpty { "Programa ${i + 1}" },
                color = tinta,
                fontSize = 16.sp,
            )
            Text(
                horaTexto(a.prende) + " a " + horaTexto(a.apaga),
                color = tinta,
                fontSize = 26.sp,
                fontFamily = Titulos,
            )
            Text(
                diasTexto(a.dias) +
                    if (a.apaga < a.prende) " · apaga al día siguiente" else "",
                color = Suave,
                fontSize = 13.sp,
            )
        }
        Interruptor(a.activa) { prender ->
            ordenarAlarma(ordenar, i, a, prender)
        }
    }
    // Only sets borrando. The "B" order is sent from the confirmation dialog.
    Text(
        "Borrar programa",
        color = OroClaro,
        fontSize = 14.sp,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier
            .clickable { t.borrando = i }
            .padding(start = 14.dp, top = 2.dp, bottom = 4.dp),
    )
}

// Solo se ofrece uno nuevo si queda una casilla libre.
if (libre >= 0) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Petrol, RoundedCornerShape(16.dp))
            .clickable { t.editando = libre }
            .padding(14.dp),
    ) {
        Text("+ Nuevo programa", color = Suave, fontSize = 15.sp)
    }
}

Text(
    "NORTEFAB · $VERSION",
    modifier = Modifier.fillMaxWidth(),
    color = Petrol,
    fontSize = 12.sp,
    letterSpacing = 2.sp,
    textAlign = TextAlign.Center,
)
}
}

// Orden "G<número>;<alarma>" para prender o apagar la alarma i (numerada desde 1).
private fun ordenarAlarma(ordenar: (String) -> Unit, i: Int, alarma: Alarma, prender: Boolean) {
    // The index i starts at 0 and is sent plus one, so i = 0 sends "G1;…". The text sent always
    // has activa set to prender, whatever the alarm had.
    ordenar("G${i + 1};${alarma.copy(activa = prender).texto()}")
}

// Paso chico de los botones − y +.
@Composable
fun PasoChico(signo: String, alTocar: () -> Unit) {
    // Takes its tap action from the caller. ElegirHora uses four of these for the hour and minute.
    Box(Modifier.size(40.dp)
        .clip(RoundedCornerShape(12.dp)).background(Niebla)
        .clickable(onClick = alTocar),
        contentAlignment = Alignment.Center) {
        Text(signo, color = Texto, fontSize = 22.sp)
    }
}

// Casillero de nombre: máximo 16 letras.
@Composable
fun CampoNombre(valor: String, alCambiar: (String) -> Unit) {
    Column {
        Text("Nombre", color = Suave, fontSize = 13.sp)
        // An edit that would pass 16 characters is rejected whole, so a long paste leaves the old
        // text in place.
        BasicTextField(
            value = valor,
            onValueChange = { if (it.length <= 16) alCambiar(it) },
            singleLine = true,
            textStyle = TextStyle(color = Texto, fontSize = 17.sp),
            cursorBrush = SolidColor(Oro),
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                .clip(RoundedCornerShape(14.dp)).background(Noche)
                .border(1.dp, Petrol, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 13.dp))
    }
}

// Popup sin el ancho por defecto de la plataforma; se cierra con atrás o tocando afuera.
@Composable
fun Cuadro(alCerrar: () -> Unit, contenido: @Composable () -> Unit) {
    // This two-argument version calls the one-argument private Cuadro. Turning off
    // usePlatformDefaultWidth lets the column span the screen.
    Dialog(
        onDismissRequest = alCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Cuadro(contenido)
    }
}

// ====================== tarjeta de programa ======================

// Tarjeta para crear o editar el programa i del tablero; dias es una máscara
// de un bit por día (127 = todos los días).
@Composable
fun CuadroPrograma(t: Tablero, i: Int, ordenar: (String) -> Unit) {
    // The remember calls have no keys, so they capture the slot when the dialog enters
    // composition. Setting editando to -1 removes the dialog, so the next opening reads fresh
    // values. A free slot starts with all days (127) and the name "Programa i+1".
    val a = t.alarmas[i]
    val nueva = a.libre
    val prende = remember { mutableStateOf(a.prende) }
    val apaga = remember { mutableStateOf(a.apaga) }
    val dias = remember { mutableStateOf(if (nueva) 127 else a.dias) }
    val nombre = remember { mutableStateOf(if (nueva || a.nombre.isEmpty()) "Programa ${i + 1}" else a.nombre) }
    val falta = remember { mutableStateOf("") }
    Cuadro({ t.editando = -1 }) {
        ContenidoCuadroPrograma(nueva, nombre, prende, falta, apaga, dias, t, ordenar, i)
    }
}

// Cada bit de dias marca un día; cambiarlo borra el aviso, como un cambio de hora.
private fun alternarDia(index: Int, dias: MutableState<Int>, falta: MutableState<String>) {
    // xor flips one bit: 127 xor (1 shl 6) is 63, which removes Sunday.
    dias.value = dias.value xor (1 shl index)
    falta.value = ""
}

// Guarda el programa i en la toma y cierra el cuadro.
private fun guardarPrograma(
    ordenar: (String) -> Unit, i: Int, t: Tablero, dias: MutableState<Int>, falta: MutableState<String>,
    prende: MutableState<Int>, apaga: MutableState<Int>, nombre: MutableState<String>,
) {
    // Equal on and off times are refused with a message, and nothing is sent.
    falta.value = if (prende.value == apaga.value) "La luz no puede encenderse y apagarse a la misma hora." else ""
    if (falta.value.isNotEmpty()) return
    // The slot is read again here, so free and activa reflect the moment of saving. The name
    // passes through nombreValido only at this point, so the field may hold characters that are
    // later stripped.
    val a = t.alarmas[i]
    // A new program goes in switched on; an edited one keeps its switch.
    ordenarAlarma(ordenar, i, Alarma(a.activa, prende.value, apaga.value, dias.value, nombreValido(nombre.value, i)), a.libre || a.activa)
    t.editando = -1
}

// Contenido del cuadro para crear o editar un programa.
@Composable
private fun ContenidoCuadroPrograma(nueva: Boolean, nombre: MutableState<String>, prende: MutableState<Int>, falta: MutableState<String>, apaga: MutableState<Int>, dias: MutableState<Int>, t: Tablero, ordenar: (String) -> Unit, i: Int) {
        // A title, the name field, the two time pickers, the day buttons, any error and the
        // Cancelar and Guardar buttons, in that order.
        Text(if (nueva) "Nuevo programa" else "Programa", color = Texto, fontSize = 22.sp, fontFamily = Titulos)

        CampoNombre(nombre.value) { nombre.value = it }

        Rotulo("Prende a las")
        // Changing either time clears the error text, so a refused save stops showing once the
        // user adjusts.
        ElegirHora(prende.value) { prende.value = it; falta.value = "" }

        Rotulo("Apaga a las")
        ElegirHora(apaga.value) { apaga.value = it; falta.value = "" }

        // Si apaga antes de la hora en que prende, el programa cruza la medianoche.
        if (apaga.value < prende.value) {
            Text("Apaga al día siguiente.", color = Suave, fontSize = 13.sp)
        }

        Rotulo("Días")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DIAS.forEachIndexed { index, dia ->
                // Cada bit de dias marca un día de la semana, en el orden de DIAS.
                val encendido = dias.value and (1 shl index) != 0
                Box(
                    Modifier
                        .weight(1f)
                        .height(38.dp)
                        .clip(CircleShape)
                        .background(if (encendido) Oro else Niebla)
                        .clickable { alternarDia(index, dias, falta) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        dia,
                        color = if (encendido) Color(0xFF1B1408) else Suave,
                        fontSize = 14.sp,
                        fontWeight = if (encendido) FontWeight.Medium else FontWeight.Normal,
                    )
                }
            }
        }

        // falta is set only by guardarPrograma and cleared by any change to the times or days.
        if (falta.value.isNotEmpty()) {
            Text(falta.value, color = Alerta, fontSize = 14.sp)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Boton("Cancelar", Noche2, Texto, Modifier.weight(1f), Petrol) {
                t.editando = -1
            }
            Boton("Guardar", Oro, Color(0xFF1B1408), Modifier.weight(1f)) {
                guardarPrograma(ordenar, i, t, dias, falta, prende, apaga, nombre)
            }
        }
    
}

// =====================================================================
// BORRAR PROGRAMA (confirmación)
// =====================================================================
@Composable
fun CuadroBorrar(t: Tablero, i: Int, ordenar: (String) -> Unit) {
    // Confirms before sending. The text names the program and its hours, using "Programa i+1" when
    // the name is empty.
    val a = t.alarmas[i]
    Cuadro({ t.borrando = -1 }) {
        Text("Borrar programa", fontSize = 22.sp, fontFamily = Titulos, color = Texto)
        val nom = if (a.nombre.isEmpty()) "Programa ${i + 1}" else a.nombre
        Text(
            "\"$nom\" (${horaTexto(a.prende)} a ${horaTexto(a.apaga)}) se borra de la toma.",
            fontSize = 15.sp, color = Suave
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Boton("Cancelar", Noche2, Texto,
                   Modifier.weight(1f), borde = Petrol) { t.borrando = -1 }
            Boton("Borrar", Oro, Color(0xFF1B1408),
                  Modifier.weight(1f)) {
                // Slots are numbered from 1 in the order, so slot 0 sends "B1". The dialog closes
                // at once, without waiting for the plug's reply.
                ordenar("B${i + 1}")
                t.borrando = -1
            }
        }
    }
}

// ---- pantalla principal ----
@Composable
fun PantallaPrincipal(
    t: Tablero, ordenar: (String) -> Unit, reconectar: () -> Unit, cambiar: () -> Unit
) {
    // Shows the header and warnings, the plug's state with one action button, a summary that opens
    // the program list, and a button to change plugs.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Cabecera(t)
        // The "Reconectar" action appears only when the warning was raised with reconectar set.
        if (t.aviso.isNotEmpty()) Aviso(t.aviso, if (t.avisoReconectar) "Reconectar" else null, reconectar)
        if (t.avisoToma.isNotEmpty()) Aviso(avisoLargo(t.avisoToma), "Visto") { ordenar("V") }
        if (t.sinHora) {
            Aviso(
                AVISO_SIN_HORA
            )
        }

        // --- tarjeta de la toma: el protagonista visual ---
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Noche2)
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (t.hora.isNotEmpty()) {
                Text(
                    "Hora de la toma  ${t.hora}", Modifier.padding(bottom = 8.dp), color = Suave, fontSize = 14.sp
                )
            }
            Text(
                "APARATO ENCHUFADO", color = Suave, fontSize = 13.sp, letterSpacing = 1.sp
            )
            Text(
                if (t.encendido) "Encendido" else "Apagado",
                color = if (t.encendido) Teal else Texto,
                fontSize = 52.sp,
                fontFamily = Titulos,
            )
            if (t.encendido && t.amperes.isNotEmpty()) {
                Text(t.amperes, color = Suave, fontSize = 16.sp)
            }
            // The first true case wins, so a fault hides the manual and schedule text. For
            // example, in manual mode while off with next event "Prende: 8:00", this gives "Manual
            // · prende hoy a las 8:00".
            val sub = when {
                t.falla -> "Falla por sobrecarga"
                t.aMano && t.encendido -> "Manual · sigue prendida hasta que la apagues"
                t.aMano && t.proximo.isNotEmpty() -> "Manual · ${proximoLargo(t.proximo).lowercase()}"
                t.aMano -> "Manual"
                t.proximo.isNotEmpty() -> proximoLargo(t.proximo)
                t.sinHora -> "Sin hora: solo a mano"
                else -> "Sin programa"
            }
            Text(
                sub,
                color = if (t.falla) Alerta else Suave,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            // en falla, "Reiniciar Programas" en vez de "Prender"
            when {
                // A fault offers "R". Otherwise "A" turns the plug off when it is on, and "E"
                // turns it on.
                t.falla -> Boton("Reiniciar Programas", Oro, Color(0xFF1B1408), Modifier.fillMaxWidth(), alTocar = { ordenar("R") })
                t.encendido -> Boton("Apagar", Noche2, Texto, Modifier.fillMaxWidth(), borde = Petrol, alTocar = { ordenar("A") })
                else -> Boton("Prender", Oro, Color(0xFF1B1408), Modifier.fillMaxWidth(), alTocar = { ordenar("E") })
            }
        }

        // --- resumen de programas ---
        Rotulo("Programas")
        // Counts programs that are switched on and have at least one day set.
        val actuales = t.alarmas.count { it.activa && it.dias != 0 }
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Noche2)
                .clickable { t.pantalla = "programas" }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                when {
                    // With no time on the plug, this text replaces the count of active programs.
                    t.sinHora -> Text(
                        "Sin hora: los programas no actúan", color = Suave, fontSize = 15.sp
                    )

                    actuales == 0 -> Text("Sin programa", color = Suave, fontSize = 15.sp)
                    else -> {
                        Text(
                            if (actuales == 1) "1 programa activo" else "$actuales programas activos",
                            color = Texto,
                            fontSize = 16.sp,
                        )
                        if (t.proximo.isNotEmpty()) {
                            Text(
                                proximoLargo(t.proximo), color = Suave, fontSize = 13.sp
                            )
                        }
                    }
                }
            }
            Box(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, Oro, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp), contentAlignment = Alignment.Center
            ) {
                Text(
                    "Programas",
                    color = OroClaro,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp,
                )
            }
        }

        // Runs cambiarToma, which closes this link and starts a new search.
        Boton("Cambiar de toma", Noche2, Texto, Modifier.fillMaxWidth(), borde = Petrol, alTocar = cambiar)
        Text(
            "ACMEWORKS · $VERSION", Modifier.fillMaxWidth(), color = Petrol, fontSize = 12.sp, letterSpacing = 2.sp, textAlign = TextAlign.Center
        )
    }
}

/**
 * Draws the dialog's rounded card. verticalScroll sits before clip and background, so tall content
 * scrolls inside the outer padding.
 */
@Composable
private fun Cuadro(contenido: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 24.dp)
            .verticalScroll(rememberScrollState()).clip(RoundedCornerShape(22.dp))
            .background(Noche2).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { contenido() }
}

// Hour and minute steppers; each value wraps around (hours within the day, minutes within the hour).
@Composable
fun ElegirHora(minutos: Int, alCambiar: (Int) -> Unit) {
    // The value is minutes since midnight, split into an hour and a minute.
    val hora = minutos / 60
    val minuto = minutos % 60
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Adding 23 instead of subtracting 1 keeps the value from going negative, so hour 0 steps
        // back to 23. The minute is kept.
        PasoChico("−") { alCambiar(((hora + 23) % 24) * 60 + minuto) }
        Text(String.format(Locale.US, "%d", hora), color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        PasoChico("+") { alCambiar(((hora + 1) % 24) * 60 + minuto) }
        Text(":", color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        // The minute wraps within the hour without carrying: 7:00 minus one gives 7:59, and 7:59
        // plus one gives 7:00.
        PasoChico("−") { alCambiar(hora * 60 + (minuto + 59) % 60) }
        Text(String.format(Locale.US, "%02d", minuto), color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        PasoChico("+") { alCambiar(hora * 60 + (minuto + 1) % 60) }
    }
}
