// Stand-in for the IDE platform's StringUtil: the text helpers the project's code calls.
package com.intellij.openapi.util.text

object StringUtil {
  /** The first [maxLength] characters of [text], with "..." appended when [appendEllipsis] and it was cut. */
  @JvmStatic
  fun first(text: String, maxLength: Int, appendEllipsis: Boolean): String =
    if (text.length <= maxLength) text else text.substring(0, maxLength) + if (appendEllipsis) "..." else ""

  /** e.g. "1.5 MB". */
  @JvmStatic
  fun formatFileSize(fileSize: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var size = fileSize.toDouble()
    var unit = 0
    while (size >= 1024 && unit < units.size - 1) {
      size /= 1024
      unit++
    }
    return if (unit == 0) "$fileSize B" else String.format(java.util.Locale.US, "%.1f %s", size, units[unit])
  }

  /** e.g. "1 m 5 s 20 ms". */
  @JvmStatic
  fun formatDuration(duration: Long): String {
    val parts = listOf(3_600_000L to "h", 60_000L to "m", 1000L to "s", 1L to "ms")
    var rest = duration
    val result = parts.mapNotNull { (size, unit) -> (rest / size).takeIf { it > 0 }?.also { rest %= size }?.let { "$it $unit" } }
    return if (result.isEmpty()) "0 ms" else result.joinToString(" ")
  }

  @JvmStatic
  fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { String.format("%02x", it) }

  @JvmStatic
  fun pluralize(word: String, count: Int): String = if (count == 1) word else word + "s"
}
