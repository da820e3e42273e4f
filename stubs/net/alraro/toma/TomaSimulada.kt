// Stand-in for the outlet (the "toma"), used under Robolectric in place of the real device.
// It plays the outlet through Robolectric's Bluetooth shadows as ../shared/toma.md lays out.
package net.alraro.toma

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class TomaSimulada(val nombre: String, direccion: String = "5A:70:4D:A0:00:01") {
    val adaptador = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
    val aparato: BluetoothDevice = adaptador.getRemoteDevice(direccion)

    // Its state.
    var encendida = false
    var aMano = false
    var falla = false
    var carga = 0.52
    private var reloj: LocalDateTime? = null
    private var relojDesde = 0L
    val ordenes = mutableListOf<String>()  // what the app wrote to orden, in order

    private val servicio = BluetoothGattService(Ble.SERVICIO, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private fun caracteristica(u: UUID, propiedades: Int, valor: String) =
        BluetoothGattCharacteristic(u, propiedades, 0).also {
            it.value = valor.toByteArray()
            if (propiedades and PROPERTY_NOTIFY != 0)
                it.addDescriptor(BluetoothGattDescriptor(Ble.NOTIFICAR, BluetoothGattDescriptor.PERMISSION_WRITE))
            servicio.addCharacteristic(it)
        }
    private val orden = caracteristica(Ble.ORDEN, BluetoothGattCharacteristic.PROPERTY_WRITE, "")
    private val estado = caracteristica(Ble.ESTADO, PROPERTY_READ or PROPERTY_NOTIFY, "")
    private val mensaje = caracteristica(Ble.MENSAJE, PROPERTY_READ or PROPERTY_NOTIFY, "")
    private val aviso = caracteristica(Ble.AVISO, PROPERTY_READ or PROPERTY_NOTIFY, "")
    private val programa = (1..N_ALARMAS).map { caracteristica(Ble.programa(it), PROPERTY_READ, LIBRE) }

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val avisando = mutableSetOf<UUID>()  // notifications the app switched on

    init {
        shadowOf(aparato).setName(nombre)
        shadowOf(aparato).setGattConnectionInterceptor { g ->
            val sombra = shadowOf(g)
            gatt = g; app = sombra.gattCallback; avisando.clear()
            sombra.addDiscoverableService(servicio)
            listOf(estado, mensaje, aviso).forEach { sombra.allowCharacteristicNotification(it) }
            sombra.setGattCallback(Relevo(sombra.gattCallback))
            Handler(Looper.getMainLooper()).post { sombra.notifyConnection(aparato.address) }
        }
        estado.value = estadoTexto().toByteArray()
    }

    // In range: the scans running now see it, and so does every later one.
    fun anunciar() {
        val nombreBytes = nombre.toByteArray()
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(Ble.SERVICIO.leastSignificantBits).putLong(Ble.SERVICIO.mostSignificantBits).array()
        val bytes = byteArrayOf((nombreBytes.size + 1).toByte(), 0x09) + nombreBytes + byteArrayOf(17, 0x07) + uuid
        val registro = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, bytes))
        // The signal strength is fixed at -50 dBm and the timestamp is taken once, so every scan
        // sees the same single reading; a device actually advertising is heard again and again,
        // with a strength that changes with distance and surroundings.
        val resultado = ScanResult(aparato, registro, -50, SystemClock.elapsedRealtimeNanos())
        val escaner = shadowOf(adaptador.bluetoothLeScanner)
        escaner.addScanResult(resultado)
        escaner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, resultado) }
    }

    // What a user cannot make from the app.
    fun sobrecarga() {
        falla = true; encendida = false
        cambiar(aviso, "falla por sobrecarga"); cambiar(estado, estadoTexto())
    }

    fun perderReloj() {
        reloj = null
        cambiar(estado, estadoTexto()); cambiar(mensaje, "sin reloj")
    }

    fun cortar() { gatt?.let { shadowOf(it).notifyDisconnection(aparato.address) } }

    fun programa(n: Int): String = String(programa[n - 1].value)
    fun ponerPrograma(n: Int, texto: String) { programa[n - 1].value = texto.toByteArray() }

    private fun ahora() = reloj?.plusNanos((SystemClock.elapsedRealtime() - relojDesde) * 1_000_000)

    private fun estadoTexto(): String {
        val r = ahora()
        val hora = r?.let { "${DIAS_CORTOS[it.dayOfWeek.value - 1]} ${horaTexto(it.hour * 60 + it.minute)}" } ?: "sin hora"
        // The earliest active program that switches on later today.
        val prende = r?.let { hoy ->
            (1..N_ALARMAS).mapNotNull { Alarma.de(programa(it)) }
                .filter { it.activa && it.dias and (1 shl (hoy.dayOfWeek.value - 1)) != 0 && it.prende > hoy.hour * 60 + hoy.minute }
                .minOfOrNull { it.prende }
        }
        val proximo = prende?.let { "Prende: ${horaTexto(it)}" } ?: ""
        val amperes = "%.2f".format(java.util.Locale.US, if (encendida) carga else 0.0)
        return "${if (encendida) 1 else 0};${if (aMano) "M" else "P"};$hora;$proximo;$amperes" + if (falla) ";F" else ""
    }

    // New value; notified when the app switched it on.
    private fun cambiar(c: BluetoothGattCharacteristic, texto: String) {
        val bytes = texto.toByteArray()
        c.value = bytes
        val g = gatt ?: return
        if (c.uuid in avisando && shadowOf(g).isConnected) app?.onCharacteristicChanged(g, c, bytes)
    }

    private fun actuar(o: String) {
        ordenes += o
        val n = o.drop(1).substringBefore(';').toIntOrNull()?.takeIf { it in 1..N_ALARMAS }
        when {
            o.startsWith("H") -> try {
                reloj = LocalDateTime.parse(o.drop(1), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                relojDesde = SystemClock.elapsedRealtime()
            } catch (e: Exception) {
                cambiar(mensaje, "hora no valida")
            }
            o == "E" && falla -> cambiar(mensaje, "en falla")
            o == "E" -> { encendida = true; aMano = true }
            o == "A" -> { encendida = false; aMano = false }
            o == "R" -> { falla = false; cambiar(aviso, "") }
            o == "V" -> cambiar(aviso, "")
            o.startsWith("G") && n != null && o.contains(';') && Alarma.de(o.substringAfter(';')) != null -> {
                ponerPrograma(n, o.substringAfter(';'))
                cambiar(mensaje, "guardado P$n")
            }
            o.startsWith("G") -> cambiar(mensaje, "programa no valido")
            o.startsWith("B") && n != null && o.length == 2 -> {
                ponerPrograma(n, LIBRE)
                cambiar(mensaje, "borrado P$n")
            }
            else -> cambiar(mensaje, "orden no valida")
        }
        cambiar(estado, estadoTexto())
    }

    // Passes every callback on to the app's and acts on what is written to orden.
    private inner class Relevo(private val a: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, nuevo: Int) =
            a.onConnectionStateChange(g, status, nuevo)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = a.onServicesDiscovered(g, status)

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, status: Int) =
            a.onCharacteristicRead(g, c, v, status)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) avisando += d.characteristic.uuid
            a.onDescriptorWrite(g, d, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            a.onCharacteristicWrite(g, c, status)
            if (c.uuid == Ble.ORDEN) actuar(String(c.value))
        }
    }

    companion object {
        const val LIBRE = "0;1800;2300;0;"
        val DIAS_CORTOS = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")
    }
}
