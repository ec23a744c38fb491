/*
 * Describes one bundled shared index declared by the product or a plugin, resolves it to a single
 * ".ijx" file and opens that file as read-only zip storage. The configured path is resolved lazily
 * and only once, from the IDE home or from the plugin root. The result, a chunk id plus a file
 * path, is shared by chunkId and openChunkStorage. The plugin descriptor has to be set before
 * either of them is first used, because the lazy value reads it and is never recomputed. Failures
 * are logged and turned into null, except control-flow exceptions, which are rethrown.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.PluginAware
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.xmlb.annotations.Attribute
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.jvm.JvmField

class BundledSharedIndexProvider : PluginAware {
  /**
   * Path relative to main [PathManager.getHomePath].
   * Only one of [productPath] and [pluginPath] must be set.
   */
  @JvmField
  @Attribute("productPath")
  var productPath: String? = null

  /**
   * Path relative to the plugin root.
   * Only one of [productPath] and [pluginPath] must be set.
   */
  @JvmField
  @Attribute("pluginPath")
  var pluginPath: String? = null

  /**
   * Set through setPluginDescriptor; supplies the plugin root used with pluginPath and the plugin
   * id that goes into the chunk id.
   */
  private var pluginDescriptor: PluginDescriptor? = null

  override fun setPluginDescriptor(pluginDescriptor: PluginDescriptor) {
    this.pluginDescriptor = pluginDescriptor
  }

  val chunkId: String?
    get() = resolvedChunkIdAndPath?.first

  /**
   * Each call builds a new storage from the cached resolution; a failure in the constructor is
   * logged and gives null.
   */
  fun openChunkStorage(): SingleChunkReadonlyZipStorage? {
    val (chunkId, resolvedPath) = this.resolvedChunkIdAndPath ?: return null
    return try {
      @OptIn(InternalStorageApi::class)
      SingleChunkReadonlyZipStorage(chunkId, resolvedPath, "bundled-$chunkId")
    }
    catch (t: Throwable) {
      logger<BundledSharedIndexProvider>().warn("Failed to load bundled shared index: $resolvedPath. ${t.message}", t)
      null
    }
  }

  /**
   * Computed at most once per instance, and a null result is cached as well, so later changes to
   * the paths or the descriptor have no effect.
   */
  private val resolvedChunkIdAndPath: Pair<String, Path>? by lazy {
    resolveChunkIdAndPath()
  }

  private fun resolveChunkIdAndPath(): Pair<String, Path>? {
    return try {
      // True both when the two paths are set and when neither is set, and each of these is an
      // error.
      if (productPath != null == (pluginPath != null)) {
        logger<BundledSharedIndexProvider>().error("Only one parameter must be used in $this")
        return null
      }

      val resolvedPath = when {
        productPath != null -> Paths.get(PathManager.getHomePath()).resolve(productPath!!)
        // Gives null when no descriptor has been set yet, so the whole resolution returns null.
        pluginPath != null -> pluginDescriptor?.pluginPath?.resolve(pluginPath!!)
        else -> null
      }
      if (resolvedPath == null) return null

      if (!resolvedPath.isDirectory()) {
        logger<BundledSharedIndexProvider>().warn("Bundled shared index is not found at: $resolvedPath")
        return null
      }

      val sharedIndexExtension = ".ijx"
      // The stream is closed by use, and only direct children whose names end in ".ijx" are
      // counted; subdirectories are not searched.
      val indexes = Files.list(resolvedPath).use {
        it.filter { path -> path.fileName.toString().endsWith(sharedIndexExtension) }.toList()
      }

      if (indexes.isEmpty()) {
        logger<BundledSharedIndexProvider>().warn("Failed to find any bundled shared indexes at: $resolvedPath")
        return null
      }

      // Two or more matches are rejected rather than one of them being picked.
      val bundledIndex = indexes.singleOrNull()
      if (bundledIndex == null) {
        logger<BundledSharedIndexProvider>().warn("There are several shared index files found at $resolvedPath: $indexes. " +
                                                  "Please make sure IntelliJ was installed into an empty folder")
        return null
      }

      logger<BundledSharedIndexProvider>().debug("Resolved bundled shared shared index: $bundledIndex (${
        StringUtil.formatFileSize(bundledIndex.fileSize())
      }")

      val fileName = bundledIndex.fileName.toString().removeSuffix(sharedIndexExtension)
      val source = pluginDescriptor?.pluginId?.idString ?: "global"
      // For example, "shared.ijx" from a plugin with id "org.example" gives
      // "bundled-shared-org.example-" followed by the application build; without a descriptor the
      // source part is "global".
      val chunkId = "bundled-$fileName-$source-${ApplicationInfo.getInstance().build}"
      chunkId to bundledIndex
    }
    catch (t: Throwable) {
      // Control-flow exceptions are rethrown instead of being logged as warnings.
      if (t is ControlFlowException) throw t
      logger<BundledSharedIndexProvider>().warn("Failed to locate bundled shared index for $pluginDescriptor and $pluginPath. ${t.message}", t)
      null
    }
  }
}
