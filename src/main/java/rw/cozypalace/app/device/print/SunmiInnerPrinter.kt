/*
 * Implements ReceiptPrinter for a SUNMI device's built-in printer. Lines are encoded to ESC/POS
 * bytes by EscPosEncoder and sent through printRaw, which finds the bonded printer and writes the
 * bytes over a new SPP socket each time. Missing Bluetooth permission, a missing printer and
 * failed writes each come back as a PrintOutcome rather than an exception.
 */
package rw.cozypalace.app.device.print

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.UUID

/**
 * The printer built into a SUNMI device, reached as a bonded Bluetooth SPP
 * device whose name contains "InnerPrinter".
 */
class SunmiInnerPrinter(
    private val context: Context,
    width: Int = 32,
) : ReceiptPrinter {

    override val kind = "sunmi"

    /**
     * The constructor's width is used only here, handed to the encoder.
     */
    private val encoder = EscPosEncoder(width)

    private fun adapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** The bonded inner printer, or null when there isn't one. */
    private fun device(): BluetoothDevice? {
        // A device with a null name never matches, and when several match, the first in the bonded
        // set's iteration order wins. Reading bonded devices can throw SecurityException without
        // Bluetooth permission, which both callers catch.
        return adapter()?.bondedDevices?.firstOrNull {
            it.name?.contains("InnerPrinter", ignoreCase = true) == true
        }
    }

    override fun status(): PrintOutcome = try {
        val d = device()
        when {
            // Readiness reuses the "printed" status code of a successful print; only the message
            // differs.
            d != null -> PrintOutcome("printed", "The built-in printer is ready.")
            else -> PrintOutcome.notConnected("The built-in printer was not found. Is this a SUNMI device with Bluetooth on?")
        }
    } catch (e: SecurityException) {
        PrintOutcome.notConnected("Allow the app to use Bluetooth to reach the built-in printer.")
    }

    override fun print(lines: List<PrintLine>): PrintOutcome =
        printRaw(encoder.encode(lines))

    override fun printRaw(bytes: ByteArray): PrintOutcome {
        val d = try {
            device()
        } catch (e: SecurityException) {
            return PrintOutcome.notConnected("Allow the app to use Bluetooth to reach the built-in printer.")
        }
        if (d == null) {
            return PrintOutcome.notConnected("The built-in printer was not found. Is this a SUNMI device with Bluetooth on?")
        }
        try {
            val socket = d.createRfcommSocketToServiceRecord(SPP)
            // use closes the socket even when connect or write throws, so no connection is left
            // open between prints.
            socket.use {
                it.connect()
                it.outputStream.write(bytes)
                it.outputStream.flush()
            }
            return PrintOutcome.printed()
        } catch (e: Exception) {
            return PrintOutcome.failed("The built-in printer did not take the receipt. Check the paper.")
        }
    }

    companion object {
        /** Serial Port Profile service UUID. */
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
