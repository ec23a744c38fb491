package com.intellij.indexing.shared.download

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * Whether shared indexes of one kind from one feed may be downloaded.
 */
enum class IndexDownloadConsentDecision {
  ALLOWED, UNKNOWN, DENIED
}

/**
 * What a consent decision is about: the shared indexes of [kind] from [url].
 */
data class IndexDownloadConsentDecisionKey(val kind: String, val url: String)

/**
 * The user's consent decisions and the pause-indexing setting. A decision that the project sets (see
 * [SharedIndexSuggester.projectConsentDecision]) overrides the stored one; without either a decision is UNKNOWN.
 */
@Service
class SharedIndexDownloadConsentStore {
  private val decisions = ConcurrentHashMap<IndexDownloadConsentDecisionKey, IndexDownloadConsentDecision>()

  /** Whether indexing pauses while shared indexes are downloading. */
  @Volatile
  var pauseIndexing: Boolean = false

  fun decisionFor(key: IndexDownloadConsentDecisionKey, project: Project?): IndexDownloadConsentDecision =
    project?.let { projectDecision(key, it) } ?: decisions[key] ?: IndexDownloadConsentDecision.UNKNOWN

  fun setDecisionFor(key: IndexDownloadConsentDecisionKey, decision: IndexDownloadConsentDecision) {
    decisions[key] = decision
  }

  fun isDecisionOverriden(key: IndexDownloadConsentDecisionKey, project: Project?): Boolean =
    project != null && projectDecision(key, project) != null

  /** The suggestions whose download is allowed. */
  fun filterAllowed(suggestions: List<SharedIndexSuggestion>, project: Project?): List<SharedIndexSuggestion> =
    suggestions.filter { decisionFor(it.toKey(), project) == IndexDownloadConsentDecision.ALLOWED }

  private fun projectDecision(key: IndexDownloadConsentDecisionKey, project: Project): IndexDownloadConsentDecision? =
    sharedIndexSuggesterEP.extensionList.firstNotNullOfOrNull { it.projectConsentDecision(project, key) }
}
