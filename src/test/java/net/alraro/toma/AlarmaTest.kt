/*
 * Checks Alarma's line form both ways: texto writes the flag, the on and off times as zero-padded
 * HHMM (18*60+30 gives 1830), the days and the name. de reads a line back, keeps any ';' inside
 * the name and turns a bad day field into 0. It returns null for too few fields or for bad times.
 */
package net.alraro.toma

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlarmaTest {
    @Test
    fun textoYDe() {
        val a = Alarma(true, 18 * 60 + 30, 23 * 60, 31, "Riego")
        assertEquals("1;1830;2300;31;Riego", a.texto())
        assertEquals(a, Alarma.de(a.texto()))
        assertEquals("0;0705;0000;0;", Alarma(prende = 7 * 60 + 5, apaga = 0).texto())
        // A name holding ';' stays whole.
        assertEquals("a;b", Alarma.de("1;1830;2300;31;a;b")!!.nombre)
        // No name, a bad day field.
        assertEquals(Alarma(false, 18 * 60, 23 * 60, 0, ""), Alarma.de("0;1800;2300;x"))
    }

    @Test
    fun lineasMalas() {
        assertNull(Alarma.de("1;1830;2300"))
        assertNull(Alarma.de(""))
        assertNull(Alarma.de("1;18:30;2300;31;Riego"))
        assertNull(Alarma.de("1;1830;xx;31;Riego"))
    }
}
