package rw.cozypalace.app.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rw.cozypalace.app.device.print.EscPosEncoder
import rw.cozypalace.app.device.print.PrintLine

class EscPosEncoderTest {
    @Test
    fun wrapKeepsWordsWholeAndCutsOnlyAWordLongerThanTheLine() {
        val encoder = EscPosEncoder()
        assertEquals(listOf("the quick", "brown fox"), encoder.wrap("the quick brown fox", 10))
        assertEquals(listOf("abcde", "fghij", "k end"), encoder.wrap("abcdefghijk end", 5))
    }

    @Test
    fun pairMovesTheRightSideToItsOwnLineWhenTheLeftIsTooLong() {
        val encoder = EscPosEncoder(20)
        assertEquals("Tea" + " ".repeat(11) + "12,000", encoder.pair("Tea", "12,000"))
        assertEquals("Grilled tilapia\n" + " ".repeat(14) + "12,000", encoder.pair("Grilled tilapia", "12,000"))
        assertEquals("Grilled tilapia with\nchips" + " ".repeat(9) + "12,000", encoder.pair("Grilled tilapia with chips", "12,000"))
    }

    @Test
    fun largeTextWrapsAtHalfTheWidth() {
        val encoder = EscPosEncoder(16)
        val large = String(encoder.encode(listOf(PrintLine.Text("aaaa bbbb cccc", large = true))), Charsets.ISO_8859_1)
        assertTrue(large.contains("aaaa\nbbbb\ncccc\n"))
        val normal = String(encoder.encode(listOf(PrintLine.Text("aaaa bbbb cccc"))), Charsets.ISO_8859_1)
        assertTrue(normal.contains("aaaa bbbb cccc\n"))
    }

    @Test
    fun plainFoldsAccentsTheCodePageLacksAndMarksWhatCannotBeFolded() {
        assertEquals("Café", EscPosEncoder.plain("Café"))
        assertEquals("Secer", EscPosEncoder.plain("Šećer"))
        assertEquals("5 ?", EscPosEncoder.plain("5 €"))
    }
}
