package com.intellij.extras.common.process

import com.intellij.extras.common.toHumanFriendlyString
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Private and empty, so no code outside this file can use or create it.
 */
private class ExecUtil

/**
 * Runs [args] (the executable first) in [workDir] with the environment that [environmentVariables] makes of this
 * process's one, passes each line of its output to [stdoutSignal] and [stderrSignal], and returns its exit code.
 * A process still running after [timeout] is killed with its children, and [ProcessTimeoutException] is thrown.
 */
fun execWithCode(
  presentablePurpose: String,
  workDir: Path,
  timeout: Duration,
  environmentVariables: (Map<String, String>) -> Map<String, String> = { it },
  args: List<String>,
  stdoutSignal: (String) -> Unit = {},
  stderrSignal: (String) -> Unit = {},
): Int {
  val builder = ProcessBuilder(args).directory(workDir.toFile())
  val environment = environmentVariables(builder.environment().toMap())
  builder.environment().clear()
  builder.environment().putAll(environment)
  val process = builder.start()
  process.outputStream.close()
  val readers = listOf(process.inputStream to stdoutSignal, process.errorStream to stderrSignal).map { (stream, signal) ->
    thread(isDaemon = true, name = "$presentablePurpose output") { stream.bufferedReader().forEachLine(signal) }
  }
  if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
    process.descendants().forEach { it.destroyForcibly() }
    process.destroyForcibly()
    throw ProcessTimeoutException("$presentablePurpose did not finish in ${timeout.toHumanFriendlyString()}")
  }
  // A child left running may hold the output open, so the readers get a bounded wait.
  readers.forEach { it.join(10_000) }
  return process.exitValue()
}
