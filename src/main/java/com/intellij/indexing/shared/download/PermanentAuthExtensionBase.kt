/*
 * Gives implementers the fixed "permanent-token" type and a localized display name, so the
 * extension and its provider report the same identity.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle

interface PermanentAuthExtensionBase : SharedIndexDownloadAuthProviderExtension {
  override val type: String get() = "permanent-token"
  override val presentableName: String get() = SharedIndexesBundle.message("message.auth.permanent.token")
}
