/*
 * Serves a product list built once for the class from a local server and points the downloader at
 * it through the intellij.list.url property. It then checks both picking and downloading an IDE
 * and filtering the list. Both tests share the served folder and that property.
 */
package com.intellij.indexing.shared.builder

import com.intellij.extras.downloader.IntelliJBasedProduct.IDEAUltimate
import com.intellij.extras.downloader.IntelliJBasedProduct.PhpStorm
import com.intellij.extras.downloader.IntelliJDownloader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class IntelliJDownloadTest {
  companion object {
    @TempDir
    @JvmStatic
    lateinit var served: Path

    /** A product list on this machine: stubs/ide as the 2024.3 release, beside builds the rules leave out. */
    @BeforeAll
    @JvmStatic
    fun productList() {
      val archive = standInIdeArchive(served)
      // eap.tar.gz has the same bytes as ide.tar.gz; only its checksum file differs.
      Files.copy(archive, served.resolve("eap.tar.gz"))
      served.resolve("ide.tar.gz.sha256").writeText("${sha256(archive)} *ide.tar.gz")
      served.resolve("eap.tar.gz.sha256").writeText("${"0".repeat(64)} *eap.tar.gz")
      val base = serve(served)
      // Each release links to a file on the local server, with the archive's size and a checksum
      // link at the same name plus .sha256; platform defaults to linux.
      fun release(type: String, version: String, build: String, file: String, platform: String = "linux") =
        """{"type": "$type", "majorVersion": "2024.3", "version": "$version", "build": "$build", "downloads": {"$platform":
           {"link": "$base/$file", "size": ${Files.size(archive)}, "checksumLink": "$base/$file.sha256"}}}"""
      // Besides the 2024.3 release, the list holds Windows and linuxARM64 entries, a 2024.3.9
      // release whose file is never written, an EAP, a 2022.2 release and a product with an
      // unknown code.
      served.resolve("products.json").writeText("""[
        {"code": "IU", "name": "IntelliJ IDEA Ultimate", "releases": [${release("release", "2024.3", "243.100.1", "ide.tar.gz")},
          ${release("release", "2024.3", "243.100.1", "ide.zip", "windows")}, ${release("release", "2024.3", "243.100.1", "ide.dmg", "linuxARM64")},
          ${release("release", "2024.3.9", "243.99.1", "missing.tar.gz")}, ${release("eap", "2024.3.1", "243.200.1", "eap.tar.gz")},
          ${release("release", "2022.2", "222.1.1", "old.tar.gz")}]},
        {"code": "XX", "name": "Unknown", "releases": [${release("release", "2024.3", "243.300.1", "xx.tar.gz")}]}]""")
      System.setProperty("intellij.list.url", "$base/products.json")
    }
  }

  @Test
  fun `an IDE chosen by product and version is downloaded once and gives its version`(@TempDir dir: Path) {
    // single() requires the version pipeline to give exactly one result.
    fun version() = IntelliJSharedIndexes(dir).version().using(IntelliJ.byProductAndVersion(IDEAUltimate, "2024.3")).build(dir.resolve("out")).single()
    val result = version()
    assertEquals("243.100.1", result.executable.fullBuildNumber)
    assertTrue(result.weakVersion.isNotEmpty())
    val archive = dir.resolve("ij-downloads/ide.tar.gz")
    val downloaded = archive.getLastModifiedTime()
    // A second build in the same folder must reuse the archive, so its modification time stays the
    // same.
    version()
    assertEquals(downloaded, archive.getLastModifiedTime())
  }

  @Test
  fun `the list keeps known products and supported builds, the newest checked release is picked`(@TempDir dir: Path) {
    val items = IntelliJDownloader().listAvailableIntelliJBasedIDEs()
    // The unknown product, the 2022.2 build and the linuxARM64 entry are left out; the rest keep
    // the order of the list.
    assertEquals(listOf("243.100.1 Linux true", "243.100.1 Windows true", "243.99.1 Linux true", "243.200.1 Linux false"),
                 items.map { "${it.build} ${it.platform} ${it.isRelease}" })

    fun executable(ij: IntelliJ) = ij.toExecutable(dir.resolve("downloads"), dir.resolve("unpacks"))
    // Major version 2024.3 without allowEAP gives the newest release build, 243.100.1.
    assertEquals("243.100.1", executable(IntelliJ.byProductAndMajorVersion(IDEAUltimate, "2024.3")).fullBuildNumber)
    // With allowEAP, the EAP build 243.200.1 is picked, and its download fails the checksum check
    // with an IllegalStateException.
    val eap = assertThrows<IllegalStateException> { executable(IntelliJ.byProductAndMajorVersion(IDEAUltimate, "2024.3", allowEAP = true)) }
    assertTrue(eap.message!!.startsWith("SHA-256 of ${dir.resolve("downloads/eap.tar.gz")} is "), eap.message)
    // The list has no PhpStorm entry, so the request matches nothing.
    val none = assertThrows<IllegalArgumentException> { executable(IntelliJ.byProductAndBuild(PhpStorm, "243.100.1")) }
    assertEquals("No IDEs matching the request", none.message)
  }
}
