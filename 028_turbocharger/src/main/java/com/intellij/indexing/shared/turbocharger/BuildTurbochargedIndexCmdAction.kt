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

/**
 * Copies a command that opens a chosen project with shared caches to the clipboard instead of
 * running it.
 */
internal class BuildTurbochargedIndexCmdAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val descriptor = OpenProjectFileChooserDescriptor(false)
      .withTitle(SharedIndexesBundle.message("shared.index.choose.project.command.line.copied"))
    chooseFile(descriptor, e) { chosenFile ->
      val cmd = chosenFile.command()

      val copyPasteManager = CopyPasteManager.getInstance()
      copyPasteManager.setContents(StringSelection(cmd))

      NotificationGroupManager.getInstance()
        .getNotificationGroup("Shared Indexes User Action Response or Request")
        .createNotification(notificationContent(), NotificationType.INFORMATION)
        .notify(e.project)
    }
  }

  private fun VirtualFile.command(): String {
    // Throws if the chosen file has no canonical path; quoted so paths with spaces survive a
    // shell.
    val projectPath = CommandLineUtil.posixQuote(this.canonicalPath!!)
    val starterPath = Restarter.getIdeStarter()?.let { CommandLineUtil.posixQuote(it.findDirectExecutable().toAbsolutePath().toString()) }
    val cmd = "${starterPath} project-with-shared-caches ${projectPath}"
    // PowerShell needs the call operator to run a quoted executable path
    return if(SystemInfo.isWindows) "& $cmd" else cmd
  }

  @NlsContexts.NotificationContent
  private fun notificationContent(): String = if (SystemInfo.isWindows) {
    SharedIndexesBundle.message("shared.index.command.line.copied.ps")
  }
  else {
    SharedIndexesBundle.message("shared.index.command.line.copied")
  }

  /**
   * On macOS the starter path is the app bundle, so the runnable script is
   * Contents/MacOS/<scriptName> inside it; elsewhere the path is used as is.
   */
  private fun Path.findDirectExecutable(): Path {
    return if (SystemInfo.isMac) {
      this
        .resolve("Contents")
        .resolve("MacOS")
        .resolve(ApplicationNamesInfo.getInstance().scriptName)
    }
    else {
      this
    }
  }
}
