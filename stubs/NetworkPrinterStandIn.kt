/*
 * STAND-IN for the venue's network receipt printer: a listener on 127.0.0.1 that takes the bytes
 * each connection sends, as a raw ESC/POS printer on its port does. A connection that sends
 * nothing, such as a status check, is no print job.
 */
package rw.cozypalace.stubs

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class NetworkPrinterStandIn : AutoCloseable {
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
    private val jobs = LinkedBlockingQueue<ByteArray>()
    val port: Int = server.localPort

    init {
        thread(isDaemon = true) {
            try {
                while (true) {
                    server.accept().use { socket ->
                        socket.getInputStream().readBytes().takeIf { it.isNotEmpty() }?.let { jobs.add(it) }
                    }
                }
            } catch (_: IOException) {
                // closed
            }
        }
    }

    /** The bytes of the next print job, waiting up to ten seconds. */
    fun nextJob(): ByteArray = jobs.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no print job arrived")

    override fun close() = server.close()
}
