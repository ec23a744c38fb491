package com.intellij.indexing.shared.cdn

/**
 * Compares package versions such as "1.10.2" or "2.0rc1" part by part: two numbers by value, a number above a
 * word, two words by text; when one version runs out of parts first, it is the lower one.
 */
object VersionComparatorUtil {
  private val partRegex = Regex("\\d+|[^\\d.\\-_+ ]+")

  /**
   * Numbers and words of [version] in order, e.g. "1.0rc2" gives ["1", "0", "rc", "2"].
   */
  fun splitVersionString(version: String): List<String> = partRegex.findAll(version).map { it.value }.toList()

  fun compare(version1: String, version2: String): Int {
    val parts1 = splitVersionString(version1)
    val parts2 = splitVersionString(version2)
    for ((part1, part2) in parts1.zip(parts2)) {
      val number1 = part1.toBigIntegerOrNull()
      val number2 = part2.toBigIntegerOrNull()
      val result = when {
        number1 != null && number2 != null -> number1.compareTo(number2)
        number1 != null -> 1
        number2 != null -> -1
        else -> part1.compareTo(part2, ignoreCase = true)
      }
      if (result != 0) return result
    }
    return parts1.size.compareTo(parts2.size)
  }
}
