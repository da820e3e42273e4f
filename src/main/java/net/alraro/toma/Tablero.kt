/*
 * Every property is Compose snapshot state, so a write makes whatever reads that field recompose;
 * the class holds values only and has no logic of its own.
 */
package net.alraro.toma

import android.bluetooth.BluetoothDevice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lo que muestran las pantallas: la activity y el radio lo escriben, Compose lo lee.
 */
class Tablero {
    var enPrincipal by mutableStateOf(false)
    var pantalla by mutableStateOf("principal")  // "principal" o "programas"
    var editando by mutableStateOf(-1)  // programa abierto en el editor, -1 ninguno
    var borrando by mutableStateOf(-1)  // programa por borrar, -1 ninguno
    var conectada by mutableStateOf(false)
    var conectando by mutableStateOf(false)
    var elegir by mutableStateOf(false)
    var nombre by mutableStateOf("")
    var nota by mutableStateOf("")
    var aviso by mutableStateOf("")
    var avisoReconectar by mutableStateOf(false)
    var avisoToma by mutableStateOf("")
    var ultima by mutableStateOf<String?>(null)
    var encendido by mutableStateOf(false)
    var aMano by mutableStateOf(false)
    var sinHora by mutableStateOf(false)
    var hora by mutableStateOf("")
    var proximo by mutableStateOf("")
    var amperes by mutableStateOf("")
    var falla by mutableStateOf(false)
    /**
     * Each device found, paired with the name shown for it.
     */
    val encontradas = mutableStateListOf<Pair<BluetoothDevice, String>>()
    /**
     * Filled from the start with N_ALARMAS default Alarma values, so every zero-based slot index
     * already has an entry.
     */
    val alarmas = mutableStateListOf(*Array(N_ALARMAS) { Alarma() })
}
