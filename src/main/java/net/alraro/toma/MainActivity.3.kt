package net.alraro.toma

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colores y piezas reutilizables.

private val Noche2 = Color(0xFF0B2230)

private val Petrol = Color(0xFF205165)

private val Oro = Color(0xFFD9A85A)

private val Teal = Color(0xFF6FCFC3)

private val Texto = Color(0xFFEAF2F4)

private val Suave = Color(0xFF9DB4BD)

private val Titulos = FontFamily.Serif

// Pantalla de inicio: conectar y, si hace falta, elegir entre las tomas encontradas.

@Composable
fun PantallaInicio(
    t: Tablero,
    alConectar: () -> Unit,
    alElegir: (BluetoothDevice, String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The image is decorative, with no content description; the title text carries the
        // meaning.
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
            // Taps while t.conectando is true are ignored, so repeated presses cannot start a
            // second connection; the button itself stays enabled.
            if (!t.conectando) alConectar()
        }
        // The found list appears only when t.elegir is set; otherwise t.encontradas is not shown
        // at all.
        if (t.elegir) {
            for ((d, nota) in t.encontradas) {
                // Only the label gets the suffix; alElegir still receives the bare note, so the
                // marker never leaks into what the caller stores or shows.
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
        Text("app 0.5", color = Petrol, fontSize = 12.sp)
    }
}

@Composable
fun Cabecera(t: Tablero) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Image(
            painter = painterResource(R.drawable.triskel),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
        )
        // weight(1f) gives the name all leftover width, pushing the dot and status text to the
        // right edge.
        Text(
            text = t.nombre,
            color = Texto,
            fontSize = 20.sp,
            fontFamily = Titulos,
            modifier = Modifier.weight(1f).padding(start = 10.dp),
        )
        // Dot colour and status text both read t.conectada, so they always agree.
        Box(modifier = Modifier.size(9.dp).clip(CircleShape).background(if (t.conectada) Teal else Suave))
        Text(text = if (t.conectada) "conectada" else "sin conexión", color = Suave, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp))
    }
}
