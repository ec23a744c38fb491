// Stand-in for the Git plugin's GitLineHandler: one git command to run in a directory, with its
// parameters and the listeners of its output lines. The stand-in runs the `git` executable on the PATH.
package git4idea.commands

import com.intellij.externalProcessAuthHelper.AuthenticationMode
import com.intellij.openapi.project.Project
import java.io.File

class GitLineHandler(project: Project?, val directory: File, val command: GitCommand) {
  internal val parameters = mutableListOf<String>()
  internal val listeners = mutableListOf<GitLineHandlerListener>()
  internal var authenticationMode = AuthenticationMode.FULL

  /** SILENT keeps git from asking for credentials (GIT_TERMINAL_PROMPT=0). */
  fun setIgnoreAuthenticationMode(mode: AuthenticationMode) {
    authenticationMode = mode
  }

  /** The stand-in runs git without an IDE credentials mediator in any case. */
  fun setWithMediator(value: Boolean) {}

  fun addParameters(vararg parameters: String) {
    this.parameters += parameters
  }

  fun addLineListener(listener: GitLineHandlerListener) {
    listeners += listener
  }

  override fun toString() = "git ${command.name} ${parameters.joinToString(" ")}"
}
