/*
 * Downloads one shared-index chunk described by a lookup result into a target file, reports start
 * and finish statistics, and returns whether the download produced a positive size. downloadChunk
 * sets the progress text, resolves auth headers, times the download, sorts the outcome into
 * cancelled, error or success, and sends the elapsed time and throughput to the statistics
 * collector. toSpeedKBytesPerSecond turns a byte count and a duration in nanoseconds into
 * kilobytes per second.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.platform.impl.SharedIndexesFusCollector
import com.intellij.indexing.shared.util.downloadUrlWithValidation
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.io.HttpRequests.HttpStatusException
import com.intellij.util.progress.SubTaskProgressIndicator
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

private val LOG = Logger.getInstance(SharedIndexLookupResult::class.java)

fun SharedIndexLookupResult.downloadChunk(targetFile: Path,
                                                   project: Project?,
                                                   indicator: ProgressIndicator): Boolean {
  val message = SharedIndexesBundle.message("downloading.shared.indexes", request.presentableChunkName)
  // A SubTaskProgressIndicator gets only its main text; any other indicator also has its secondary
  // text cleared.
  if (indicator is SubTaskProgressIndicator) {
    indicator.text = message
  }
  else {
    indicator.text = message
    indicator.text2 = null
  }

  SharedIndexesFusCollector.reportIndexDownloadStarted(project, request.kind, chunkUniqueId)
  val headers: Map<String, String>? = service<SharedIndexAuthHolder>().resolveHeaders(url, request, indicator)
  // Holds the start timestamp until the finally block overwrites it with the elapsed nanoseconds,
  // so every later time.get() reads a duration.
  val time = AtomicLong(System.nanoTime())
  // Nearly every error is caught inside and turned into null, so this Result is a failure only
  // when a ControlFlowException is rethrown below.
  val result = runCatching {
    try {
      try {
        downloadUrlWithValidation(url, targetFile, size, sha256, headers, compression, indicator)
      }
      catch (e: ConnectException) { // Ignore failing internet connection
        LOG.debug("Cannot connect to the host for $url for $request. ${e.message}")
        null
      }
      catch (e: UnknownHostException) { // Trace failures with DNS resolution
        LOG.debug("Cannot resolve host for $url for $request. ${e.message}")
        null
      }
      catch (e: SocketTimeoutException) { // Timeouted connection
        LOG.debug("Connection expired by timeout at $url for $request. ${e.message}")
        null
      }
      catch (e: HttpStatusException) {
        // Status codes below 500 are logged at debug level, while 500 and above are logged at
        // info.
        if (e.statusCode < 500) {
          // client errors status code
          LOG.debug("No data available for $url for $request. ${e.statusCode}")
        }
        else {
          // everything else
          LOG.info("No data available for $url for $request. ${e.statusCode}")
        }
        null
      }
      catch (e: IOException) {
        LOG.debug("Failed to download $url for $request. ${e.message}")
        null
      }
      catch (t: Throwable) {
        // A ControlFlowException is rethrown so that runCatching records it as a failure and the
        // outcome becomes CANCELLED.
        if (t is ControlFlowException) throw t
        LOG.warn("Failed to download $url for $request. ${t.message}")
        null
      }
    }
    finally {
      // Runs on success and on every error path, so a duration is always reported.
      time.set(System.nanoTime() - time.get())
    }
  }

  val sharedIndexSize = result.getOrNull()
  // A rethrown ControlFlowException gives CANCELLED. A null or zero size gives ERROR even without
  // an exception, for example when a catch branch returned null. A size of 2048 gives SUCCESS.
  val finishType = if (result.isFailure && result.exceptionOrNull() is ControlFlowException) {
    SharedIndexesFusCollector.FinishType.CANCELLED
  }
  else if (result.isFailure) {
    SharedIndexesFusCollector.FinishType.ERROR
  }
  else if (sharedIndexSize != null && sharedIndexSize > 0) {
    SharedIndexesFusCollector.FinishType.SUCCESS
  }
  else {
    SharedIndexesFusCollector.FinishType.ERROR
  }
  SharedIndexesFusCollector.reportIndexDownloadFinished(
    project,
    finishType,
    request.kind,
    chunkUniqueId,
    TimeUnit.NANOSECONDS.toMillis(time.get()),
    size,
    sharedIndexSize ?: 0,
    toSpeedKBytesPerSecond(size, time.get())
  )

  // True only for SUCCESS, which the branches above grant only for a positive size.
  return finishType == SharedIndexesFusCollector.FinishType.SUCCESS && sharedIndexSize != null && sharedIndexSize > 0
}

/**
 * The speed is computed from the declared size, not from the returned one. For example, 10240
 * bytes over 2000000000 ns is 2000 ms; 10 KB divided by 2000 is 0.005 KB/ms, which gives 5 KB/s.
 */
private fun toSpeedKBytesPerSecond(size: Long, durationNano: Long): Long {
  val durationMillis = TimeUnit.NANOSECONDS.toMillis(durationNano)
  // Durations under one millisecond report a speed of 0.
  if (durationMillis == 0L) return 0L // Just not to divide by zero
  // Integer division drops the remainder, so sizes below 1024 bytes yield 0.
  val bytesPerMillisecond = (size / 1024).toDouble() / durationMillis
  return (bytesPerMillisecond * 1000).toLong()
}
