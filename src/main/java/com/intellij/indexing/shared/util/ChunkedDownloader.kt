/*
 * Downloads one URL in fixed-size byte ranges on a bounded pool, so several ranges can download at
 * once. Each range is written to its own temporary file. The handler then reads one stream that
 * joins the files in order. Reading a chunk waits until that chunk's download has finished. After
 * the handler returns or throws, the pool is shut down and every temporary file is deleted.
 */
package com.intellij.indexing.shared.util

import com.intellij.execution.process.ProcessIOExecutorService
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.outputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import kotlin.math.ceil
import kotlin.math.min

class ChunkedDownloader(private val bytesPerChunk: Int, private val maxThreads: Int) {
  companion object {
    private val LOG = Logger.getInstance(ChunkedDownloader::class.java)
  }

  fun download(url: String, headers: Map<String, String>, expectedSize: Long, indicator: ProgressIndicator, handler: (inputStream: InputStream) -> Unit) {
    LOG.trace("Downloading $url using $maxThreads and a chunk size of $bytesPerChunk")
    // At most maxThreads chunks download at once; the rest wait in the pool's queue.
    val executor = AppExecutorUtil.createBoundedApplicationPoolExecutor("Shared index chunk downloader", ProcessIOExecutorService.INSTANCE, maxThreads)
    val chunkFutures = submitRangeDownloads(executor, url, expectedSize, headers, indicator)

    try {
      CombiningInputStream(chunkFutures, indicator).use { handler(it) }
    }
    finally {
      // shutdownNow interrupts downloads still running, for example when the handler stops early
      // or throws.
      executor.shutdownNow()
      for (chunkFuture in chunkFutures) {
        FileUtil.delete(chunkFuture.tmpFile)
      }
    }
  }

  // Each chunk is fetched with an HTTP range request into its own temporary file.
  private fun submitRangeDownloads(
    executor: ExecutorService,
    url: String,
    expectedSize: Long,
    headers: Map<String, String>,
    indicator: ProgressIndicator
  ): ArrayList<ChunkFuture> {
    // Only used in the trace message; 2500 bytes with 1000-byte chunks gives 3.
    val numOfChunks = ceil(expectedSize.toDouble() / bytesPerChunk).toInt()
    val chunkFutures = ArrayList<ChunkFuture>()

    // Starts run 0, 1000, 2000 for 2500 bytes, and 0, 1000, 2000 for 3000 bytes.
    for ((i, start) in (0 until expectedSize).step(bytesPerChunk.toLong()).withIndex()) {
      // HTTP byte ranges include their end, so for 2500 bytes the last range is 2000-2499.
      val end = min(start + bytesPerChunk - 1, expectedSize - 1)
      val range = "$start-$end"
      // The file is created before the task is submitted, so the finally block can delete it even
      // if the task never runs.
      val tmpFile = Files.createTempFile(url.substringAfterLast('/'), "part.$i")

      val future = executor.submit {
        LOG.trace("Downloading chunk $i of $numOfChunks")
        // Checked before connecting and again before copying, so a cancelled download stops early.
        indicator.checkCanceled()
        HttpRequests.requestWithRange(url, range)
          .productNameAsUserAgent()
          .tuner { for ((k, v) in headers) it.addRequestProperty(k, v) }
          .accept("application/octet-stream, application/xz, application/x-xz")
          .throwStatusCodeException(true)
          .connect { request ->
            indicator.checkCanceled()
            tmpFile.outputStream().use { os -> request.inputStream.use { it.copyTo(os) } }
          }
      }

      chunkFutures += ChunkFuture(future, tmpFile)
    }
    return chunkFutures
  }

  private data class ChunkFuture(val future: Future<*>, val tmpFile: Path)

  // Reads the downloaded chunks one after another as a single stream, waiting for each chunk to finish.
  private class CombiningInputStream(val chunkFutures: ArrayList<ChunkFuture>, val indicator: ProgressIndicator) : InputStream() {
    /**
     * Lazy, so waiting for chunk 0 happens on the first read instead of at construction.
     */
    var currentInputStream = lazy { nextStream }
    var index = 0

    override fun read(): Int {
      val tmp = ByteArray(1)
      if (read(tmp, 0, 1) != 1) {
        return -1
      }
      // The byte becomes 0..255, so a 0xFF byte is not mistaken for the -1 end marker.
      return tmp[0].toUByte().toInt()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      indicator.checkCanceled()
      val result = currentInputStream.value.read(b, off, len)
      if (result == -1) {
        // index already points past the open chunk, so with 3 chunks this returns -1 only after
        // chunk 2 is used up.
        if (chunkFutures.size <= index) return result
        currentInputStream.value.close()
        currentInputStream = lazyOf(nextStream)
        // Recurses so the caller gets bytes from the next chunk, not a -1.
        return read(b, off, len)
      }
      return result
    }

    override fun close() {
      // Calling value opens chunk 0 if nothing has been read yet.
      currentInputStream.value.close()
    }

    private val nextStream: InputStream
      get() {
        // Blocks until this chunk's download is finished, so a partly written file is never read;
        // later chunks may still be downloading.
        ProgressIndicatorUtils.awaitWithCheckCanceled(chunkFutures[index].future, indicator)
        // The local takes the value from before the increment, so the field moves on to the next
        // chunk.
        val index = index++
        return chunkFutures[index].tmpFile.toFile().inputStream().buffered(1 shl 20)
      }
  }
}
