/*
 * Ble calls these for scan results and the end of a scan, connection steps and failures, and the
 * texts of ESTADO, MENSAJE, AVISO and the program slots.
 */
package net.alraro.toma

import android.bluetooth.BluetoothDevice

/**
 * Lo que el radio (Ble) cuenta, siempre en el hilo principal.
 */
interface Oyente {
    fun paso(texto: String)
    fun encontrada(aparato: BluetoothDevice, nombre: String)
    fun busquedaTerminada()
    fun conectada()
    fun desconectada()
    fun fallo(texto: String)
    fun aviso(texto: String, reconectar: Boolean = false)
    fun estado(texto: String)
    fun avisoToma(texto: String)
    fun mensaje(texto: String, alEntrar: Boolean)
    fun alarma(i: Int, texto: String)
}
