/*
 * Names the four download platforms for display and picks the one matching the running operating
 * system and CPU, or null when none fits.
 */
package com.intellij.extras.downloader

import com.intellij.extras.common.CpuArch
import com.intellij.extras.common.SystemInfo

enum class IntelliJPlatform {
    Windows,
    Linux,
    Mac,
    MacM1,
    ;

    fun fullName() = when (this) {
        Windows -> "Windows"
        Linux -> "Linux"
        Mac -> "macOS (Intel)"
        MacM1 -> "macOS (Apple Silicon)"
    }

    companion object {
        fun current() = when {
            SystemInfo.isLinux -> Linux
            SystemInfo.isWindows -> Windows
            SystemInfo.isMac && CpuArch.isIntel64() -> Mac
            // A Mac whose CPU is neither Intel 64-bit nor ARM64 falls through to null.
            SystemInfo.isMac && CpuArch.isArm64() -> MacM1
            else -> null
        }
    }
}
