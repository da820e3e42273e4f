package net.alraro.toma

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// ===== Paleta =====
private val Noche = Color(0xFF071720)
private val Niebla = Color(0xFF133647)
private val Petrol = Color(0xFF205165)
private val Oro = Color(0xFFD9A85A)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)

// Orden "G<número>;<alarma>" para prender o apagar la alarma i (numerada desde 1).
private fun ordenarAlarma(ordenar: (String) -> Unit, i: Int, alarma: Alarma, prender: Boolean) {
    // The index i starts at 0 and is sent plus one, so i = 0 sends "G1;…". The text sent always
    // has encendida set to prender, whatever the alarm had.
    ordenar("G${i + 1};${alarma.copy(encendida = prender).texto()}")
}

// Paso chico de los botones − y +.
@Composable
fun PasoChico(signo: String, alTocar: () -> Unit) {
    // The clip comes before clickable, so the touch ripple keeps the rounded corners.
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
        // Any edit that would exceed 16 characters is dropped whole, not cut down. Pasting 20
        // characters into an empty field leaves it empty. Length counts UTF-16 units, so some
        // emoji count as two.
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
    Dialog(
        onDismissRequest = alCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The outer 16dp padding comes before the clip and sets the gap to the screen edge. The
        // 22dp padding is inside the background.
        Box(
            Modifier.fillMaxWidth().padding(16.dp)
                .clip(RoundedCornerShape(26.dp)).background(Niebla)
                .padding(22.dp)
        ) { contenido() }
    }
}
