/*
 * Lets the user choose a project, builds a shell command that runs the IDE starter with the
 * project-with-shared-caches argument and the chosen project's path, copies that command to the
 * clipboard and shows an information notification. actionPerformed opens the chooser, and its
 * callback calls command, which quotes both paths POSIX-style. On Windows command prefixes the
 * PowerShell call operator '&', so the quoted starter path is run rather than echoed.
 * notificationContent picks the matching PowerShell or plain message under the same Windows check,
 * so the text always fits the copied command.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.execution.CommandLineUtil
import com.intellij.ide.actions.OpenProjectFileChooserDescriptor
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.layout.chooseFile
import com.intellij.util.Restarter
import java.awt.datatransfer.StringSelection
import java.nio.file.Path
import kotlin.io.path.absolutePathString

internal class BuildTurbochargedIndexCmdAction : DumbAwareAction() {

  override fun actionPerformed(e: AnActionEvent) {
    val descriptor = OpenProjectFileChooserDescriptor(false)
      .withTitle(SharedIndexesBundle.message("shared.index.choose.project.command.line.copied"))

    chooseFile(descriptor, e) { file: VirtualFile ->
      val cmd = command(file)

      CopyPasteManager.getInstance().setContents(StringSelection(cmd))

      NotificationGroupManager.getInstance()
        .getNotificationGroup("Shared Indexes User Action Response or Request")
        .createNotification(notificationContent(), NotificationType.INFORMATION)
        .notify(e.project)
    }
  }

  private fun command(chosenFile: VirtualFile): String {
    val projectPath = CommandLineUtil.posixQuote(chosenFile.canonicalPath!!)
    // On macOS findDirectExecutable resolves Contents/MacOS/<scriptName> under the starter path;
    // on other systems the starter path itself goes into the command.
    val starterPath = Restarter.getIdeStarter()?.let { CommandLineUtil.posixQuote(findDirectExecutable(it).absolutePathString()) }
    val cmd = "$starterPath project-with-shared-caches $projectPath"

    return if (SystemInfo.isWindows) "& $cmd" else cmd
  }

  @NlsContexts.NotificationContent
  private fun notificationContent() = if (SystemInfo.isWindows)
    SharedIndexesBundle.message("shared.index.command.line.copied.ps")
  else
    SharedIndexesBundle.message("shared.index.command.line.copied")

  private fun findDirectExecutable(starterPath: Path) = when {
    SystemInfo.isMac -> starterPath.resolve("Contents").resolve("MacOS")
      .resolve(ApplicationNamesInfo.getInstance().scriptName)
    else -> starterPath
  }
}
