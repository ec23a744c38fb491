/*
 * Runs a command-line starter that picks one of the registered shared-index subcommands named in
 * the arguments and runs it. premain turns off saving and sets system properties before the
 * application starts. start then chooses the subcommand, or prints help or an error. It applies
 * the command's own properties, parses its arguments, waits for file-based indexes to initialize,
 * and runs it inside a logging progress. Ending goes through exit, which halts the JVM, or in unit
 * test mode throws on a non-zero status. The finally block clears several indexing system
 * properties and, in test mode, force-closes open projects.
 */
package com.intellij.indexing.shared.generator

import com.intellij.ide.startup.ServiceNotReadyException
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.util.ArgsParser
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexEx
import com.intellij.warmup.util.ConsoleLog
import com.intellij.warmup.util.withLoggingProgresses
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.seconds

/**
 * unitTestMode makes exit throw instead of halting the JVM, and makes start close every open
 * project once it finishes.
 */
internal class DumpSharedIndexStarter(private val unitTestMode: Boolean = false) : ModernApplicationStarter() {

  override val commandName: String
    get() = "dump-shared-index"

  override fun premain(args: List<String>) {
    ApplicationManagerEx.getApplicationEx().isSaveAllowed = false

    System.setProperty("shared.indexes.download", "false")
    // The indexer thread count follows the processor count, so an 8-core machine gives "8".
    System.setProperty("caches.indexerThreadsCount", Runtime.getRuntime().availableProcessors().toString())
    System.setProperty("idea.resizeable.file.truncate.on.close", "true")
    System.setProperty("ide.browser.jcef.enabled", "false")
  }

  private fun commandPreRun(command: DumpSharedIndexCommand<*>) {
    // The pretend-no-files property must be set before doRunCommand waits for indexes to
    // initialize, so this runs first.
    if (command.disableUsualIndexing()) {
      System.setProperty("idea.indexes.pretendNoFiles", "true")
    }
    command.setupProperties()
  }

  private fun usage(showCommand: DumpSharedIndexCommand<*>? = null, helpAll: Boolean = false) {
    // Subcommands come from the extension point and are sorted by name so the listing order is
    // stable.
    val subCommands = dumpSharedIndexCommandEP.lazySequence().sortedBy { it.commandName }.toList()
    println("Usage:")
    println("  [idea] $commandName [command] [options]")
    println()

    if (showCommand == null) {
      println("  Where available commands:")
      for (command in subCommands) {
        // The indented name is padded to 20 characters before the description; a name of 16 or
        // more characters gets no padding, so the description follows it directly.
        println("    ${command.commandName}".padEnd(20) + command.commandDescription)
      }
      println()
      println("For more details on a command use command:")
      println("  [idea] $commandName [command] help [--show-all]")
      return
    }

    println("  The \"${showCommand.commandName}\" command help:")
    println("    ${showCommand.commandDescription}")
    println()

    println("  Usage:")
    println("    [idea] $commandName ${showCommand.commandName} [options]")
    println()

    println("  options:")
    // The parser gets no arguments so parseArgs only registers options for the usage text; any
    // exception it throws is ignored because only those registrations are needed.
    val parser = ArgsParser(emptyList())
    try {
      showCommand.parseArgs(parser)
    }
    catch (t: Throwable) {
      // Not a problem here
    }
    println(parser.usage(helpAll))
    println()
  }

  override suspend fun start(args: List<String>) {
    try {
      println("Dump Shared Index command ${ApplicationInfo.getInstance().build}")
      println()

      // Any argument matches a command name, ignoring case; if no command matches, or more than
      // one does, singleOrNull gives null.
      val command = dumpSharedIndexCommandEP.lazySequence().singleOrNull { c ->
        args.any { it.equals(c.commandName, ignoreCase = true) }
      }

      // Help is checked before the null check, so help with no recognized command prints the
      // general listing; help also exits with status 1.
      if (args.any { it.equals("help", true) }) {
        usage(command, args.any { it.equals("--show-all", ignoreCase = true) })
        exit(1)
        return
      }

      if (command == null) {
        // Only non-option arguments are echoed, so ["foo", "--x"] prints "foo".
        val nonOptionArgs = args.filterNot { it.startsWith("--") }
        println("Shared Indexes command is not found: ${nonOptionArgs.joinToString(", ")}")
        println()
        usage()
        exit(1)
        return
      }

      commandPreRun(command)
      doRunCommand(args, command)
    }
    catch (t: Throwable) {
      ConsoleLog.error("Shared Indexing generation failed unexpectedly. ${t.message}", t)
      exit(1)
    }
    finally {
      // Runs on every path, including when exit throws an AssertionError in unit test mode.
      restoreSystemProperties()

      if (unitTestMode) {
        for (project in ProjectManagerEx.getOpenProjects()) {
          ProjectManagerEx.getInstanceEx().forceCloseProjectAsync(project)
        }
      }
    }
  }

  private fun restoreSystemProperties() {
    System.clearProperty("idea.resizeable.file.truncate.on.close")
    System.clearProperty("idea.indexes.pretendNoFiles")
    System.clearProperty("intellij.disable.shared.indexes")
  }

  private suspend fun <T> doRunCommand(args: List<String>, command: DumpSharedIndexCommand<T>) {
    val commandArgs = try {
      val parser = ArgsParser(args)
      // Any exception from parseArgs or from tryReadAll on the same parser leads to the command's
      // usage and status 2.
      command.parseArgs(parser).also {
        parser.tryReadAll()
      }
    }
    catch (t: Throwable) {
      println()
      println("Failed to parse commandline: ${t.message}")
      println()
      usage(command)
      exit(2)
      return
    }

    withLoggingProgresses { indicator ->
      withContext(Dispatchers.IO) {
        // The blocking wait runs on the IO dispatcher.
        waitIndexesAreInitialized()
      }
      ActionManagerEx.getInstanceEx() // ensure it is initialized before the command runs
      command.executeCommand(commandArgs, indicator)
    }
    exit(0)
  }

  private fun exit(status: Int) {
    if (unitTestMode) {
      if (status != 0) {
        throw AssertionError("dump shared index command has been finished with status = $status")
      }
    }
    else {
      System.exit(status)
      throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }
  }

  /**
   * Retries once a second while the index service throws ServiceNotReadyException; ensureActive
   * lets cancelling the caller end the loop, and other exceptions propagate.
   */
  internal suspend fun waitIndexesAreInitialized() {
    val fileBasedIndex = FileBasedIndex.getInstance() as FileBasedIndexEx
    while (true) {
      coroutineContext.ensureActive()
      try {
        fileBasedIndex.waitUntilIndicesAreInitialized()
        break
      }
      catch (e: ServiceNotReadyException) {
        println("Waiting for indexes to initialize...")
        delay(1.seconds)
      }
    }
  }
}
