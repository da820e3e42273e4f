package net.alraro.toma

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Niebla = Color(0xFF133647)
private val Petrol = Color(0xFF205165)
private val OroClaro = Color(0xFFEFCB8C)
private val Teal = Color(0xFF6FCFC3)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)
private val Titulos = FontFamily.Serif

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
        "La toma no tiene hora: solo funciona a mano. La app se la manda al conectar; si vuelve a pasar, revisa la pila del reloj.",
    )
}

// withIndex keeps each program's slot index, so editing, deleting and the switch all act on slot i
// rather than on its position among the occupied rows. Default names use that slot number too, so
// "Programa 3" can follow "Programa 1" when slot two is free.
val ocupadas = t.alarmas.withIndex().filter { !it.value.libre }
// indexOfFirst gives -1 when every slot is taken, and that hides the new-program box. Otherwise a
// new program goes into the lowest free slot.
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
        // Paused programs are drawn in the muted color.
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
            // An off time earlier than the on time means the run crosses midnight. For example, on
            // at 22:00 and off at 06:00 ends the next morning. Equal times get no note.
            Text(
                diasTexto(a.dias) +
                    if (a.apaga < a.prende) " · apaga al día siguiente" else "",
                color = Suave,
                fontSize = 13.sp,
            )
        }
        // The switch sends a command for slot i with a copy that changes only activa. It does not
        // change a here, so the row redraws only once t reports the new state.
        Interruptor(a.activa) { prender ->
            ordenar(programa(i, a.copy(activa = prender)))
        }
    }
    // This only sets t.borrando to i. The screen sends no delete command itself.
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
    "NORTEFAB · app 0.5",
    modifier = Modifier.fillMaxWidth(),
    color = Petrol,
    fontSize = 12.sp,
    letterSpacing = 2.sp,
    textAlign = TextAlign.Center,
)
}
}
