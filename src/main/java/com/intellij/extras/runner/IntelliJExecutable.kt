package com.intellij.extras.runner

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.extras.common.SystemInfo
import com.intellij.extras.common.process.execWithCode
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.zip.ZipInputStream
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * An installed IDE: its home [path], the [executable] launcher that runs an app-starter command, the IDE's own
 * vmoptions file and its build, where [fullBuildNumber] is the dotted number alone (e.g. "243.100.1").
 */
class IntelliJExecutable(
  val path: Path,
  val executable: Path,
  val vmOptionsFile: Path?,
  val productCode: String,
  val fullBuildNumber: String,
) {
  override fun toString(): String = "IntelliJExecutable($productCode-$fullBuildNumber, $path)"
}

fun intelliJExecutableLinux(ijHome: Path): IntelliJExecutable = intelliJExecutable(ijHome, ijHome, "Linux")

fun intelliJExecutableWindows(ijHome: Path): IntelliJExecutable = intelliJExecutable(ijHome, ijHome, "Windows")

/**
 * [ijHome] is the `.app` bundle; the launch paths are relative to its `Contents` folder.
 */
fun intelliJExecutableMac(ijHome: Path): IntelliJExecutable =
  intelliJExecutable(ijHome, ijHome.resolve("Contents").takeIf { it.isDirectory() } ?: ijHome, "macOS")

/**
 * Reads `product-info.json` (in [base] or `base/Resources`): the build number, the product code and the launch
 * entry for [os].
 */
private fun intelliJExecutable(ijHome: Path, base: Path, os: String): IntelliJExecutable {
  val productInfo = listOf(base, base.resolve("Resources")).map { it.resolve("product-info.json") }.firstOrNull { it.exists() }
                    ?: error("There is no product-info.json in $ijHome")
  val info = jacksonObjectMapper().readTree(productInfo.toFile())
  val launch = info.path("launch").firstOrNull { it.path("os").asText() == os } ?: error("$productInfo has no launch entry for $os")
  return IntelliJExecutable(
    path = ijHome,
    executable = base.resolve(launch.path("launcherPath").asText()).toAbsolutePath().normalize(),
    vmOptionsFile = launch.path("vmOptionsFilePath").asText().takeIf { it.isNotEmpty() }?.let { base.resolve(it).toAbsolutePath().normalize() },
    productCode = info.path("productCode").asText(),
    fullBuildNumber = info.path("buildNumber").asText().ifEmpty { error("No build number in $productInfo") },
  )
}

/**
 * Unpacks an IDE archive (`.tar.gz`, `.tgz` or `.zip`) into a folder of [productsDir] named after it, or reuses
 * that folder when an earlier call filled it, and returns the IDE for this OS. An archive whose content is one
 * folder has the IDE home there.
 */
fun unpackIntelliJ(installer: Path, productsDir: Path): IntelliJExecutable {
  val name = installer.name
  val target = productsDir.resolve(name.removeSuffix(".tar.gz").removeSuffix(".tgz").removeSuffix(".zip"))
  if (!target.exists()) {
    // Unpacked beside the target and moved in when complete, so an interrupted unpack is never reused.
    val partial = Files.createTempDirectory(Files.createDirectories(productsDir), "$name-")
    when {
      name.endsWith(".tar.gz") || name.endsWith(".tgz") -> {
        val code = execWithCode("unpack $name", partial, Duration.ofMinutes(30), args = listOf("tar", "-xzf", installer.toAbsolutePath().toString()))
        check(code == 0) { "Failed to unpack $installer: tar exited with $code" }
      }
      name.endsWith(".zip") -> unzip(installer, partial)
      else -> error("Unsupported IDE archive: $installer")
    }
    Files.move(partial, target)
  }
  val home = target.listDirectoryEntries().singleOrNull()?.takeIf { it.isDirectory() } ?: target
  val executable = when {
    SystemInfo.isLinux -> intelliJExecutableLinux(home)
    SystemInfo.isWindows -> intelliJExecutableWindows(home)
    SystemInfo.isMac -> intelliJExecutableMac(home)
    else -> error("Unexpected OS")
  }
  // Zip entries carry no file modes.
  executable.executable.toFile().setExecutable(true)
  return executable
}

private fun unzip(archive: Path, target: Path) {
  ZipInputStream(Files.newInputStream(archive)).use { zip ->
    for (entry in generateSequence { zip.nextEntry }) {
      val file = target.resolve(entry.name).normalize()
      require(file.startsWith(target)) { "Entry ${entry.name} of $archive points outside of it" }
      if (entry.isDirectory) Files.createDirectories(file)
      else Files.copy(zip, Files.createDirectories(file.parent).resolve(file.name))
    }
  }
}
