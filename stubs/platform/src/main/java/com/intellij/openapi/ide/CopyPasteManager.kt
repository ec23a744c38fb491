// Stand-in for the IDE platform's CopyPasteManager: the system clipboard.
package com.intellij.openapi.ide

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/**
 * Writes straight to the system clipboard and keeps no history of copied contents, unlike the
 * platform's manager.
 */
class CopyPasteManager private constructor() {
  fun setContents(content: Transferable) = Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null)

  fun <T> getContents(flavor: DataFlavor): T? {
    val contents = Toolkit.getDefaultToolkit().systemClipboard.getContents(null) ?: return null
    @Suppress("UNCHECKED_CAST")
    return if (contents.isDataFlavorSupported(flavor)) contents.getTransferData(flavor) as T else null
  }

  companion object {
    private val instance = CopyPasteManager()

    @JvmStatic
    fun getInstance(): CopyPasteManager = instance
  }
}
