// Stand-in for the IDE's main class: the host, headless unless the starter shows windows. It reads the
// plugin.xml files on the class path, picks the app starter whose command name is the first argument (`<appStarter>` extensions:
// the plugin's and the host's own, see ExtensionsAreaImpl.hostExtensions), runs premain and then start with all arguments, and
// exits with 0, or 1 when the starter throws. A starter may end the process itself (System.exit).
// An unknown or missing command prints the known ones and exits with 1.
package com.intellij.idea

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

object Main {
  private val LOG = Logger.getInstance(Main::class.java)

  private val appStarterEP = ExtensionPointName<ModernApplicationStarter>("com.intellij.appStarter")

  @JvmStatic
  fun main(args: Array<String>) {
    val code = run(args.toList())
    ProjectManagerEx.getOpenProjects().forEach { ProjectManagerEx.getInstanceEx().forceCloseProject(it) }
    Disposer.dispose(ApplicationManager.getApplication())
    exitProcess(code)
  }

  /** Runs the starter named by `args[0]`; returns the exit code. */
  @JvmStatic
  fun run(args: List<String>): Int {
    val starters = appStarterEP.extensionList
    val starter = starters.firstOrNull { it.commandName == args.firstOrNull() }
    if (starter == null) {
      val known = starters.mapNotNull { it.commandName }.sorted().joinToString(", ")
      val message = if (args.isEmpty()) "No command given." else "Unknown command: '${args[0]}'."
      System.err.println("$message Usage: <launcher> <command> [arguments...]; commands: $known")
      LOG.warn("$message Known commands: $known")
      return 1
    }
    if (starter.isHeadless) System.setProperty("java.awt.headless", "true")
    LOG.info("Starting ${starter.commandName} with $args")
    return try {
      starter.premain(args)
      runBlocking(Dispatchers.Default) { starter.start(args) }
      0
    }
    catch (t: Throwable) {
      LOG.error("Command ${starter.commandName} failed", t)
      1
    }
  }
}
