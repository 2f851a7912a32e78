/*
 * STAND-IN for an NFC tag held to the reader, which Robolectric does not have. A Tag whose tag
 * service answers Ndef.getNdefMessage from the NdefMessage a test gives; with none, a tag that has
 * no tag service behind it, so reading its NDEF throws and only its id is read.
 */
package rw.cozypalace.stubs

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.lang.reflect.Proxy

object NfcTagStandIn {
    fun tag(id: ByteArray, message: NdefMessage?): Tag {
        val service = message?.let {
            // The tag is present, NDEF and up to date, and a read gives the message.
            Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, method, _ ->
                when (method.returnType) {
                    java.lang.Boolean.TYPE -> true
                    Integer.TYPE -> 0
                    NdefMessage::class.java -> message
                    else -> null
                }
            } as INfcTag
        }
        // Robolectric's Ndef.connect only marks the Ndef connected; the tag is marked here, as the
        // reader's connect would.
        return Tag(id, intArrayOf(TagTechnology.NDEF), arrayOf(Bundle()), 1, 0L, service)
            .apply { setConnectedTechnology(TagTechnology.NDEF) }
    }
}
