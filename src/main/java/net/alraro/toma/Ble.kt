/*
 * Finds outlets that advertise SERVICIO, connects to one and trades text values with it over GATT.
 * buscar runs a scan that stops itself after BUSQUEDA_MS. conectar opens a link whose callbacks in
 * llamadas count only while their gatt is still the current one. encolar adds requests to cola and
 * siguiente runs them in order, resumed by each write or read callback. After discovery, entrar
 * queues the notification switches and the reads, and its last queued step reports conectada.
 */
package net.alraro.toma

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID

/**
 * El radio: busca tomas, se conecta a una y le habla por GATT (ver el protocolo de la toma).
 * Android hace una operación GATT a la vez, así que van en cola; cada respuesta pasa al
 * Oyente en el hilo principal. cerrar() termina todo sin más eventos.
 */
@SuppressLint("MissingPermission")
class Ble(private val context: Context, private val oyente: Oyente) {

    companion object {
        val SERVICIO: UUID = UUID.fromString("6b1f0000-7e2a-4c3d-9a51-0d1e2f3a4b5c")
        val ORDEN: UUID = UUID.fromString("6b1f0001-7e2a-4c3d-9a51-0d1e2f3a4b5c")
        val ESTADO: UUID = UUID.fromString("6b1f0002-7e2a-4c3d-9a51-0d1e2f3a4b5c")
        val MENSAJE: UUID = UUID.fromString("6b1f0003-7e2a-4c3d-9a51-0d1e2f3a4b5c")
        val AVISO: UUID = UUID.fromString("6b1f0004-7e2a-4c3d-9a51-0d1e2f3a4b5c")
        val NOTIFICAR: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * buscar posts terminarBusqueda this long after starting, so a scan that does not fail
         * ends after 4000 ms.
         */
        const val BUSQUEDA_MS = 4000L

        // Programa n (1..8): 6b1f0011 … 6b1f0018.
        fun programa(n: Int): UUID = UUID.fromString("6b1f001$n-7e2a-4c3d-9a51-0d1e2f3a4b5c")
    }

    private val principal = Handler(Looper.getMainLooper())
    /**
     * Looked up on each access; it is null when the system gives no BluetoothManager, and callers
     * then act as if Bluetooth were off.
     */
    private val adaptador get() = context.getSystemService(BluetoothManager::class.java)?.adapter
    val encendido: Boolean get() = adaptador?.isEnabled == true

    // Dirección de la última toma con la que se intentó conectar.
    var direccion: String? = null
        /**
         * Set only by conectar and left alone by cerrar, so reconectar still has it after a
         * dropped link.
         */
        private set
    private var gatt: BluetoothGatt? = null
    private var lista = false  // ya se avisó conectada
    /**
     * Each entry starts one request on the link it is given; false means no callback will call
     * siguiente, so the queue moves straight on.
     */
    private val cola = ArrayDeque<(BluetoothGatt) -> Boolean>()  // true: espera su respuesta
    /**
     * True while a request awaits its callback; encolar only runs the queue when this is false, so
     * one request is in flight at a time.
     */
    private var ocupado = false
    /**
     * Posted scan events compare themselves with this, so events from a stopped or replaced scan
     * are dropped.
     */
    private var busqueda: ScanCallback? = null
    private val terminarBusqueda = Runnable { pararBusqueda(); oyente.busquedaTerminada() }

    fun buscar() {
        pararBusqueda()
        val escaner = adaptador?.bluetoothLeScanner
        // No scanner, as when there is no adapter: the end is still reported, but posted, so it
        // arrives after buscar returns.
        if (escaner == null) { principal.post(terminarBusqueda); return }
        val cb = object : ScanCallback() {
            override fun onScanResult(tipo: Int, r: ScanResult) {
                // Advertised name first, then the device's, then its address; every result is
                // passed on, so one outlet seen twice reaches encontrada twice.
                val nombre = r.scanRecord?.deviceName ?: r.device.name ?: r.device.address
                principal.post { if (busqueda === this) oyente.encontrada(r.device, nombre) }
            }

            override fun onScanFailed(codigo: Int) {
                principal.post { if (busqueda === this) terminarBusqueda.run() }
            }
        }
        busqueda = cb
        val filtro = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICIO)).build()
        escaner.startScan(listOf(filtro), ScanSettings.Builder().build(), cb)
        principal.postDelayed(terminarBusqueda, BUSQUEDA_MS)
    }

    private fun pararBusqueda() {
        principal.removeCallbacks(terminarBusqueda)
        busqueda?.let { adaptador?.bluetoothLeScanner?.stopScan(it) }
        busqueda = null
    }

    fun conectar(aparato: BluetoothDevice) {
        cerrar()
        direccion = aparato.address
        oyente.paso("Conectando…")
        gatt = aparato.connectGatt(context, false, llamadas, BluetoothDevice.TRANSPORT_LE)
    }

    // Vuelve a la última toma; false si no hay a cuál o el Bluetooth está apagado.
    fun reconectar(): Boolean {
        val d = direccion ?: return false
        val a = adaptador ?: return false
        if (!a.isEnabled) return false
        conectar(a.getRemoteDevice(d))
        return true
    }

    /**
     * Written with a response expected, so the queue waits for onCharacteristicWrite; with no such
     * characteristic the order is dropped and the queue goes on.
     */
    fun ordenar(orden: String) = encolar { g ->
        val c = g.getService(SERVICIO)?.getCharacteristic(ORDEN) ?: return@encolar false
        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        c.value = orden.toByteArray()
        g.writeCharacteristic(c)
    }

    /**
     * i is zero-based, as in Oyente.alarma: releerAlarma(0) reads programa(1).
     */
    fun releerAlarma(i: Int) = leer(programa(i + 1))

    fun cerrar() {
        pararBusqueda()
        val g = gatt
        gatt = null  // lo que llegue de g desde ahora se ignora
        // Leftover requests and lista are cleared too, so a later link starts empty.
        cola.clear(); ocupado = false; lista = false
        g?.disconnect(); g?.close()
    }

    private fun leer(u: UUID) = encolar { g ->
        g.getService(SERVICIO)?.getCharacteristic(u)?.let { g.readCharacteristic(it) } ?: false
    }

    private fun encolar(op: (BluetoothGatt) -> Boolean) {
        cola.addLast(op)
        if (!ocupado) siguiente()
    }

    private fun siguiente() {
        // Runs entries until one returns true, the queue empties or gatt is gone; an entry that
        // returns false, such as one for a missing characteristic, lets the loop take the next
        // entry in the same call.
        ocupado = false
        while (!ocupado) {
            val g = gatt ?: return
            ocupado = (cola.removeFirstOrNull() ?: return)(g)
        }
    }

    // Servicio hallado: notificaciones, lecturas de entrada y, al final, conectada.
    private fun entrar(g: BluetoothGatt) {
        val s = g.getService(SERVICIO)
        if (s == null) { cerrar(); oyente.fallo("Ese aparato no parece una toma."); return }
        oyente.paso("Leyendo la toma…")
        // Notifications go first, one descriptor write each, so a value that changes after its
        // read below still arrives.
        for (u in listOf(ESTADO, MENSAJE, AVISO)) encolar {
            val c = s.getCharacteristic(u)
            val d = c?.getDescriptor(NOTIFICAR)
            if (d == null || !g.setCharacteristicNotification(c, true)) false
            else { d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(d) }
        }
        // These results reach entregar with leida true, so Oyente.mensaje gets alEntrar true for
        // them.
        for (n in 1..N_ALARMAS) leer(programa(n))
        for (u in listOf(MENSAJE, AVISO, ESTADO)) leer(u)
        // Runs only after every earlier step has had its callback, since cola is first in, first
        // out; it returns false so nothing waits on it.
        encolar { lista = true; principal.post { if (gatt === g) oyente.conectada() }; false }
    }

    private fun entregar(u: UUID, valor: ByteArray, leida: Boolean) {
        val texto = valor.toString(Charsets.UTF_8)
        // Other UUIDs are matched against the program slots: slot n goes out as index n-1, and an
        // unknown UUID is dropped.
        when (u) {
            ESTADO -> oyente.estado(texto)
            MENSAJE -> oyente.mensaje(texto, alEntrar = leida)
            AVISO -> oyente.avisoToma(texto)
            else -> (1..N_ALARMAS).firstOrNull { programa(it) == u }?.let { oyente.alarma(it - 1, texto) }
        }
    }

    // Llegan en otro hilo: todo pasa al principal y solo vale si viene del enlace de ahora.
    private val llamadas = object : BluetoothGattCallback() {
        private fun enPrincipal(g: BluetoothGatt, accion: () -> Unit) {
            // The check happens when the post runs, not when the callback fired, so a callback
            // queued before cerrar is dropped.
            principal.post { if (g === gatt) accion() }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, nuevo: Int) = enPrincipal(g) {
            if (nuevo == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) { cerrar(); oyente.fallo("No pude leer la toma.") }
            } else if (nuevo == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before cerrar clears it: a drop after conectada gives desconectada, and a
                // drop before it gives fallo.
                val estaba = lista
                cerrar()
                if (estaba) oyente.desconectada() else oyente.fallo("No pude conectar con la toma.")
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = enPrincipal(g) { entrar(g) }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            enPrincipal(g) { siguiente() }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            enPrincipal(g) { siguiente() }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, valor: ByteArray, status: Int) {
            enPrincipal(g) {
                // A failed read delivers nothing but still advances the queue.
                if (status == BluetoothGatt.GATT_SUCCESS) entregar(c.uuid, valor, leida = true)
                siguiente()
            }
        }

        // The older forms take the value from the characteristic, empty when null, and pass it to
        // the newer form, so both paths share one handling.
        @Deprecated("Android 12 y anteriores")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            onCharacteristicRead(g, c, c.value ?: ByteArray(0), status)

        // Notifications are not queue replies, so they never call siguiente; leida false marks
        // them as not coming from a startup read.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, valor: ByteArray) =
            enPrincipal(g) { entregar(c.uuid, valor, leida = false) }

        @Deprecated("Android 12 y anteriores")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) =
            onCharacteristicChanged(g, c, c.value ?: ByteArray(0))
    }
}
