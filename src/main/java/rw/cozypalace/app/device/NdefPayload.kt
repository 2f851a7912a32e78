/*
 * Reads the text out of an NFC Forum well-known record: a Text record ("T") or a URI record ("U").
 */
package rw.cozypalace.app.device

import android.nfc.NdefRecord

object NdefPayload {
    /** The record's text, or null for another type or a payload too short to hold one. */
    fun read(type: ByteArray, payload: ByteArray): String? = when {
        payload.isEmpty() -> null
        type.contentEquals(NdefRecord.RTD_TEXT) -> text(payload)
        // Android expands the URI record's prefix code.
        type.contentEquals(NdefRecord.RTD_URI) ->
            NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, ByteArray(0), payload).toUri()?.toString()
        else -> null
    }

    /**
     * A Text record: a status byte, whose top bit marks UTF-16 and whose low six bits give the
     * language code's length, then the language code, then the text.
     */
    private fun text(payload: ByteArray): String? {
        val status = payload[0].toInt()
        val start = 1 + (status and 0x3F)
        if (payload.size < start) return null
        val charset = if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
        return String(payload, start, payload.size - start, charset)
    }

    /** The bytes as upper-case hex pairs joined by colons, as a tag id is written. */
    fun hex(bytes: ByteArray): String = bytes.joinToString(":") { "%02X".format(it) }
}
