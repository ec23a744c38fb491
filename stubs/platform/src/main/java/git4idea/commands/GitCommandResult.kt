// Stand-in for the Git plugin's GitCommandResult: the exit code and error output of a git command.
package git4idea.commands

import com.intellij.openapi.vcs.VcsException

class GitCommandResult(private val exitCode: Int, private val errorOutput: List<String>) {
  val success: Boolean
    get() = exitCode == 0

  /** Throws a VcsException with the error output when git failed. */
  fun throwOnError(): GitCommandResult {
    if (!success) throw VcsException("git exited with $exitCode: ${errorOutput.joinToString("\n")}")
    return this
  }
}
