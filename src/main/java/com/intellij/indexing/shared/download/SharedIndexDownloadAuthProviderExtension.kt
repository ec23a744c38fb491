package com.intellij.indexing.shared.download

import com.intellij.openapi.extensions.ExtensionPointName
import java.util.SortedMap
import java.util.concurrent.ConcurrentHashMap

val sharedIndexDownloadAuthProviderEP: ExtensionPointName<SharedIndexDownloadAuthProviderExtension> =
  ExtensionPointName("com.intellij.indexing.shared.sharedIndexDownloadAuthProvider")

/**
 * A kind of authentication for shared index downloads (an extension); [newAuthExtension] makes the extension that
 * signs in and supplies the headers for one feed.
 */
interface SharedIndexDownloadAuthProviderExtension {
  /** The id that a feed's [SharedIndexAuthParams.id] names. */
  val type: String
  val presentableName: String

  fun newAuthExtension(params: SharedIndexAuthParams): SharedIndexDownloadAuthExtension
}

/**
 * How a feed at [url] authenticates: the provider [id] (its [SharedIndexDownloadAuthProviderExtension.type]) and
 * its [params].
 */
data class SharedIndexAuthParams(val id: String, val url: String, val params: SortedMap<String, String>)

class SharedIndexAuthException(message: String) : Exception(message)

private val authExtensions = ConcurrentHashMap<SharedIndexAuthParams, SharedIndexDownloadAuthExtension>()

/**
 * The auth extension for [params], or null when there are none or no provider of that type is registered. One
 * extension per params, so the requests of one feed sign in once.
 */
fun resolveIndexDownloadAuthExtension(params: SharedIndexAuthParams?): SharedIndexDownloadAuthExtension? {
  if (params == null) return null
  authExtensions[params]?.let { return it }
  val provider = sharedIndexDownloadAuthProviderEP.extensionList.firstOrNull { it.type == params.id } ?: return null
  return authExtensions.computeIfAbsent(params) { provider.newAuthExtension(it) }
}

/** Whether an auth provider of [type] is registered. */
fun hasIndexDownloadAuthExtension(type: String): Boolean = sharedIndexDownloadAuthProviderEP.extensionList.any { it.type == type }
