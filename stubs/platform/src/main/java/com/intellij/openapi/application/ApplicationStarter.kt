// Stand-in for the IDE platform's ApplicationStarter: a command the IDE runs instead of its UI, chosen
// by the first command-line argument (registered as `<appStarter id=… implementation=…/>`).
package com.intellij.openapi.application

interface ApplicationStarter {
  /** The first command-line argument that selects this starter. */
  val commandName: String? get() = null

  /** False for a starter that shows windows: the host then leaves AWT's headless mode alone. */
  val isHeadless: Boolean get() = true

  /** Called before the application starts its services; `args` include the command name. */
  fun premain(args: List<String>) {}
}

/** A starter whose work is a suspend function; the host runs it off the event thread. */
abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}
