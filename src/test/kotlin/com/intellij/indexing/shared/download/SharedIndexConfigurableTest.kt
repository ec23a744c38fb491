/*
 * Opens a real project whose intellij.yaml lists one project feed, and turns on the JDK registry
 * key through a system property. It builds the settings page and checks its panel title, labels
 * and the single consent combo box. Changing and applying the combo stores the decision; once
 * intellij.yaml sets a consent, a new page shows it disabled. The property is cleared and the
 * project force-closed in finally.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.components.service
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.ui.ComboBox
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.TitledBorder
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SharedIndexConfigurableTest {
  /**
   * Flattens a component tree depth-first, with the component itself first.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  @Test
  fun `the page shows its groups and consent combo boxes, a changed consent is applied and stored`(@TempDir dir: Path) {
    val projectDir = dir.resolve("p").createDirectories()
    val feed = "http://127.0.0.1:1/project/p"
    // The feed is written with a trailing slash, while the stored consent key below uses it
    // without one.
    projectDir.resolve("intellij.yaml").writeText("sharedIndex:\n  project:\n    - url: $feed/\n")
    val project = runBlocking { ProjectManagerEx.getInstanceEx().openProjectAsync(projectDir)!! }
    System.setProperty("shared.indexes.jdk.download", "true")
    try {
      val configurable = SharedIndexConfigurable(project)
      val components = configurable.createComponent().all()
      assertEquals(listOf("Public Shared Indexes"), components.mapNotNull { ((it as? JPanel)?.border as? TitledBorder)?.title })
      val labels = components.filterIsInstance<JLabel>().map { it.text }
      assertTrue(labels.containsAll(listOf("JDKs:", "Project:", "Project shared indexes: 1 feed(s) in intellij.yaml")), labels.toString())
      // single() requires the page to build exactly one combo box.
      val comboBox = components.filterIsInstance<ComboBox<*>>().single()
      assertEquals(IndexDownloadConsentDecision.UNKNOWN, comboBox.selectedItem)
      // A freshly built page matches the stored state, so nothing is modified.
      assertFalse(configurable.isModified)

      comboBox.selectedItem = IndexDownloadConsentDecision.DENIED
      assertTrue(configurable.isModified)
      configurable.apply()
      // apply saves the selection, after which the page matches the store again.
      assertFalse(configurable.isModified)
      val key = IndexDownloadConsentDecisionKey("project", feed)
      assertEquals(IndexDownloadConsentDecision.DENIED, service<SharedIndexDownloadConsentStore>().decisionFor(key, project))
      // UI resources are disposed before a second page is built.
      configurable.disposeUIResources()

      // A decision that intellij.yaml sets is shown, and can't be changed on the page.
      projectDir.resolve("intellij.yaml").writeText("sharedIndex:\n  project:\n    - url: $feed\n  consents:\n    - kind: project\n      decision: allowed\n")
      val overridden = SharedIndexConfigurable(project).createComponent().all().filterIsInstance<ComboBox<*>>().single()
      assertEquals(IndexDownloadConsentDecision.ALLOWED, overridden.selectedItem)
      assertFalse(overridden.isEnabled)
    }
    finally {
      System.clearProperty("shared.indexes.jdk.download")
      ProjectManagerEx.getInstanceEx().forceCloseProject(project)
    }
  }
}
