/*
 * Sends receipts to a printer over a new TCP connection for each call. print turns lines into
 * ESC/POS bytes with an encoder of the given width, then hands them to printRaw, while status only
 * checks that a connection opens. Every exception becomes a PrintOutcome, never a throw.
 */
package rw.cozypalace.app.device.print

import java.net.InetSocketAddress
import java.net.Socket

/**
 * A receipt printer on the venue network, at host:port, sent raw ESC/POS
 * bytes.
 */
class NetworkEscPosPrinter(
  private val host: String,
  private val port: Int = 9100,
  width: Int = 32,
) : ReceiptPrinter {

  override val kind: String = "network"

  private val encoder = EscPosEncoder(width)

  override fun status(): PrintOutcome {
    return try {
      // Connects within three seconds, sends nothing, and closes at once.
      Socket().use { it.connect(InetSocketAddress(host, port), 3_000) }
      PrintOutcome("printed", "The printer at $host answers.")
    } catch (e: Exception) {
      PrintOutcome.notConnected(
        "The printer at $host does not answer. Check it is on and on the same network.",
      )
    }
  }

  override fun print(lines: List<PrintLine>): PrintOutcome = printRaw(encoder.encode(lines))

  override fun printRaw(bytes: ByteArray): PrintOutcome {
    return try {
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), 4_000)
        socket.soTimeout = 8_000
        socket.getOutputStream().apply {
          write(bytes)
          flush()
        }
      }
      PrintOutcome.printed()
    } catch (e: Exception) {
      // Any error, including a connect timeout, reports failed here, while status reports not
      // connected.
      PrintOutcome.failed(
        "The printer at $host did not take the receipt. Check it is on and has paper.",
      )
    }
  }
}
