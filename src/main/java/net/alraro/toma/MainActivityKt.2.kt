package net.alraro.toma

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

private val Noche2 = Color(0xFF0B2230)
private val Texto = Color(0xFFEAF2F4)
private val Titulos = FontFamily.Serif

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
    // Expects 0..1439; a negative input would give negative hour and minute digits.
    val hora = minutos / 60
    val minuto = minutos % 60
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Adding 23 instead of subtracting 1 keeps the value non-negative, so 0:05 steps back to
        // 23:05 (1385) rather than a negative hour.
        PasoChico("−") { alCambiar(((hora + 23) % 24) * 60 + minuto) }
        // Locale.US keeps the digits ASCII whatever the device locale.
        Text(String.format(Locale.US, "%d", hora), color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        PasoChico("+") { alCambiar(((hora + 1) % 24) * 60 + minuto) }
        Text(":", color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        // Minutes wrap within the same hour without carrying, so 10:00 steps back to 10:59 (659),
        // not 9:59.
        PasoChico("−") { alCambiar(hora * 60 + (minuto + 59) % 60) }
        Text(String.format(Locale.US, "%02d", minuto), color = Texto, fontSize = 36.sp, fontFamily = Titulos)
        PasoChico("+") { alCambiar(hora * 60 + (minuto + 1) % 60) }
    }
}
