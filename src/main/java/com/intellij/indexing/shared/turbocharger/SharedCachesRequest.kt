/*
 * Builds and runs requests that fill a project's isolated cache directory before the project
 * opens. The factory functions return a NoOp request depending on whether the data directory
 * already exists, or a copy request for a single .ijx archive, and null otherwise. runAndWait runs
 * a chosen request under a modal, non-cancellable progress. Both copy routines first wipe and
 * recreate the target data directory through resetCachePaths, and stop with a warning if that
 * fails. copyFromIjx then unpacks archive entries into that directory, while copyCaches copies the
 * VFS and index directories plus the metadata file from another cache location.
 */
package com.intellij.indexing.shared.turbocharger

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.util.zipFs.UncompressedZipFileSystem
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.io.createDirectories
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

private val LOG = Logger.getInstance(SharedCachesRequest::class.java)

/**
 * Returns a NoOp request only when the project's turbocharged data directory already exists, and
 * null otherwise.
 */
fun createRequestIfDataExists(projectPath: Path): SharedCachesRequest? {
  val target = IsolatedCachePaths.forProjectPath(projectPath)

  return if (target.dataExists()) NoOp(projectPath) else null
}

/**
 * The inverse check: a NoOp request only when no data directory exists yet.
 */
fun createRequestIfNoData(projectPath: Path): SharedCachesRequest? {
  val target = IsolatedCachePaths.forProjectPath(projectPath)

  return if (target.dataExists()) null else NoOp(projectPath)
}

/**
 * Accepts a directory holding exactly one .ijx file among its direct children, or a path to any
 * regular file whatever its name; null, a missing path or anything else yields null. For example,
 * a directory with a.ijx and b.ijx logs a warning and returns null.
 */
fun createRequestForIjx(root: String?): SharedCachesRequest? {
  root ?: return null

  val path = Paths.get(root)

  if (Files.isDirectory(path)) {
    // Depth 1 limits the walk to direct children, and use closes the walk stream.
    val files = Files.walk(path, 1).use { paths -> paths.filter { it.isRegularFile() && it.name.endsWith(".ijx") }.toList() }
    if (files.size == 1) {
      return SharedCachesCopyIjxRequest(files.single())
    }

    LOG.warn("There should be only one .ijx file, but were: $files")
    return null
  }

  if (Files.isRegularFile(path)) {
    return SharedCachesCopyIjxRequest(path)
  }

  LOG.info("Shared project caches are not found in $root")
  return null
}

internal fun copyFromIjx(
  target: IsolatedCachePaths,
  progressIndicator: ProgressIndicator,
  ijxSupplier: () -> Path?
) {
  val isolatedPath = target.dataPath

  if (!resetCachePaths(target)) {
    LOG.warn("$isolatedPath can not be removed, shared project caches use has been cancelled")
    return
  }

  // The supplier is called only after the reset succeeds; a null result leaves the freshly emptied
  // directory as it is.
  ijxSupplier()?.let { ijx ->
    LOG.info("Copying $ijx content to $isolatedPath")

    UncompressedZipFileSystem.create(ijx).use { fs ->
      Files.walkFileTree(fs.rootDirectory, object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
          progressIndicator.text = SharedIndexesBundle.message("shared.caches.copy.req.progress.text.copying", file.name)

          // Each entry is mapped by its path relative to the archive root and then normalized; an
          // entry name such as ../x would resolve outside isolatedPath, so the prefix check skips
          // it.
          val path = isolatedPath.resolve(fs.rootDirectory.relativize(file).toString()).normalize()
          if (!path.startsWith(isolatedPath.normalize())) {
            LOG.warn("Skipping $file: it points outside of $isolatedPath")
            return FileVisitResult.CONTINUE
          }
          // Parents are created here because only visitFile is overridden, so no directories are
          // made while the walk enters them.
          path.parent?.createDirectories()
          Files.copy(file, path)

          return FileVisitResult.CONTINUE
        }
      })
    }
  }
}

/**
 * Copies only the caches and index subdirectories and the metadata file; other content under the
 * source data directory is not copied.
 */
internal fun copyCaches(
  source: IsolatedCachePaths,
  target: IsolatedCachePaths,
  progressIndicator: ProgressIndicator,
) {
  if (!resetCachePaths(target)) {
    LOG.warn("${target.dataPath} can not be removed, shared project caches use has been cancelled")
    return
  }

  LOG.info("Copying ${source.dataPath} vfs and index to ${target.dataPath}")

  // The filter lambda only updates the progress text and returns true, so every file is accepted.
  FileUtil.copyDir(source.vfsPath.toFile(), target.vfsPath.toFile()) {
    progressIndicator.text = SharedIndexesBundle.message("shared.caches.copy.req.progress.text.copying", it.name)

    true
  }
  FileUtil.copyDir(source.indexPath.toFile(), target.indexPath.toFile()) {
    progressIndicator.text = SharedIndexesBundle.message("shared.caches.copy.req.progress.text.copying", it.name)

    true
  }
  progressIndicator.text = SharedIndexesBundle.message("shared.caches.copy.req.progress.text.copying", SharedIndexMetadata.metadataPath)
  // A failed metadata copy is logged and swallowed, leaving the VFS and index copies in place.
  runCatching {
    val metaSrc = SharedIndexMetadata.getMetadataPath(source.dataPath)
    val metaDst = SharedIndexMetadata.getMetadataPath(target.dataPath)

    Files.copy(metaSrc, metaDst)
  }.onFailure { LOG.warn("Shared index metadata can not be copied", it) }
}

/**
 * Returns false when the data directory can't be deleted; on success it leaves an existing, empty
 * directory that later copies can resolve into.
 */
private fun resetCachePaths(target: IsolatedCachePaths): Boolean {
  val isolatedPath = target.dataPath

  return if (FileUtil.deleteWithRenaming(isolatedPath)) {
    Files.createDirectories(isolatedPath)
    true
  } else {
    false
  }
}

fun showDownloadRequestChooser(downloadRequests: List<SharedCachesRequest>): SharedCachesRequest? {
  return ChooseSharedCachesDownloadRequestDialog(downloadRequests).showAndGetSelectedRequest()
}

/**
 * Blocks until download returns; false makes the progress non-cancellable and the null project
 * means no project context. The indicator is read inside the runnable, where the progress manager
 * has one set.
 */
fun SharedCachesRequest.runAndWait(target: IsolatedCachePaths) {
  ProgressManager.getInstance().runProcessWithProgressSynchronously(
    Runnable {
      download(target, ProgressManager.getInstance().progressIndicator!!)
    },
    SharedIndexesBundle.message("progress.title.configuring.project.caches"),
    false,
    null
  )
}

/**
 * A way to fill a project's isolated caches (see [IsolatedCachePaths]) before it opens, offered to the user
 * by [showDownloadRequestChooser].
 */
interface SharedCachesRequest {
  val presentableString: String

  /**
   * Implementations write into the directories of target and report progress through the
   * indicator's text.
   */
  fun download(target: IsolatedCachePaths, progressIndicator: ProgressIndicator)
}
