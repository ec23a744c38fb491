/*
 * Runs git subcommands in a given directory and turns their standard output into simple answers:
 * the origin remote URL, the directory's path prefix within its repository, the HEAD revision, and
 * whether a path lies inside a work tree. Each public query collects lines through a callback
 * passed to one private runner. The runner reports output line by line, logs and swallows ordinary
 * failures, and logs how long each command took, so a query whose command fails returns null or
 * false rather than throwing.
 */
package com.intellij.indexing.shared.turbocharger.git

import com.intellij.externalProcessAuthHelper.AuthenticationMode
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import git4idea.commands.Git
import git4idea.commands.GitCommand
import git4idea.commands.GitCommandResult
import git4idea.commands.GitLineHandler
import git4idea.commands.GitLineHandlerListener
import java.nio.file.Path

object ProjectGitHelper {
  private val LOG: Logger = logger<ProjectGitHelper>()

  /**
   * Streams each stdout line to the consumer as it arrives and ignores other output types. Any
   * exception other than a ControlFlowException is logged at debug level and swallowed, so callers
   * cannot tell a failure from empty output.
   */
  private fun runGitCommand(
    project: Project?,
    root: Path,
    command: GitCommand,
    params: List<String>,
    indicator: ProgressIndicator? = null,
    throwOnError: Boolean = true,
    stdoutLinesConsumer: (String) -> Unit
  ) {
    val startTime = System.currentTimeMillis()
    try {
      val handler = GitLineHandler(project, root.toFile(), command)
      handler.setIgnoreAuthenticationMode(AuthenticationMode.SILENT)
      handler.setWithMediator(false)
      handler.addParameters(*params.toTypedArray())
      handler.addLineListener(object : GitLineHandlerListener {
        override fun onLineAvailable(line: String?, outputType: Key<*>?) {
          // Cancellation is checked once per output line, so a cancelled indicator interrupts
          // processing at the next line.
          indicator?.checkCanceled()
          if (outputType == ProcessOutputTypes.STDOUT && line != null) {
            stdoutLinesConsumer(line)
          }
        }
      })

      val result: GitCommandResult = Git.getInstance().runCommandWithoutCollectingOutput(handler)
      if (throwOnError) {
        result.throwOnError()
      }
    }
    catch (@Suppress("IncorrectCancellationExceptionHandling") t: Exception) {
      // Control-flow exceptions such as cancellation must keep propagating, so they are rethrown
      // rather than logged.
      if (t is ControlFlowException) {
        throw t
      } else {
        LOG.debug("Shared Indexes Git command $command with $params failed ${t.message}", t)
      }
    }
    finally {
      // Coerced to at least 1 ms so a command finishing within the same millisecond still logs a
      // nonzero duration.
      val duration = (System.currentTimeMillis() - startTime).coerceAtLeast(1)
      LOG.info("Shared Indexes git ${command.name} took ${StringUtil.formatDuration(duration)}")
    }
  }

  fun getRepositoryUrl(repo: Path): String? {
    var result: String? = null
    runGitCommand(null, repo, GitCommand.CONFIG, listOf("--get", "remote.origin.url")) {
      // Each line without "fatal" overwrites result, so the last such line wins; if the command
      // fails, result stays null.
      if (!it.contains("fatal")) {
        result = it
      }
    }
    return result
  }

  fun getPathFromRoot(file: Path): String? {
    var result: String? = null
    runGitCommand(null, file, GitCommand.REV_PARSE, listOf("--show-prefix")) {
      if (!it.contains("fatal")) {
        result = it
      }
    }
    return result
  }

  fun getHead(file: Path): String? {
    var result: String? = null
    runGitCommand(null, file, GitCommand.REV_PARSE, listOf("HEAD")) {
      if (!it.contains("fatal")) {
        result = it
      }
    }
    // Trimmed so trailing whitespace in the output line does not end up in the returned revision.
    return result?.trim()
  }

  fun isInsideWorkTree(file: Path): Boolean {
    var result = false
    // With throwOnError false, a nonzero exit outside a repository simply leaves result false;
    // only a line equal to "true" after trimming makes it true.
    runGitCommand(null, file, GitCommand.REV_PARSE, listOf("--is-inside-work-tree"), throwOnError = false) {
      result = it.trim() == "true"
    }
    return result
  }
}
