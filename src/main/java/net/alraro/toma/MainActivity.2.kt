package net.alraro.toma

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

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
 * The order matches the mask bits in diasTexto, with bit 0 as Monday.
 */
val DIAS = listOf("L", "M", "M", "J", "V", "S", "D")
const val N_ALARMAS = 8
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
    // Trimming before take(16) keeps leading spaces from using up the 16 letters.
    val limpio = crudo.filter { it != ';' && it != '"' && it != '\\' }.trim().take(16)
    // indice starts at 0, so index 0 gives "Programa 1".
    return if (limpio.isEmpty()) "Programa ${indice + 1}" else limpio
}

// Minutos desde medianoche a "H:MM".
fun horaTexto(minutos: Int): String {
    // Locale.US keeps the digits ASCII. Hours are not padded, so 605 gives "10:05".
    return "${minutos / 60}:" + "%02d".format(Locale.US, minutos % 60)
}

// Máscara de días (bit 0 = lunes) a texto.
fun diasTexto(dias: Int): String {
    // 31 is bits 0 to 4 (Monday to Friday), 96 is bits 5 and 6 (weekend), and 127 is all seven
    // days. Other masks list the letters, so Tuesday and Wednesday both show as "M". A mask of 0
    // gives an empty string.
    return when (dias) {
        31 -> "de lunes a viernes"
        96 -> "fines de semana"
        127 -> "todos los días"
        else -> DIAS.filterIndexed { i, _ -> dias and (1 shl i) != 0 }.joinToString(" ")
    }
}

// Convierte el próximo evento (qué, día opcional y hora) en una frase completa.
fun proximoLargo(p: String): String {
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
    // Expects "what: time" or "what: Day time", split on single spaces. For example, "Riego: Lun
    // 7:30" becomes "Riego el lunes a las 7:30". Any other word count is returned as is.
    return when (partes.size) {
        2 -> "$que hoy a las ${partes[1]}"
        // An unknown day abbreviation is kept as it came.
        3 -> "$que ${dias[partes[1]] ?: partes[1]} a las ${partes[2]}"
        else -> p
    }
}

// Amplía los avisos cortos de la toma en frases más claras.
fun avisoLargo(a: String): String {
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
        // Only the width sets the scale, so the canvas should be square. For example, 48 px wide
        // gives k = 2.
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
            // The walls stop at y 10, so their stroke reaches the sloped roof line.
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
