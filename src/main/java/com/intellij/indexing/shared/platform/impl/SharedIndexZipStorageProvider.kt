/*
 * Opens the shared index main storage under the configuration root, wiping both the legacy and the
 * current location when opening fails, and layers any bundled index storages on top of it. The
 * main storage is built from both paths, so the legacy file and the current directory are handled
 * as a pair when reset and when deleted. Opening needs the bundled index resolver service, and
 * without it the call throws instead of returning the mutable storage alone.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.indexing.shared.platform.api.MutableSharedIndexStorage
import com.intellij.indexing.shared.platform.api.SharedIndexStorageProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.io.IOUtil
import java.io.IOException
import java.nio.file.Files

internal object SharedIndexZipStorageProvider : SharedIndexStorageProvider<MutableSharedIndexStorage> {
  /**
   * Legacy name of the main storage.
   */
  private const val MAIN_STORAGE_OLD_NAME = "chunks.zip"

  /**
   * Name of the main storage under the shared index configuration root.
   */
  const val MAIN_STORAGE_NAME = "shared-index.chunks"

  @Throws(IOException::class)
  override fun tryOpenOrResetIfFailed(corruptionHandler: Runnable): MutableSharedIndexStorage {
    val oldZip = SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve(MAIN_STORAGE_OLD_NAME)
    val directory = SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve(MAIN_STORAGE_NAME)
    val mutableStorage: SharedIndexMainZipStorage = IOUtil.openCleanOrResetBroken(
      ThrowableComputable { SharedIndexMainZipStorage(oldZip, directory, "shared index central storage") },
      Runnable {
        // The corruption handler runs before anything is deleted, so it still sees the broken
        // storage on disk; paths that do not exist are skipped.
        corruptionHandler.run()
        for (file in listOf(oldZip, directory)) {
          if (Files.exists(file)) {
            FileUtil.delete(file)
          }
        }
      }
    )
    val bundledIndexesResolver = ApplicationManager.getApplication().getService(BundledSharedIndexesResolver::class.java)
    return if (bundledIndexesResolver != null) {
      val bundledIndexes = bundledIndexesResolver.openBundledStorages()
      // With no bundled storages the mutable storage is returned as is, so callers get the
      // composite only when at least one bundled storage exists.
      if (bundledIndexes.isEmpty()) mutableStorage else SharedIndexZipCompositeStorage(mutableStorage, bundledIndexes)
    }
    else {
      throw RuntimeException("Cannot find service ${BundledSharedIndexesResolver::class.java.name} (classloader=${BundledSharedIndexesResolver::class.java.classLoader})")
    }
  }

  /**
   * Deletes both the current [MAIN_STORAGE_NAME] storage and the legacy [MAIN_STORAGE_OLD_NAME] one.
   */
  fun deleteMutableStorage() {
    val oldZip = SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve(MAIN_STORAGE_OLD_NAME)
    val directory = SharedIndexChunkConfigurationImpl.getSharedIndexConfigurationRoot().resolve(MAIN_STORAGE_NAME)
    // Both paths are removed unconditionally, whichever one the storage was actually opened from.
    FileUtil.deleteWithRenaming(oldZip.toFile())
    FileUtil.deleteWithRenaming(directory.toFile())
  }
}
