package net.alraro.toma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file is the last piece of the main activity's top-level declarations. It holds the palette,
// the title font, and the delete-program dialog.
// Members used here but declared in other parts of the file:
//   fun horaTexto(minutos: Int): String
//   @Composable fun Boton(texto: String, fondo: Color, letra: Color, modifier: Modifier, borde: Color?, alTocar: () -> Unit)
//   @Composable fun Cuadro(alCerrar: () -> Unit, contenido: @Composable () -> Unit)
private val Noche2 = Color(0xFF0B2230)
private val Petrol = Color(0xFF205165)
private val Oro = Color(0xFFD9A85A)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)
private val Titulos = FontFamily.Serif

// =====================================================================
// BORRAR PROGRAMA (confirmación)
// =====================================================================
@Composable
fun CuadroBorrar(t: Tablero, i: Int, ordenar: (String) -> Unit) {
    // i must be a valid index into t.alarmas or this throws.
    val a = t.alarmas[i]
    Cuadro({ t.borrando = -1 }) {
        Text("Borrar programa", fontSize = 22.sp, fontFamily = Titulos, color = Texto)
        // An empty name falls back to the position, e.g. index 2 shows "Programa 3".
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
                // The command uses the 1-based program number, so index 0 sends "B1", matching the
                // "Programa ${i + 1}" label.
                ordenar("B${i + 1}")
                // Cleared only after the command is sent, using the same -1 that dismissing or
                // Cancelar sets.
                t.borrando = -1
            }
        }
    }
}
