package net.alraro.toma

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ====================== tarjeta de programa ======================

// Tarjeta para crear o editar el programa i del tablero; dias es una máscara
// de un bit por día (127 = todos los días).
@Composable
fun CuadroPrograma(t: Tablero, i: Int, ordenar: (String) -> Unit) {
    val a = t.alarmas[i]
    val nueva = a.libre
    var prende by remember { mutableStateOf(a.prende) }
    var apaga by remember { mutableStateOf(a.apaga) }
    // A new program starts with all seven day bits set, 127 = 0b1111111.
    var dias by remember { mutableStateOf(if (nueva) 127 else a.dias) }
    var nombre by remember { mutableStateOf(if (nueva || a.nombre.isEmpty()) "Programa ${i + 1}" else a.nombre) }
    var falta by remember { mutableStateOf("") }
    Cuadro({ t.editando = -1 }) {
        Text("Programa ${i + 1}" + if (nueva) " · nuevo" else "", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(nombre, { nombre = it }, label = { Text("Nombre (opcional)") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("La luz se enciende a las ", Modifier.weight(1f), fontWeight = FontWeight.Medium)
            // Input that does not parse as an integer is dropped, so the field keeps its last
            // number and cannot be left empty. No hour range is checked here.
            OutlinedTextField(prende.toString(), { v -> v.toIntOrNull()?.let { prende = it } },
                singleLine = true, modifier = Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text("y se apaga a las ", Modifier.weight(1f), fontWeight = FontWeight.Medium)
            OutlinedTextField(apaga.toString(), { v -> v.toIntOrNull()?.let { apaga = it } },
                singleLine = true, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        for ((b, d) in DIAS.withIndex()) {
            // Bit b of dias matches the day at index b in DIAS.
            val on = dias and (1 shl b) != 0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = on,
                    onCheckedChange = { v -> dias = if (v) dias or (1 shl b) else dias and (1 shl b).inv() })
                Text(d)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button({
                // Equal on and off times are the only rejected input. A message in falta blocks
                // sending and closing.
                falta = if (prende == apaga) "La luz no puede encenderse y apagarse a la misma hora." else ""
                if (falta.isEmpty()) {
                    // Sends one comma-separated command, for example "P,0,7,19,127,Programa 1" for
                    // slot 0 on every day.
                    ordenar("P,$i,$prende,$apaga,$dias,${nombre.trim()}")
                    t.editando = -1
                }
            }) { Text(if (nueva) "Programar" else "Guardar") }
            Spacer(Modifier.weight(0.5f))
            if (!nueva) TextButton({
                // Only an existing program can be deleted, with the command "L,i,1".
                ordenar("L,$i,1")
                t.editando = -1
            }, colors = ButtonDefaults.textButtonColors(contentColor = Color.Red)) { Text("Borrar") }
        }
        if (falta.isNotEmpty()) Text(falta, color = Color.Red, style = MaterialTheme.typography.bodySmall)
    }
}
