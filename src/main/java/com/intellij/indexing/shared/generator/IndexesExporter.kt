/*
 * Drives a whole chunk export in fixed stages: it picks the hash providers, hashes every file of
 * the chunk to an internal id, maps each file with every file-based index generator, writes the
 * index directories, then zips, packs and checksums the chunk. The hash storages share one
 * disposable that is released in a finally block before the chunk is zipped. Hash provider i
 * always pairs with storage i, and provider 0 is the content hash that hands out ids. Statistics
 * and errors are gathered across the run and returned or logged at the end.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.download.SharedIndexCompression
import com.intellij.indexing.shared.generate.HashBasedIndexGenerator
import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatistics
import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.platform.hash.DefaultSharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashExporterContext
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashProvider
import com.intellij.indexing.shared.platform.hash.SharedIndexHashProviders
import com.intellij.indexing.shared.platform.hash.SharedIndexHashStorageImpl
import com.intellij.indexing.shared.platform.impl.layout.FileBasedSharedIndexLocation
import com.intellij.indexing.shared.util.toHex
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.IndexedFileImpl
import com.intellij.util.indexing.roots.IndexableFilesIterator
import com.intellij.warmup.util.ConsoleLog
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.ZonedDateTime
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.isRegularFile

/**
 * Exports one shared index chunk: hashes the chunk's files (equal content, one internal hash id),
 * indexes each distinct content with every file-based index, lays the chunk out in a temp directory
 * (see [FileBasedSharedIndexLocation]) and writes into the output directory `<name>.ijx[.xz|.gz]` (a
 * zip of the chunk, packed by the request's compression), `<name>.metadata.json` and `<name>.sha256`
 * (of the packed file).
 */
object IndexesExporter {
  fun exportIndexesChunk(project: Project, request: IndexesExporterRequest, indicator: ProgressIndicator): IndexesExporterResult {
    val startTime = System.currentTimeMillis()
    val chunk = request.indexChunk
    // Each chunk gets its own directory under the temp dir, so chunks with different names never
    // mix files.
    val chunkRoot = request.tempDir.resolve("chunk-${chunk.name}")
    // Clears what an earlier run of the same chunk left behind, so stale files are not zipped into
    // this one.
    chunkRoot.toFile().deleteRecursively()
    Files.createDirectories(chunkRoot)

    val statistics = IndexExportStatistics()
    val errors = ErrorsCollector()
    // Runs before any file is hashed, so an unknown hash provider id fails the export before any
    // work is done.
    val hashProviders = selectHashProviders(project, request, indicator)
    val storagesLifetime = Disposer.newDisposable("shared index hash storages of ${chunk.name}")
    try {
      val storages = hashProviders.map {
        // One storage per provider, in the same order as hashProviders, at a path keyed by the
        // provider id under the chunk root.
        SharedIndexHashStorageImpl(FileBasedSharedIndexLocation.getContentHashStoragePath(chunkRoot, it.info.providerId), it.info, false, storagesLifetime)
      }
      // Iterating and hashing all files happens inside a single read action.
      val files = runReadAction { enumerateFiles(project, request, hashProviders, storages, errors, indicator) }
      request.dumpProjectRoots?.let { dumpRoots(project, files, it) }

      val generators = IndexesExporterGenerators(
        FileBasedIndexExtension.EXTENSION_POINT_NAME.extensionList.map { createGenerator(it, chunkRoot) }, statistics)
      // Maps the hashed files with all generators; each generator's forward index is written only
      // after every file has gone through it.
      IndexesExporterMainIndex(project, errors, IndexedFileContentLoader(project, errors), request).generateMainIndex(generators, files, indicator)
      generators.allGenerators.forEach { it.write(statistics) }
      // Indexing time covers hashing and indexing only; packing is counted in totalTimeMs.
      statistics.indexingTimeMs.set(System.currentTimeMillis() - startTime)
    }
    finally {
      Disposer.dispose(storagesLifetime)
    }

    // The version records each hash provider's id and version, so the metadata names the hashes
    // the chunk was built with.
    val version = SharedIndexInfrastructureVersion.getIdeVersion()
      .withHashProviderVersions(hashProviders.associate { it.info.providerId to it.info.version })
    val resultFiles = writeChunkFiles(chunk, chunkRoot, version, request.addon, request.tempDir, request.rootOutputDir,
                                      request.compression, request.addHashToOutputNames)

    // The size of the packed file, after compression.
    statistics.indexSizeBytes.set(Files.size(resultFiles.indexPath))
    statistics.totalTimeMs.set(System.currentTimeMillis() - startTime)
    ConsoleLog.info("Shared index ${chunk.name} (${statistics.totalNumberOfIndexedFiles} files indexed, " +
                    "${errors.errorCount} failed) is written to ${resultFiles.indexPath}")
    return IndexesExporterResult(resultFiles, statistics)
  }

  /**
   * Adds the `metadata.json` of [chunk] to the chunk laid out in [chunkRoot] and writes into [outputDir]
   * `<name>.ijx[.xz|.gz]` (a zip of the chunk, packed by [compression]), `<name>.metadata.json` and
   * `<name>.sha256` (of the packed file); [chunkRoot] is deleted.
   */
  internal fun writeChunkFiles(chunk: IndexChunk, chunkRoot: Path, version: SharedIndexInfrastructureVersion, info: SharedIndexMetadataInfo,
                               tempDir: Path, outputDir: Path, compression: SharedIndexCompression,
                               addHashToOutputNames: Boolean): IndexesExporterResultFiles {
    val metadata = SharedIndexMetadata.writeSharedIndexMetadata(chunk.name, chunk.kind, version, info, ZonedDateTime.now())
    val metadataBytes = metadata.toPrettyString().toByteArray()
    // The metadata goes inside the zip and is also written next to the packed file.
    Files.write(SharedIndexMetadata.getMetadataPath(chunkRoot), metadataBytes)

    // With added hashes, chunk "project-abc" and weak hash "<hash>" give base name
    // "project-abc-<hash>".
    val baseName = if (addHashToOutputNames) "${chunk.name}-${version.weakVersionHash}" else chunk.name
    val ijx = tempDir.resolve("$baseName.ijx")
    zipDirectory(chunkRoot, ijx)
    // The chunk root is deleted once the zip exists; the zip itself is removed after packing.
    chunkRoot.toFile().deleteRecursively()
    Files.createDirectories(outputDir)
    val indexPath = outputDir.resolve(baseName + compression.fileSuffix)
    // The inner compressing stream is closed first, so the compressed data is finished before the
    // file is closed.
    Files.newOutputStream(indexPath).use { out -> compression.compressingStream(out).use { Files.copy(ijx, it) } }
    Files.delete(ijx)
    val metadataPath = Files.write(outputDir.resolve("$baseName.metadata.json"), metadataBytes)
    // The checksum covers the packed file, not the zip or the metadata.
    val sha256Path = Files.writeString(outputDir.resolve("$baseName.sha256"), sha256(indexPath))
    return IndexesExporterResultFiles(indexPath, metadataPath, sha256Path)
  }

  /** The content hash, which gives files their ids, then the additional hash kinds the request names. */
  private fun selectHashProviders(project: Project, request: IndexesExporterRequest, indicator: ProgressIndicator): List<SharedIndexContentHashProvider> {
    val registered = SharedIndexHashProviders.getSortedSharedIndexHashingProviders()
    val main = registered.firstOrNull { it.info == DefaultSharedIndexContentHash }
               ?: throw IllegalStateException("The content hash provider is not registered")
    // The main id is taken out so it is not added twice, and the sorted set fixes the order. Each
    // id is looked up first among registered providers, then among generators, which build a
    // provider for this project and chunk. An id found in neither throws.
    val additional = (request.requestedAdditionalSharedIndexHashProvidersIds - main.info.providerId).map { id ->
      registered.firstOrNull { it.info.providerId == id }
      ?: SharedIndexHashProviders.getSharedIndexHashingGenerators().firstOrNull { it.info.providerId == id }
        ?.createHashProvider(SharedIndexContentHashExporterContext(project, request.indexChunk), indicator)
      ?: throw IllegalArgumentException("Unknown hash provider: $id")
    }
    // Main goes first because enumerateFiles treats index 0 as the content hash.
    return listOf(main) + additional
  }

  private fun enumerateFiles(project: Project,
                             request: IndexesExporterRequest,
                             hashProviders: List<SharedIndexContentHashProvider>,
                             storages: List<SharedIndexHashStorageImpl>,
                             errors: ErrorsCollector,
                             indicator: ProgressIndicator): EnumeratedHashedIndexedFiles {
    indicator.text = "Hashing files of ${request.indexChunk.name}"
    // Ids are shared by all iterators of the chunk. Keys are wrapped in ByteBuffer so equal byte
    // contents match. Ids start at 1: the first distinct content gets 0+1=1 and the second gets 2,
    // while a repeat of the first content reuses 1.
    val idsByContentHash = HashMap<ByteBuffer, Int>()
    val byIterator = LinkedHashMap<IndexableFilesIterator, Map<VirtualFile, Int>>()
    for (iterator in request.indexChunk.getIndexableFilesIterators()) {
      val files = LinkedHashMap<VirtualFile, Int>()
      iterator.iterateFiles(project, { file ->
        indicator.checkCanceled()
        try {
          val indexedFile = IndexedFileImpl(file, project)
          // A null content hash throws here; the catch below logs it and the file is left out.
          val contentHash = hashProviders[0].computeHash(indexedFile)!!
          val hashId = idsByContentHash.getOrPut(ByteBuffer.wrap(contentHash)) { idsByContentHash.size + 1 }
          storages[0].enumerate(contentHash, hashId)
          var collision = false
          for (i in 1 until hashProviders.size) {
            // An additional provider with no hash for this file is skipped for that file only.
            val hash = hashProviders[i].computeHash(indexedFile) ?: continue
            try {
              storages[i].enumerate(hash, hashId)
            }
            catch (e: RuntimeException) {
              // A RuntimeException from an additional storage counts as a hash collision and is
              // logged as an error.
              collision = true
              errors.fileGenericError(file, e)
            }
          }
          // A collided file is kept unless the request asks to exclude such files; a file is
          // dropped only when it collided and excludeFilesWithHashCollision is true.
          if (!collision || !request.excludeFilesWithHashCollision) files[file] = hashId
        }
        catch (e: Exception) {
          errors.fileGenericError(file, e)
        }
        // Returning true keeps the iteration going after a failed file; the filter passes only
        // non-directories.
        true
      }, { !it.isDirectory })
      // LinkedHashMap keeps iterator and file order as found.
      byIterator[iterator] = files
    }
    return EnumeratedHashedIndexedFiles(byIterator)
  }

  private fun dumpRoots(project: Project, files: EnumeratedHashedIndexedFiles, target: Path) {
    target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
    // The root URLs of all iterators, sorted, one per line; each iterator's roots are read in its
    // own read action.
    Files.write(target, files.byIterator.keys.flatMap { runReadAction { it.getRootUrls(project) } }.sorted())
  }

  private fun <K, V> createGenerator(extension: FileBasedIndexExtension<K, V>, chunkRoot: Path) =
    HashBasedIndexGenerator(extension, FileBasedSharedIndexLocation(chunkRoot.resolve(extension.name.name)))

  /** A zip of the files under [root] (stored uncompressed, in path order, with no timestamps to vary). */
  private fun zipDirectory(root: Path, target: Path) {
    // Sorting fixes the entry order, so equal input trees give the same entry sequence.
    val files = Files.walk(root).use { paths -> paths.filter { it.isRegularFile() }.sorted().toList() }
    ZipOutputStream(Files.newOutputStream(target)).use { zip ->
      for (file in files) {
        val bytes = Files.readAllBytes(file)
        // Entry names join path segments with "/" whatever the OS separator is.
        zip.putNextEntry(ZipEntry(root.relativize(file).joinToString("/")).apply {
          // A STORED entry must have its size and CRC set before putNextEntry, or ZipOutputStream
          // throws.
          method = ZipEntry.STORED
          size = bytes.size.toLong()
          crc = CRC32().also { it.update(bytes) }.value
          time = 0
        })
        zip.write(bytes)
        zip.closeEntry()
      }
    }
  }

  private fun sha256(file: Path): String {
    val digest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(file).use { input ->
      val buffer = ByteArray(1 shl 16)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().toHex()
  }
}
