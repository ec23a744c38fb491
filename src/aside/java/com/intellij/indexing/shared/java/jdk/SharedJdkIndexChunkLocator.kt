/*
 * Builds shared-index suggestions for JDKs and the ids that key them. A suggestion keeps the JDK
 * name and an id computed right away from the SDK home path and version. The lookup request is
 * resolved later, by finding the JDK by name again and asking the SharedJdkChunkStore service. Ids
 * are the SHA-256 of the system-independent home path, then '#' and the version.
 */
package com.intellij.indexing.shared.java.jdk

import com.intellij.indexing.shared.download.SharedIndexId
import com.intellij.indexing.shared.util.sha256
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.impl.jdkDownloader.JdkInstallRequest
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry

/**
 * False in unit test mode; otherwise both registry keys must be on.
 */
internal val isEnabled: Boolean
  get() = ApplicationManager.getApplication().isUnitTestMode.not() &&
          Registry.`is`("shared.indexes.download") &&
          Registry.`is`("shared.indexes.jdk.download")

/**
 * Returns null when no id can be computed for the SDK.
 */
internal fun newSuggestion(jdk: Sdk): SharedJdkIndexSuggestion? {
  val id = jdk.toSharedIndexId() ?: return null
  return newSuggestion(jdk.name, id)
}

private fun newSuggestion(jdkName: String, id: SharedIndexId): SharedJdkIndexSuggestion {
  return object : SharedJdkIndexSuggestion {
    override val sdkName: String = jdkName
    override val sharedIndexId: SharedIndexId = id
    override fun resolveRequest(indicator: ProgressIndicator): JdkIndexLookupRequest? {
      // The JDK is looked up by name only when the request is actually needed
      val jdk = ProjectJdkTable.getInstance().findJdk(jdkName) ?: return null
      // If the JDK has been removed from the table since the suggestion was made, the null above
      // skips this.
      return service<SharedJdkChunkStore>().getOrComputeJdkRequest(jdk)
    }
    override fun toString(): String {
      return "JdkSharedIndexSuggestion($id, lazy)"
    }
  }
}


private fun JdkInstallRequest.toSharedIndexId(): SharedIndexId? =
  runCatching { toSharedIndexId(installDir.toString(), item.versionString) }.getOrNull()

/**
 * A failing versionString only becomes a null version ("no version"); any other failure makes the
 * whole id null.
 */
private fun Sdk.toSharedIndexId(): SharedIndexId? =
  runCatching { toSharedIndexId(homePath, runCatching { versionString }.getOrNull()) }.getOrNull()

/**
 * With no home path and no version, the id is sha256 of "no home path", then "#no version".
 */
private fun toSharedIndexId(homePath: String?, versionString: String?): SharedIndexId {
  val hash = (homePath
                ?.let { FileUtil.toSystemIndependentName(it) ?: "no home path" }
                ?: "no home path")
    .sha256()
  val version = versionString ?: "no version"
  val id = "$hash#$version"
  return SharedIndexId("jdk", JdkIndexLookupRequest.baseJdkUrl, id)
}
