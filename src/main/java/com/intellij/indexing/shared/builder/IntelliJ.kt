/*
 * Describes where an IDE comes from, either an existing installation or an installer, and turns it
 * into an IntelliJExecutable. Callers create instances only through the companion factories, most
 * of which wrap an IntelliJInstaller lookup in FromInstaller. toExecutable is called later with
 * the download and unpack directories, and only the installer variant uses them.
 */
package com.intellij.indexing.shared.builder

import com.intellij.extras.common.SystemInfo
import com.intellij.extras.downloader.IntelliJBasedProduct
import com.intellij.extras.runner.IntelliJExecutable
import com.intellij.extras.runner.intelliJExecutableLinux
import com.intellij.extras.runner.intelliJExecutableMac
import com.intellij.extras.runner.intelliJExecutableWindows
import com.intellij.extras.runner.unpackIntelliJ
import java.nio.file.Files
import java.nio.file.Path

sealed class IntelliJ {
    internal abstract fun toExecutable(downloads: Path, unpacks: Path): IntelliJExecutable

    companion object {
        fun fromLocallyInstalled(ijHome: Path): IntelliJ = LocallyInstalled(ijHome)
        fun fromLocalInstaller(path: Path, sha256: String? = null, size: Long? = null): IntelliJ =
            FromInstaller(IntelliJInstaller.fromLocalPath(path, sha256, size))

        fun byProductAndMajorVersion(product: IntelliJBasedProduct, majorVersion: String, allowEAP: Boolean = false): IntelliJ =
            FromInstaller(IntelliJInstaller.byProductAndMajorVersion(product, majorVersion, allowEAP))

        fun byProductAndVersion(product: IntelliJBasedProduct, version: String): IntelliJ =
            FromInstaller(IntelliJInstaller.byProductAndVersion(product, version))

        fun byProductAndBuild(product: IntelliJBasedProduct, build: String): IntelliJ =
            FromInstaller(IntelliJInstaller.byProductAndBuild(product, build))

        fun fromUrl(url: String, sha256: String? = null, size: Long? = null, fileName: String? = null): IntelliJ =
            FromInstaller(IntelliJInstaller.fromUrl(url, sha256, size, fileName))
    }

    /**
     * Construction fails at once with IllegalArgumentException if ijHome does not exist, so a bad
     * path is reported before any run.
     */
    private class LocallyInstalled(private val ijHome: Path) : IntelliJ() {
        init {
            require(Files.exists(ijHome)) { "$ijHome does not exist" }
        }

        /**
         * The OS checks run in the order Linux, Windows, Mac, and any other system throws.
         * downloads and unpacks are ignored here.
         */
        override fun toExecutable(downloads: Path, unpacks: Path): IntelliJExecutable = when {
            SystemInfo.isLinux -> intelliJExecutableLinux(ijHome)
            SystemInfo.isWindows -> intelliJExecutableWindows(ijHome)
            SystemInfo.isMac -> intelliJExecutableMac(ijHome)
            else -> error("Unexpected OS")
        }
    }

    private class FromInstaller(private val installer: IntelliJInstaller) : IntelliJ() {
        override fun toExecutable(downloads: Path, unpacks: Path): IntelliJExecutable {
            // The installer is fetched into downloads first, and that file is then unpacked into
            // unpacks to give the executable.
            val installerPath = installer.download(downloads)
            return unpackIntelliJ(installerPath, unpacks)
        }
    }
}
