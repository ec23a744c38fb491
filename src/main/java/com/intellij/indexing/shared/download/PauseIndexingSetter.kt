/*
 * Function object that writes the given flag into the pauseIndexing property of the
 * application-level consent store service.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.components.service

internal object PauseIndexingSetter : (Boolean) -> Unit {
  override fun invoke(paused: Boolean) {
    service<SharedIndexDownloadConsentStore>().pauseIndexing = paused
  }
}
