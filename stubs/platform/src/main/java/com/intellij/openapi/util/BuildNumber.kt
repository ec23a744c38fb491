// Stand-in for the IDE platform's BuildNumber: "<productCode>-<n>.<n>.<n>" as in the IDE home's build.txt.
package com.intellij.openapi.util

class BuildNumber(private val productCode: String, private val components: List<Int>, private val snapshot: Boolean) {
  fun asStringWithoutProductCode(): String = components.joinToString(".") + if (snapshot) ".SNAPSHOT" else ""

  fun asString(): String = if (productCode.isEmpty()) asStringWithoutProductCode() else "$productCode-${asStringWithoutProductCode()}"

  override fun equals(other: Any?) = other is BuildNumber && asString() == other.asString()

  override fun hashCode() = asString().hashCode()

  override fun toString() = asString()

  companion object {
    /** Parses "IU-243.100.1", "243.100.1" or "243.SNAPSHOT"; null when the text is no build number. */
    @JvmStatic
    fun fromString(text: String?): BuildNumber? {
      val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
      val dash = value.indexOf('-')
      val code = if (dash > 0) value.substring(0, dash) else ""
      val parts = value.substring(dash + 1).split('.')
      val snapshot = parts.last() == "SNAPSHOT"
      val numbers = (if (snapshot) parts.dropLast(1) else parts).map { it.toIntOrNull() ?: return null }
      return if (numbers.isEmpty()) null else BuildNumber(code, numbers, snapshot)
    }
  }
}
