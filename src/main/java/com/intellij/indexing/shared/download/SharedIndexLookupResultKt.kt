/*
 * Downloads the chunk described by a SharedIndexLookupResult into a target file and reports how it
 * went. downloadChunk sets the progress text, records a download-start usage event and resolves
 * auth headers. It then runs a validated download, and any network or I/O error is logged and
 * turned into a null size. After that it classifies the outcome and sends a finish usage event
 * plus a diagnostic record, which is enriched with metadata read back from the file. It returns
 * true only when the download reports a positive size.
 */
@file:JvmName("SharedIndexLookupResultKt")

package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.platform.impl.SharedIndexesFusCollector
import com.intellij.indexing.shared.platform.impl.SharedIndexesFusCollector.FinishType
import com.intellij.indexing.shared.util.downloadUrlWithValidation
import com.intellij.indexing.shared.util.zipFs.UncompressedZipFileSystem
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.indexing.diagnostic.SharedIndexDiagnostic
import com.intellij.util.io.HttpRequests
import com.intellij.util.progress.SubTaskProgressIndicator
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.io.IOException

internal fun SharedIndexLookupResult.downloadChunk(targetFile: Path,
                                                   project: Project?,
                                                   indicator: ProgressIndicator): Boolean {
  val progressText = SharedIndexesBundle.message("downloading.shared.indexes", request.presentableChunkName)
  // A SubTaskProgressIndicator gets only its main text. Any other indicator also has its secondary
  // text cleared.
  when (indicator) {
    is SubTaskProgressIndicator -> indicator.text = progressText
    else -> {
      indicator.text = progressText
      indicator.text2 = null
    }
  }
  SharedIndexesFusCollector.reportIndexDownloadStarted(project, request.kind, chunkUniqueId)
  val downloadHeaders = service<SharedIndexAuthHolder>().resolveHeaders(url, request, indicator)
  // This holds the start time until the finally block replaces it with the elapsed nanoseconds, so
  // every later read sees the duration.
  val downloadTime = AtomicLong(System.nanoTime())
  // Each handled download error yields null here. A ControlFlowException is rethrown from the
  // Throwable catch and captured as a failure, which is rethrown below before any finish
  // reporting.
  val sharedIndexSizeOrError = runCatching {
    try {
      // The returned value is used as the downloaded size. A null or non-positive value is
      // classified as an error.
      downloadUrlWithValidation(
        url,
        targetFile,
        this.size,
        sha256,
        downloadHeaders,
        compression,
        indicator = indicator,
      )
    }
    catch (e: ConnectException) {
      downloadLogger.debug("Cannot connect to the host for $url for $request. ${e.message}", e)
      null
    }
    catch (e: UnknownHostException) {
      downloadLogger.debug("Cannot resolve host for $url for $request. ${e.message}", e)
      null
    }
    catch (ex: SocketTimeoutException) {
      val msg = "Connection expired by timeout at $url for $request. Error: ${ex.message}."
      if (downloadLogger.isDebugEnabled) {
        downloadLogger.warn(msg, ex)
      }
      else {
        downloadLogger.warn(msg)
      }
      null
    }
    catch (ex: HttpRequests.HttpStatusException) {
      // Client errors such as 404 are logged at debug level, while status 500 and above are logged
      // at info.
      if (ex.statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
        downloadLogger.debug("No data available for $url for $request. ${ex.statusCode}", ex)
      }
      else {
        downloadLogger.info("No data available for $url for $request. ${ex.statusCode}", ex)
      }
      null
    }
    catch (ex: IOException) {
      val msg = "Failed to download $url for $request. Error: ${ex.message ?: ex.cause?.message ?: ex.javaClass}"
      if (downloadLogger.isDebugEnabled) {
        downloadLogger.warn(msg, ex)
      }
      else {
        downloadLogger.warn(msg)
      }
      null
    }
    catch (ex: Throwable) {
      // Control-flow exceptions such as cancellation must propagate rather than be swallowed and
      // logged like download errors.
      if (ex is ControlFlowException) {
        throw ex
      }
      downloadLogger.warn("Failed to download $url due ${ex.javaClass} for $request. Error: ${ex.message ?: ex.cause?.message ?: ex.javaClass}")
      null
    }
    finally {
      // This runs even on a rethrow, so the elapsed time is always stored.
      downloadTime.set(System.nanoTime() - downloadTime.get())
    }
  }

  val e = sharedIndexSizeOrError.exceptionOrNull()
  if (e != null) {
    if (e is ControlFlowException) {
      downloadLogger.info("Shared index download interrupted because of ${e.javaClass.name}")
      throw e
    } else {
      downloadLogger.error(e)
    }
  }

  val sharedIndexSize = sharedIndexSizeOrError.getOrNull()
  // For example, a caught IOException yields null, and a size of 0 also counts as ERROR.
  val downloadFinished = when {
    sharedIndexSizeOrError.isFailure -> when {
      sharedIndexSizeOrError.exceptionOrNull() is ControlFlowException -> FinishType.CANCELLED
      else -> FinishType.ERROR
    }
    sharedIndexSize != null && sharedIndexSize > 0L -> FinishType.SUCCESS
    else -> FinishType.ERROR
  }
  // Duration is passed in milliseconds. Speed is computed from the expected size, not the size
  // actually downloaded.
  SharedIndexesFusCollector.reportIndexDownloadFinished(project, downloadFinished, request.kind, chunkUniqueId,
                                                        TimeUnit.NANOSECONDS.toMillis(downloadTime.get()),
                                                        this.size, sharedIndexSize ?: 0L,
                                                        averageDownloadSpeedKBytesPerSec = this.size.toSpeedKBytesPerSecond(downloadTime.get()))

  // Metadata is read whatever the outcome. If reading fails, it is null, the kind falls back to
  // request.kind and the generation time stays null.
  val sharedIndexMetadata = tryExtractMetadata(targetFile)
  val sharedIndexGenerationTime = sharedIndexMetadata?.generationTime
  val sharedIndexKind = sharedIndexMetadata?.indexKind ?: request.kind
  // Unlike the usage event, this call gets the raw nanosecond duration and the finish type in
  // lowercase, such as "success".
  SharedIndexDiagnostic.onIndexDownloaded(project,
                                          sharedIndexKind,
                                          chunkUniqueId,
                                          downloadFinished.name.lowercase(),
                                          downloadTime.get(),
                                          this.size, sharedIndexSize ?: 0L,
                                          sharedIndexGenerationTime)


  val isSuccess = downloadFinished == FinishType.SUCCESS
  if (isSuccess) {
    val formattedSize = StringUtil.formatFileSize(this.size)
    val formattedDuration = StringUtil.formatDuration(TimeUnit.NANOSECONDS.toMillis(downloadTime.get()))
    downloadLogger.info("Chunk $chunkUniqueId is downloaded ($formattedSize in $formattedDuration)")
  }
  return isSuccess
}

/**
 * Any failure to open the file as a zip or to read its metadata becomes null.
 */
private fun tryExtractMetadata(targetFile: Path): SharedIndexMetadata? = runCatching {
  UncompressedZipFileSystem.create(targetFile).use { distributionFs ->
    SharedIndexMetadata.readSharedIndexMetadata(distributionFs.rootDirectory)
  }
}.getOrNull()

/**
 * Bytes are integer-divided by 1024 first, so sizes under 1 KB give 0. For example, 5,242,880
 * bytes in 2,000,000,000 ns gives 2000 ms and 5120 / 2000 * 1000 = 2560 KB/s.
 */
private fun Long.toSpeedKBytesPerSecond(durationNano: Long): Long {
  val millis = TimeUnit.NANOSECONDS.toMillis(durationNano)
  // This guards the division below for downloads that took under one millisecond.
  if (millis == 0L) return 0
  return ((this / 1024).toDouble() / millis * 1000).toLong() // kb per ms > kb per sec
}
