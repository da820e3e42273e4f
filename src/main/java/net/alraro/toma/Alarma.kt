/*
 * Holds a scheduled alarm with on and off times in minutes since midnight, and turns it into or
 * back from one semicolon-separated text line; texto() writes the times as HHMM and de() converts
 * them back to minutes.
 */
package net.alraro.toma

import java.util.Locale

// Una alarma programada: hora de prender y hora de apagar.
data class Alarma(
    val activa: Boolean = false,
    val prende: Int = 18 * 60,   // minutos desde medianoche
    val apaga: Int = 23 * 60,
    val dias: Int = 0,
    val nombre: String = "",
) {
    // Alarma libre: inactiva y sin días.
    val libre: Boolean get() = !activa && dias == 0

    // Formato posicional: "act;HHMM;HHMM;dias;nombre".
    fun texto(): String =
        "%d;%02d%02d;%02d%02d;%d;%s".format(
            Locale.US,
            if (activa) 1 else 0, prende / 60, prende % 60, apaga / 60, apaga % 60, dias, nombre
        )

    companion object {
        fun de(texto: String): Alarma? {
            // The limit of 5 keeps any ';' inside the name in the last field.
            val p = texto.split(";", limit = 5)
            // The name is optional, but fewer than four fields gives null.
            if (p.size < 4) return null
            // HHMM is read as one number, so "1830" becomes 18*60+30 = 1110 minutes.
            val prende = p[1].toIntOrNull() ?: return null
            val apaga = p[2].toIntOrNull() ?: return null
            // An unreadable day count falls back to 0, and any first field other than "1" makes
            // the alarm inactive.
            return Alarma(
                activa = p[0] == "1",
                prende = (prende / 100) * 60 + prende % 100,
                apaga = (apaga / 100) * 60 + apaga % 100,
                dias = p[3].toIntOrNull() ?: 0,
                nombre = p.getOrElse(4) { "" },
            )
        }
    }
}
