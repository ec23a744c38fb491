/*
 * Builds shared-index suggestions for JDKs, keyed by a SharedIndexId of kind "jdk" whose id joins
 * a SHA-256 of the normalized home path with the version string. Building the id swallows any
 * failure and returns null, so callers simply get no suggestion. The suggestion itself waits until
 * resolveRequest to find the JDK and its lookup request, which come from the SharedJdkChunkStore
 * service.
 */
package com.intellij.indexing.shared.java.jdk

import com.intellij.indexing.shared.download.SharedIndexId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.impl.jdkDownloader.JdkInstallRequest
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.workspace.jps.entities.SdkEntity
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.hashToHexString

/**
 * True only outside unit-test mode and only when both the general and the JDK-specific
 * shared-index download registry keys are on.
 */
private fun isEnabled() = !ApplicationManager.getApplication().isUnitTestMode &&
                          Registry.`is`("shared.indexes.download") &&
                          Registry.`is`("shared.indexes.jdk.download")

fun newJdkSuggestion(jdk: SdkEntity): SharedJdkIndexSuggestion? {
  val jdkName = jdk.name
  val id = jdk.toSharedIndexId()
           ?: return null
  return newJdkSuggestion(jdkName, id)
}

private fun newJdkSuggestion(jdkName: @NlsSafe String,
                             id: SharedIndexId) = object : SharedJdkIndexSuggestion {

  override val sdkName: @NlsSafe String = jdkName
  override val sharedIndexId: SharedIndexId = id

  // Looks the JDK up by name at call time, so a JDK removed or renamed since the suggestion was
  // made yields null.
  override fun resolveRequest(indicator: ProgressIndicator): JdkIndexLookupRequest? {
    val sdk = ProjectJdkTable.getInstance().findJdk(jdkName) ?: return null
    return service<SharedJdkChunkStore>().getOrComputeJdkRequest(sdk)
  }

  override fun toString(): String {
    return "JdkSharedIndexSuggestion($id, lazy)"
  }
}

private fun JdkInstallRequest.toSharedIndexId(): SharedIndexId? {
  return try {
    toSharedIndexId(installDir.toString(), item.versionString)
  } catch (e: Throwable) {
    null
  }
}

private fun SdkEntity.toSharedIndexId(): SharedIndexId? {
  return try {
    val homePath = this.homePath?.url
    // Read in its own try so that a failing version only falls back to "no version" instead of
    // discarding the whole id.
    val version = try { this@toSharedIndexId.version } catch (e: Throwable) { null }
    toSharedIndexId(homePath, version)
  } catch (e: Throwable) {
    null
  }
}

private fun toSharedIndexId(homePath: String?, versionString: String?): SharedIndexId {
  // Missing inputs become fixed placeholders, so this never returns null. For example, home
  // C:\jdk17 becomes C:/jdk17 and is hashed, and with version 17.0.2 the id is "<hex>#17.0.2".
  val home = homePath?.let { FileUtil.toSystemIndependentName(it) } ?: "no home path"
  val homeHash = home.hashToHexString(DigestUtil.sha256())
  val version = versionString?:"no version"
  val indexId = "${homeHash}#${version}"
  return SharedIndexId("jdk", JdkIndexLookupRequest.baseJdkUrl, indexId)
}
