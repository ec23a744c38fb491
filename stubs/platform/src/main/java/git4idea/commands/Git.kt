// Stand-in for the Git plugin's Git service: runs git commands with the `git` executable on the PATH,
// handing every output line to the handler's listeners (STDOUT or STDERR) as it comes.
package git4idea.commands

import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.externalProcessAuthHelper.AuthenticationMode
import com.intellij.openapi.util.Key
import kotlin.concurrent.thread

class Git private constructor() {
  fun runCommandWithoutCollectingOutput(handler: GitLineHandler): GitCommandResult {
    val builder = ProcessBuilder(listOf("git", handler.command.name) + handler.parameters).directory(handler.directory)
    if (handler.authenticationMode != AuthenticationMode.FULL) builder.environment()["GIT_TERMINAL_PROMPT"] = "0"
    val process = builder.start()
    process.outputStream.close()
    val errors = mutableListOf<String>()
    val stderr = thread {
      process.errorStream.bufferedReader().forEachLine { line ->
        synchronized(errors) { errors += line }
        notify(handler, line, ProcessOutputTypes.STDERR)
      }
    }
    try {
      process.inputStream.bufferedReader().forEachLine { notify(handler, it, ProcessOutputTypes.STDOUT) }
    }
    catch (t: Throwable) {
      // A listener that throws (e.g. on cancellation) ends the command.
      process.destroy()
      throw t
    }
    finally {
      stderr.join()
    }
    return GitCommandResult(process.waitFor(), synchronized(errors) { errors.toList() })
  }

  private fun notify(handler: GitLineHandler, line: String, type: Key<*>) = handler.listeners.forEach { it.onLineAvailable(line, type) }

  companion object {
    private val instance = Git()

    @JvmStatic
    fun getInstance(): Git = instance
  }
}
