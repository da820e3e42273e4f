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
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- paleta ----
private val Noche2 = Color(0xFF0B2230)
private val Petrol = Color(0xFF205165)
private val Oro = Color(0xFFD9A85A)
private val OroClaro = Color(0xFFEFCB8C)
private val Teal = Color(0xFF6FCFC3)
private val Texto = Color(0xFFEAF2F4)
private val Suave = Color(0xFF9DB4BD)
private val Alerta = Color(0xFFF0B46A)
private val Titulos = FontFamily.Serif

// ---- pantalla principal ----
@Composable
fun PantallaPrincipal(
    t: Tablero, ordenar: (String) -> Unit, reconectar: () -> Unit, cambiar: () -> Unit
) {
    // Padding comes after verticalScroll, so it scrolls with the content rather than staying fixed
    // at the edges.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Cabecera(t)
        // With avisoReconectar false the label passed is null, so no "Reconectar" action is
        // offered with the notice.
        if (t.aviso.isNotEmpty()) Aviso(t.aviso, if (t.avisoReconectar) "Reconectar" else null, reconectar)
        // "Visto" sends "V" through ordenar to acknowledge the outlet's notice.
        if (t.avisoToma.isNotEmpty()) Aviso(avisoLargo(t.avisoToma), "Visto") { ordenar("V") }
        if (t.sinHora) {
            Aviso(
                "La toma no tiene hora: solo funciona a mano. La app se la manda al conectar; si vuelve a " +
                    "pasar, revisa la pila del reloj."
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
            // An empty hora hides the line instead of showing a bare label.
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
            // Current is shown only while on and only when a reading exists.
            if (t.encendido && t.amperes.isNotEmpty()) {
                Text(t.amperes, color = Suave, fontSize = 16.sp)
            }
            // Branch order decides the subtitle: an overload fault hides every other state, a
            // manual outlet that is on ignores any next program, and "Sin hora" shows only when
            // there is no next program to report.
            val sub = when {
                t.falla -> "Falla por sobrecarga"
                t.aMano && t.encendido -> "Manual · sigue prendida hasta que la apagues"
                // Lowercased so the sentence reads on after "Manual ·".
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
                // The fault check comes before encendido, so a faulted outlet offers only "R"
                // (restart programs), even if it still reports on.
                t.falla -> Boton("Reiniciar Programas", Oro, Color(0xFF1B1408), Modifier.fillMaxWidth(), alTocar = { ordenar("R") })
                t.encendido -> Boton("Apagar", Noche2, Texto, Modifier.fillMaxWidth(), borde = Petrol, alTocar = { ordenar("A") })
                else -> Boton("Prender", Oro, Color(0xFF1B1408), Modifier.fillMaxWidth(), alTocar = { ordenar("E") })
            }
        }

        // --- resumen de programas ---
        Rotulo("Programas")
        // Only active programs with a nonzero dias value are counted; the same count sets the
        // summary text below.
        val actuales = t.alarmas.count { it.activa && it.dias != 0 }
        // Tapping sets t.pantalla directly to switch screens. clickable comes before padding, so
        // the padded area also responds.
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
                    // With no clock time the count is ignored, since programs cannot run without
                    // it.
                    t.sinHora -> Text(
                        "Sin hora: los programas no actúan", color = Suave, fontSize = 15.sp
                    )

                    actuales == 0 -> Text("Sin programa", color = Suave, fontSize = 15.sp)
                    else -> {
                        // Singular and plural differ: 1 gives "1 programa activo", 3 gives "3
                        // programas activos".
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

        Boton("Cambiar de toma", Noche2, Texto, Modifier.fillMaxWidth(), borde = Petrol, alTocar = cambiar)
        Text(
            "ACMEWORKS · app 0.5", Modifier.fillMaxWidth(), color = Petrol, fontSize = 12.sp, letterSpacing = 2.sp, textAlign = TextAlign.Center
        )
    }
}
