package com.intellij.indexing.shared.download

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.roots.kind.IndexableSetOrigin

val sharedIndexSuggesterEP: ExtensionPointName<SharedIndexSuggester> =
  ExtensionPointName("com.intellij.indexing.shared.sharedIndexSuggester")

/**
 * Proposes shared indexes for a project: the download service asks every suggester on each rescan.
 */
interface SharedIndexSuggester {
  /** The kind of the suggestions, which [SharedIndexDownloadService.suggestIndexes] names. */
  val kind: String
    get() = ""

  /** The consent decision that covers all suggestions of this suggester, if there is one. */
  val consentKey: IndexDownloadConsentDecisionKey?
    get() = null

  /** Suggestions for the whole project. */
  fun suggestRequests(project: Project): List<SharedIndexSuggestion> = emptyList()

  /** Suggestions for one set of the project's indexable files. */
  fun suggestRequests(origin: IndexableSetOrigin): List<SharedIndexSuggestion> = emptyList()

  /** Suggestions from their encoded form (see [SharedIndexDownloadService.suggestIndexes]). */
  fun decodeSuggestions(project: Project, encodedSuggestions: Collection<String>): List<SharedIndexSuggestion> = emptyList()

  /**
   * The decision the project sets for [key] (e.g. in its `intellij.yaml`); it overrides the stored one. Null when the
   * project sets none.
   */
  fun projectConsentDecision(project: Project, key: IndexDownloadConsentDecisionKey): IndexDownloadConsentDecision? = null
}
