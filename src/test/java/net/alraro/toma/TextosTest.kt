/*
 * Checks the pure text helpers against fixed inputs.
 */
package net.alraro.toma

import org.junit.Assert.assertEquals
import org.junit.Test

class TextosTest {
    @Test
    fun proximoLargo() {
        // proximoLargo turns "Apaga: HH:MM" into today and spells out a known day abbreviation; an
        // unknown one, like Xyz, passes through as it is.
        assertEquals("Apaga hoy a las 23:00", proximoLargo("Apaga: 23:00"))
        assertEquals("Prende el miércoles a las 7:30", proximoLargo("Prende: Mié 7:30"))
        assertEquals("Prende Xyz a las 7:30", proximoLargo("Prende: Xyz 7:30"))
        assertEquals("", proximoLargo(""))
    }

    @Test
    fun avisoLargo() {
        assertEquals("La toma está encendido manualmente desde las 18:30. ¿Sigue haciendo falta?",
            avisoLargo("encendido manualmente desde las 18:30"))
        assertEquals("Hubo un corte de luz: Riego no ejecutado", avisoLargo("corte de luz: Riego No ejecutado"))
        assertEquals("Hubo un corte de luz: Riego ejecutado en parte", avisoLargo("corte de luz: Riego Ejecutado Parcial"))
        assertEquals("otra cosa", avisoLargo("otra cosa"))
    }

    @Test
    fun diasTexto() {
        // diasTexto reads a bitmask with Monday as bit 0: 31 is Monday to Friday, 96 the weekend
        // and 127 every day. Other sets list initials, so 2+4+32 gives Tuesday, Wednesday and
        // Saturday.
        assertEquals("de lunes a viernes", diasTexto(31))
        assertEquals("fines de semana", diasTexto(96))
        assertEquals("todos los días", diasTexto(127))
        assertEquals("M M S", diasTexto(2 + 4 + 32))
        assertEquals("", diasTexto(0))
    }

    @Test
    fun nombreValido() {
        // Strips ;, " and \, trims the result and keeps 16 characters; when nothing is left it
        // gives "Programa " plus the index plus one.
        assertEquals("Riego", nombreValido("  Ri;e\"g\\o ", 0))
        assertEquals("Programa 3", nombreValido(" ; ", 2))
        assertEquals("1234567890123456", nombreValido("   12345678901234567", 0))
    }

    @Test
    fun horaTexto() {
        // Takes minutes of the day: 605 is 10 h 5 min, and the hour is not padded.
        assertEquals("10:05", horaTexto(605))
        assertEquals("0:00", horaTexto(0))
    }
}
