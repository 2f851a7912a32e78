package rw.cozypalace.app.device.print

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.Normalizer

/**
 * Encodes a neutral receipt line list to ESC/POS bytes, the command
 * language of thermal receipt printers.
 */
class EscPosEncoder(private val width: Int = 32) {

  fun encode(lines: List<PrintLine>): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(INIT)

    for (line in lines) {
      when (line) {
        is PrintLine.Text -> {
          out.write(align(line.align))
          out.write(if (line.bold) BOLD_ON else BOLD_OFF)
          out.write(if (line.large) SIZE_DOUBLE else SIZE_NORMAL)
          // Large text fits half as many characters on a line.
          val chars = if (line.large) width / 2 else width
          for (part in wrap(plain(line.text), chars)) {
            out.write(bytes(part))
            out.write(LF)
          }
          out.write(SIZE_NORMAL)
          out.write(BOLD_OFF)
        }
        is PrintLine.Pair -> {
          out.write(align(PrintLine.Align.LEFT))
          out.write(if (line.bold) BOLD_ON else BOLD_OFF)
          out.write(bytes(pair(plain(line.left), plain(line.right))))
          out.write(LF)
          out.write(BOLD_OFF)
        }
        is PrintLine.Rule -> {
          out.write(align(PrintLine.Align.LEFT))
          out.write(bytes("-".repeat(width)))
          out.write(LF)
        }
        is PrintLine.Feed -> out.write(byteArrayOf(0x1B, 0x64, line.lines.coerceIn(1, 10).toByte()))
        is PrintLine.Qr -> out.write(qr(line.data))
      }
    }

    out.write(align(PrintLine.Align.LEFT))
    out.write(CUT)
    return out.toByteArray()
  }

  /** Right-align [right] after padding [left] to the column width. */
  fun pair(left: String, right: String): String {
    val gap = width - right.length
    if (left.length < gap) return left + " ".repeat(gap - left.length) + right
    // Too long to share the line: clear it, then set the right side on the
    // next, rather than squeezing them together.
    val wrapped = wrap(left, width)
    val last = wrapped.last()
    val head = wrapped.dropLast(1).joinToString("\n")
    val spaced = if (last.length < gap) {
      last + " ".repeat(gap - last.length) + right
    } else {
      last + "\n" + " ".repeat(gap.coerceAtLeast(0)) + right
    }
    return if (head.isEmpty()) spaced else "$head\n$spaced"
  }

  /**
   * Wrap on words, never inside one. A word is only cut when it is longer
   * than the whole line, where there is no other choice.
   */
  fun wrap(text: String, limit: Int): List<String> {
    if (text.length <= limit) return listOf(text)
    val out = mutableListOf<String>()
    val current = StringBuilder()
    for (word in text.split(' ')) {
      var remaining = word
      // A word wider than a whole line is the only thing split, and then
      // only down to what fits.
      while (remaining.length > limit) {
        if (current.isNotEmpty()) {
          out.add(current.toString())
          current.setLength(0)
        }
        out.add(remaining.substring(0, limit))
        remaining = remaining.substring(limit)
      }
      when {
        current.isEmpty() -> current.append(remaining)
        current.length + 1 + remaining.length <= limit -> current.append(' ').append(remaining)
        else -> {
          out.add(current.toString())
          current.setLength(0)
          current.append(remaining)
        }
      }
    }
    if (current.isNotEmpty()) out.add(current.toString())
    return out
  }

  private fun bytes(text: String): ByteArray = text.toByteArray(CHARSET)

  /** A centred QR code block holding [data]. */
  private fun qr(data: String): ByteArray {
    val payload = data.toByteArray(Charsets.UTF_8)
    val store = payload.size + 3
    val out = ByteArrayOutputStream()
    out.write(align(PrintLine.Align.CENTER))
    out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00))
    out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06))
    out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31))
    out.write(byteArrayOf(0x1D, 0x28, 0x6B, (store % 256).toByte(), (store / 256).toByte(), 0x31, 0x50, 0x30))
    out.write(payload)
    out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30))
    out.write(LF)
    return out.toByteArray()
  }

  companion object {
    private val INIT = byteArrayOf(0x1B, 0x40)
    private val LF = byteArrayOf(0x0A)
    private val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
    private val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
    private val SIZE_DOUBLE = byteArrayOf(0x1D, 0x21, 0x11)
    private val SIZE_NORMAL = byteArrayOf(0x1D, 0x21, 0x00)
    private val CUT = byteArrayOf(0x1D, 0x56, 0x42, 0x03)

    /** The printer's code page, looked up rather than assumed present. */
    val CHARSET: Charset =
      if (Charset.isSupported("IBM437")) Charset.forName("IBM437") else Charsets.US_ASCII

    fun align(align: PrintLine.Align): ByteArray {
      val code = when (align) {
        PrintLine.Align.LEFT -> 0
        PrintLine.Align.CENTER -> 1
        PrintLine.Align.RIGHT -> 2
      }
      return byteArrayOf(0x1B, 0x61, code.toByte())
    }

    /**
     * The printable form of a line of text. A character the printer's
     * charset cannot encode is decomposed and cleaned, and falls back to
     * "?" when nothing printable remains.
     */
    fun plain(text: String): String {
      val encoder = CHARSET.newEncoder()
      val out = StringBuilder()
      for (ch in text) {
        if (encoder.canEncode(ch)) {
          out.append(ch)
          continue
        }
        val folded = Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)
          .replace(Regex("\\p{Mn}+"), "")
        out.append(if (folded.isNotEmpty() && encoder.canEncode(folded)) folded else "?")
      }
      return out.toString()
    }
  }
}
