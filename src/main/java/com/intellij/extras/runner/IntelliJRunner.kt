package com.intellij.extras.runner

import com.intellij.extras.common.process.execWithCode
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readLines
import kotlin.io.path.writeLines
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(IntelliJExecutable::class.java)

/**
 * The exit code of one IDE run and the log directory it wrote.
 */
class IntelliJRunResult(val exitCode: Int, val logsDir: Path)

/**
 * Runs [intellij]'s launcher with an app-starter command and its arguments ([args]) and waits for it, throwing
 * [com.intellij.extras.common.process.ProcessTimeoutException] after [timeout]. The VM options go into a vmoptions
 * file under a new run directory in [tempDir], which also holds the IDE's system and log directories. The config
 * directory is `tempDir/ij-config`, shared by the runs, unless [defaultConfigDirectory] is false: then each run
 * gets its own.
 */
fun runIntelliJ(
  intellij: IntelliJExecutable,
  options: IntelliJOptions,
  args: List<String>,
  timeout: Duration,
  tempDir: Path,
  defaultConfigDirectory: Boolean = true,
): IntelliJRunResult {
  val runDir = Files.createTempDirectory(Files.createDirectories(tempDir), "ij-run-")
  val logsDir = runDir.resolve("log")
  val configDir = if (defaultConfigDirectory) tempDir.resolve("ij-config") else runDir.resolve("config")
  val launcherName = intellij.executable.name.substringBefore('.').removeSuffix("64")
  val vmOptionsFile = runDir.resolve("$launcherName.vmoptions")
  vmOptionsFile.writeLines(vmOptions(intellij, options) + listOf(
    "-Didea.config.path=$configDir",
    "-Didea.system.path=${runDir.resolve("system")}",
    "-Didea.log.path=$logsDir",
  ))
  log.info("Running {} with {}, logs in {}", intellij, args, logsDir)
  val exitCode = execWithCode(
    "IDE ${args.firstOrNull() ?: ""}", runDir, timeout,
    environmentVariables = { environment ->
      environment.filterKeys { key -> options.environmentVariablesNameInfixToRemove.none { key.contains(it) } } +
      options.environmentVariablesToAdd + ("${launcherName.uppercase()}_VM_OPTIONS" to vmOptionsFile.toString())
    },
    args = listOf(intellij.executable.toString()) + args,
    stdoutSignal = { log.info("[IDE] {}", it) },
    stderrSignal = { log.info("[IDE] {}", it) },
  )
  log.info("{} exited with {}", intellij, exitCode)
  return IntelliJRunResult(exitCode, logsDir)
}

/**
 * The IDE's own VM options less the removed ones, then the added ones, `-Xmx` and the system properties.
 */
private fun vmOptions(intellij: IntelliJExecutable, options: IntelliJOptions): List<String> {
  val own = intellij.vmOptionsFile?.takeIf { it.exists() }?.readLines().orEmpty().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
  val removedProperties = options.systemPropertiesToRemove + options.systemPropertiesToAdd.keys
  val removedPrefixes = options.vmOptionPrefixesToRemove + removedProperties.map { "-D$it=" } + listOfNotNull(options.xmx?.let { "-Xmx" })
  return own.filter { option -> removedPrefixes.none { option.startsWith(it) } && removedProperties.none { option == "-D$it" } } +
         options.vmOptionsToAdd +
         listOfNotNull(options.xmx?.let { "-Xmx$it" }) +
         options.systemPropertiesToAdd.map { (key, value) -> "-D$key=$value" }
}

fun IntelliJRunResult.checkSuccessful(activity: String) {
  check(exitCode == 0) { "Non-zero exit code $exitCode during $activity, see logs in $logsDir" }
}

/**
 * Zips the log directory into [target]; a run that wrote no logs gives an empty archive.
 */
fun IntelliJRunResult.zipLogs(target: Path) {
  Files.createDirectories(target.parent)
  ZipOutputStream(Files.newOutputStream(target)).use { zip ->
    if (!logsDir.isDirectory()) return
    Files.walk(logsDir).use { files ->
      for (file in files.filter { it.isRegularFile() }.iterator()) {
        zip.putNextEntry(ZipEntry(logsDir.relativize(file).joinToString("/")))
        Files.copy(file, zip)
        zip.closeEntry()
      }
    }
  }
}
