package com.intellij.indexing.shared.java.jdk

import com.intellij.indexing.shared.download.IndexDownloadConsentDecisionKey
import com.intellij.openapi.util.registry.Registry

/**
 * The lookup of a JDK's shared index. Only its feed is in the build: the JDK suggestions that would make
 * requests (SharedJdkIndexChunkLocator, SharedJdkChunkStore) are left out of it.
 */
class JdkIndexLookupRequest private constructor() {
  companion object {
    /** The feed of JDK shared indexes: the registry key `shared.indexes.jdk.url`. */
    val baseJdkUrl: String
      get() = Registry.stringValue("shared.indexes.jdk.url")

    /** The one consent decision that covers the shared indexes of every JDK. */
    val decisionKey: IndexDownloadConsentDecisionKey
      get() = IndexDownloadConsentDecisionKey("jdk", baseJdkUrl)
  }
}
