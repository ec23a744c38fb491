/*
 * Checks how the consent store merges decisions. A decision stored through setDecisionFor is what
 * decisionFor reports until the project's intellij.yaml lists a consent for the same kind. From
 * then on the file's decision wins and isDecisionOverriden turns true, while a call with no
 * project still sees the stored one. filterAllowed keeps only the suggestions whose decision is
 * allowed.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.ex.ProjectManagerEx
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SharedIndexDownloadConsentStoreTest {
  /**
   * Carries only an id, and resolveRequest returns null, so the test exercises nothing but the key
   * built by toKey.
   */
  private class Suggestion(override val sharedIndexId: SharedIndexId) : SharedIndexSuggestion {
    override fun resolveRequest(indicator: ProgressIndicator): SharedIndexLookupRequest? = null
  }

  @Test
  fun `the consents of the project's intellij yaml override the stored decisions, and only allowed suggestions pass`(@TempDir dir: Path) {
    val store = service<SharedIndexDownloadConsentStore>()
    val projectIndex = Suggestion(SharedIndexId("project", "http://127.0.0.1:1/consent-feed", "p"))
    val jdkIndex = Suggestion(SharedIndexId("jdk", "http://127.0.0.1:1/consent-jdk", "j"))
    // The decision is stored before the project opens, so the first checks see it while the
    // directory has no intellij.yaml.
    store.setDecisionFor(projectIndex.toKey(), IndexDownloadConsentDecision.DENIED)
    val project = runBlocking { ProjectManagerEx.getInstanceEx().openProjectAsync(dir) }!!
    try {
      assertEquals(IndexDownloadConsentDecision.DENIED, store.decisionFor(projectIndex.toKey(), project))
      // The jdk suggestion never got a decision, so it reports UNKNOWN.
      assertEquals(IndexDownloadConsentDecision.UNKNOWN, store.decisionFor(jdkIndex.toKey(), project))
      assertFalse(store.isDecisionOverriden(projectIndex.toKey(), project))

      // The file is written after the project opened, and the next call is expected to see it
      // already; the consent names only the project kind.
      dir.resolve("intellij.yaml").writeText("sharedIndex:\n  consents:\n    - kind: project\n      decision: allowed\n")
      assertEquals(IndexDownloadConsentDecision.ALLOWED, store.decisionFor(projectIndex.toKey(), project))
      assertTrue(store.isDecisionOverriden(projectIndex.toKey(), project))
      // Without a project there is no intellij.yaml to consult, so the stored DENIED stands.
      assertEquals(IndexDownloadConsentDecision.DENIED, store.decisionFor(projectIndex.toKey(), null))
      // The jdk suggestion is still UNKNOWN, so only the allowed project one passes.
      assertEquals(listOf(projectIndex), store.filterAllowed(listOf(projectIndex, jdkIndex), project))
    }
    finally {
      // Closing in finally keeps the opened project from outliving a failed assertion.
      ProjectManagerEx.getInstanceEx().forceCloseProject(project)
    }
  }
}
