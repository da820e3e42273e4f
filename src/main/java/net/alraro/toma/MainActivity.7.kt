package net.alraro.toma

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Noche2 = Color(0xFF0B2230)
private val Niebla = Color(0xFF133647)
private val Petrol = Color(0xFF205165)
private val Oro = Color(0xFFD9A85A)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)
private val Alerta = Color(0xFFF0B46A)

private val DIAS = listOf("L", "M", "M", "J", "V", "S", "D")
private val Titulos = FontFamily.Serif

// Contenido del cuadro para crear o editar un programa.
@Composable
private fun ContenidoCuadroPrograma(nueva: Boolean, nombre: MutableState<String>, prende: MutableState<Int>, falta: MutableState<String>, apaga: MutableState<Int>, dias: MutableState<Int>, t: Tablero, ordenar: (Int) -> Unit, i: Int) {
        Text(if (nueva) "Nuevo programa" else "Programa", color = Texto, fontSize = 22.sp, fontFamily = Titulos)

        CampoNombre(nombre.value) { nombre.value = it }

        Rotulo("Prende a las")
        // Any change of hour clears the warning in falta, so a message from an earlier save
        // attempt does not stay on screen.
        ElegirHora(prende.value) { prende.value = it; falta.value = "" }

        Rotulo("Apaga a las")
        ElegirHora(apaga.value) { apaga.value = it; falta.value = "" }

        // Si apaga antes de la hora en que prende, el programa cruza la medianoche.
        if (apaga.value < prende.value) {
            // The test is strict, so equal on and off hours show no note.
            Text("Apaga al día siguiente.", color = Suave, fontSize = 13.sp)
        }

        Rotulo("Días")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // DIAS holds two "M" labels, so a day is told apart by its index, not its letter.
            // Index 0 maps to bit 0, so dias = 5 (bits 0 and 2) lights L and the second M.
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

        // An empty falta means there is no warning, so nothing is drawn.
        if (falta.value.isNotEmpty()) {
            Text(falta.value, color = Alerta, fontSize = 14.sp)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Boton("Cancelar", Noche2, Texto, Modifier.weight(1f), Petrol) {
                // Cancelar only sets t.editando to -1. The edited values are left in their states
                // and are not passed to guardarPrograma.
                t.editando = -1
            }
            Boton("Guardar", Oro, Color(0xFF1B1408), Modifier.weight(1f)) {
                guardarPrograma(ordenar, i, t, dias, falta, prende, apaga, nombre)
            }
        }
    
}
