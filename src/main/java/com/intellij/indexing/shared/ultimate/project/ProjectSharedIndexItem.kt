/*
 * Persisted entry for one shared-index source, which projectConfig normalizes into a config or
 * null.
 */
package com.intellij.indexing.shared.ultimate.project

import com.intellij.indexing.shared.download.SharedIndexAuthParams
import com.intellij.openapi.components.BaseState
import com.intellij.util.text.nullize

class ProjectSharedIndexItem : BaseState() {
  var url by string()
  var auth by string()
  val authParams by map<String, String>()
  var whenNoAuth by string()

  var resolveCommits by property(true)

  fun projectConfig(): ProjectSharedIndexConfig? {
    val url = url?.trim()?.trimEnd('/')?.nullize() ?: return null

    if (url.isBlank()) return null

    // An explicit auth wins over the "type" entry of authParams, and the params are passed sorted
    // by key.
    val authId = auth?.trim()?.nullize() ?: authParams["type"]?.trim()?.nullize()
    val auth = authId?.let { SharedIndexAuthParams(it, url, authParams.toSortedMap()) }

    // Same fallback rule: the whenNoAuth field first, then the "whenNoAuth" param.
    val whenNoAuth = whenNoAuth?.trim()?.nullize() ?: authParams["whenNoAuth"]?.trim()?.nullize()

    return ProjectSharedIndexConfig(url, auth, whenNoAuth, resolveCommits)
  }
}
