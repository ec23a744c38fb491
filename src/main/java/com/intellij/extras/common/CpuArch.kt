/*
 * Maps the JVM's os.arch property, read once, to a CPU architecture and offers predicates over it.
 */
package com.intellij.extras.common

enum class CpuArch {
  X86, X86_64, ARM64, UNKNOWN;

  companion object {

    /**
     * Matching is exact and case-sensitive, so any other name falls to UNKNOWN.
     */
    val current: CpuArch = when (System.getProperty("os.arch")) {
      "aarch64" -> ARM64
      "x86_64" -> X86_64
      "x86" -> X86
      "i386" -> X86
      "amd64" -> X86_64
      "arm64" -> ARM64
      else -> UNKNOWN
    }

    fun isIntel32(): Boolean = current == X86

    fun isIntel64(): Boolean = current == X86_64

    fun isArm64(): Boolean = current == ARM64
  }
}
