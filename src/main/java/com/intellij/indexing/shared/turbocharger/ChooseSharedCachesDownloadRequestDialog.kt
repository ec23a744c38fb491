/*
 * Asks the user, in a modal dialog with one radio button per request, which shared caches download
 * request to use. The init block hides the splash screen, sets the title, then calls init(), which
 * builds the panel. The radio buttons read and write the shared selectedRequest field.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.platform.ide.bootstrap.hideSplashBeforeShow
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel

internal class ChooseSharedCachesDownloadRequestDialog(
  private val downloadRequests: List<SharedCachesRequest>,
) : DialogWrapper(null as Project?, false) {

  /**
   * Throws on an empty list, so callers must pass at least one request; the first one starts
   * selected.
   */
  private var selectedRequest = downloadRequests[0]

  init {
    this.window.apply {
      hideSplashBeforeShow(this)
    }
    title = SharedIndexesBundle.message("dialog.title.choose.caches.source")
    init()
  }

  override fun createCenterPanel(): DialogPanel = createPanel(downloadRequests = downloadRequests)

  private fun createPanel(downloadRequests: List<SharedCachesRequest>): DialogPanel {
    return panel {
      buttonsGroup {
        row {
          label(SharedIndexesBundle.message("label.choose.caches.source"))
        }
        for (req in downloadRequests) {
          row {
            // The setter ignores deselection, so only the newly chosen button updates the field.
            radioButton(req.presentableString)
              .bindSelected({ req == selectedRequest }, { if (it) selectedRequest = req })
          }
        }
      }
    }
  }

  fun showAndGetSelectedRequest(): SharedCachesRequest? {
    // Returns null when the dialog is closed without OK.
    return if (showAndGet()) selectedRequest else null
  }
}
