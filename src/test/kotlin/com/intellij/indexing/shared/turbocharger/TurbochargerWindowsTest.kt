/*
 * Drives real Swing windows, so each test is skipped when the environment is headless. A
 * background thread from whenShown polls the open windows and, once one holds the wanted
 * component, clicks through it on the event thread. Meanwhile, the test thread blocks in the call
 * that opened that window. The class-wide two-minute timeout runs each test on a separate thread,
 * so a window that never closes fails the test instead of hanging the run.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.idea.Main
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.ex.ProjectManagerEx
import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.swing.AbstractButton
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

/** What the user does in a window: needs a display (`.ci/run` gives one with Xvfb). */
@Timeout(value = 2, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TurbochargerWindowsTest {
  /**
   * Flattens the tree depth-first: the component itself, then every descendant; a component that
   * is not a Container gives only itself.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  /** Waits for a window holding a [ready] component to show, then does [action] with its components on the event thread. */
  private fun whenShown(ready: (Component) -> Boolean, action: (List<Component>) -> Unit) = thread {
    // Polls every 50 ms with no limit of its own, so only the class timeout ends a wait for a
    // window that never shows.
    while (true) {
      val window = Window.getWindows().firstOrNull { it.isShowing && it.all().any(ready) }
      if (window != null) {
        // invokeAndWait runs the action on the event thread, and return@thread then ends the
        // thread, so each call handles one window once.
        SwingUtilities.invokeAndWait { action(window.all()) }
        return@thread
      }
      Thread.sleep(50)
    }
  }

  @Test
  fun `the dialog returns the request that was picked, not the last one listed`(@TempDir dir: Path) {
    // assumeFalse skips the test rather than failing it without a display.
    assumeFalse(GraphicsEnvironment.isHeadless())
    val requests = listOf("a", "b", "c").map { NoOp(dir.resolve(it)) }
    // The watcher starts before the blocking chooser call below. It clicks the second request's
    // button, then OK.
    whenShown({ it is AbstractButton && it.text == requests[1].presentableString }) { components ->
      components.filterIsInstance<AbstractButton>().first { it.text == requests[1].presentableString }.doClick()
      components.filterIsInstance<AbstractButton>().first { it.text == "OK" }.doClick()
    }
    // assertSame requires the very object picked, "b", and not the last one listed, "c".
    assertSame(requests[1], showDownloadRequestChooser(requests))
  }

  @Test
  fun `the action copies the command line for the picked project and notifies`(@TempDir dir: Path) {
    assumeFalse(GraphicsEnvironment.isHeadless())
    // The space in the folder name makes posixQuote wrap the path in single quotes in the copied
    // command.
    val project = dir.resolve("my project").createDirectories()
    val notifications = mutableListOf<Notification>()
    ApplicationManager.getApplication().messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) {
        notifications += notification
      }
    })
    // idea.home.path decides the script path at the head of the command, stubs/ide/bin/idea.sh; it
    // is cleared in finally.
    System.setProperty("idea.home.path", Path.of("stubs/ide").toAbsolutePath().toString())
    try {
      // The action opens a JFileChooser; the watcher selects the project folder and approves it.
      whenShown({ it is JFileChooser }) { components ->
        val chooser = components.filterIsInstance<JFileChooser>().single()
        chooser.selectedFile = project.toFile()
        chooser.approveSelection()
      }
      ActionManager.getInstance().getAction("SharedIndexes.BuildTurbochargedIndexCmd")!!.actionPerformed(AnActionEvent(null))
    }
    finally {
      System.clearProperty("idea.home.path")
    }
    // The expected command has the absolute script path, the command name and the quoted project
    // path.
    assertEquals("${Path.of("stubs/ide/bin/idea.sh").toAbsolutePath()} project-with-shared-caches '$project'",
                 CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor))
    assertEquals(listOf("The command that builds shared indexes was copied to the clipboard"), notifications.map { it.content })
  }

  @Test
  fun `project-with-shared-caches copies the picked ijx into the project's isolated caches and opens it`(@TempDir dir: Path) {
    assumeFalse(GraphicsEnvironment.isHeadless())
    val project = dir.resolve("p").createDirectories()
    // Each entry's content is its own name, so the checks can tell which entry landed in which
    // folder.
    val ijx = dir.resolve("c.ijx")
    ZipOutputStream(Files.newOutputStream(ijx)).use { zip ->
      for (name in listOf("index/trigrams/data", "caches/names")) {
        zip.putNextEntry(ZipEntry(name))
        zip.write(name.toByteArray())
      }
    }
    // The chooser shows each request as a button labelled with its presentableString.
    val copy = SharedCachesCopyIjxRequest(ijx).presentableString
    whenShown({ it is AbstractButton && it.text == copy }) { components ->
      components.filterIsInstance<AbstractButton>().first { it.text == copy }.doClick()
      components.filterIsInstance<AbstractButton>().first { it.text == "OK" }.doClick()
    }
    // Exit code 0 is expected. The command leaves the project open, and single() requires that
    // exactly one project is open.
    assertEquals(0, Main.run(listOf("project-with-shared-caches", project.toString(), ijx.toString())))
    ProjectManagerEx.getInstanceEx().forceCloseProject(ProjectManagerEx.getOpenProjects().single())
    // forProjectPath derives the isolated cache folders from the project path. Entries under
    // index/ go to indexPath and entries under caches/ go to vfsPath, each without its prefix.
    val target = IsolatedCachePaths.forProjectPath(project)
    assertEquals("index/trigrams/data", target.indexPath.resolve("trigrams/data").readText())
    assertEquals("caches/names", target.vfsPath.resolve("names").readText())
  }
}
