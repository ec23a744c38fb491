/*
 * Applies a CdnUpdatePlan to an S3 bucket. It first removes the plan's remove entries, then
 * uploads its new entries; each batch runs concurrently on s3.dispatcher inside runBlocking. A
 * failing entry is recorded rather than stopping the others, and after both batches every recorded
 * failure is reported in a single Exception. putObject and deleteObject each make up to five
 * attempts, keeping earlier failures as suppressed exceptions. Both reject keys already starting
 * with rootInBucket, since keyInBucket adds that prefix itself.
 */
package com.intellij.indexing.shared.cdn

import com.intellij.indexing.shared.cdn.upload.CdnUploadAnotherEntry
import com.intellij.indexing.shared.cdn.upload.CdnUploadDataEntry
import com.intellij.indexing.shared.cdn.upload.CdnUploadEntry
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest
import software.amazon.awssdk.services.s3.model.PutObjectRequest

fun S3.updateS3Indexes(plan: CdnUpdatePlan) {
  // Removal failures do not stop the uploads; both lists are only checked afterwards.
  val failedRemoves = removeFiles(plan.removeEntries)
  val failedUploads = uploadFiles(plan.newEntries)

  if (failedUploads.isNotEmpty() || failedRemoves.isNotEmpty()) {
    // Upload failures are listed before removal failures, even though removals ran first.
    throw Exception(
      buildString {
        if (failedUploads.isNotEmpty()) {
          appendLine("Failed to upload ${failedUploads.size} entries: ")
          for ((entry, t) in failedUploads) {
            appendLine("  $entry: ${t.message}")
          }
        }
        if (failedRemoves.isNotEmpty()) {
          appendLine("Failed to remove ${failedRemoves.size} entries: ")
          for ((entry, t) in failedRemoves) {
            appendLine("  $entry: ${t.message}")
          }
        }
      },
    )
  }
}

private fun S3.uploadFiles(files: Collection<CdnUploadEntry>): List<Pair<CdnUploadEntry, Exception>> = runBlocking(Dispatchers.Default) {
  // Synchronized because the async blocks may add failures from several threads at once.
  val failed = Collections.synchronizedList(arrayListOf<Pair<CdnUploadEntry, Exception>>())

  run {
    log.info("Uploading ${files.size} items...")
    files.map {
      async(dispatcher) {
        try {
          putObject(this@uploadFiles, it)
        }
        catch (e: Exception) {
          // Catching here keeps one failed entry from cancelling its sibling coroutines and
          // failing awaitAll.
          failed.add(it to e)
        }
      }
    }.awaitAll()
  }

  failed
}

private fun S3.removeFiles(files: Collection<CdnEntry>): List<Pair<CdnEntry, Exception>> = runBlocking(Dispatchers.Default) {
  val failed = Collections.synchronizedList(arrayListOf<Pair<CdnEntry, Exception>>())

  run {
    log.info("Removing ${files.size} items...")
    files.map {
      async(dispatcher) {
        try {
          deleteObject(this@removeFiles, it)
        }
        catch (e: Exception) {
          failed.add(it to e)
        }
      }
    }.awaitAll()
  }

  failed
}

internal suspend fun putObject(s3: S3, entry: CdnUploadEntry) {
  withContext(s3.dispatcher) {
    // This check sits outside the retry loop, so a bad key fails on the first try; uploadFiles
    // then records it as a failure.
    require(!entry.key.startsWith("${s3.rootInBucket}/")) { "Key must not start with S3 paths prefix (${s3.rootInBucket}): ${entry.key}" }
    log.info("S3PUT {}", entry)
    val template = Exception("Failed to upload $entry")
    var lastException: Exception = template
    // Up to 5 attempts with a growing pause; an unknown access key fails at once
    for (attempt in 0..4) {
      var stop = false
      try {
        val req = PutObjectRequest.builder().run {
          bucket(s3.bucket)
          key(keyInBucket(s3, entry))
          contentType(entry.contentType)
          build()
        }
        when (entry) {
          is CdnUploadDataEntry -> {
            // Reading content is moved to Dispatchers.IO, so producing the bytes does not occupy a
            // thread of s3.dispatcher, nor a Default thread that the content's own Default work waits for.
            val content = withContext(Dispatchers.IO) {
              entry.content
            }
            s3.client.putObject(req, RequestBody.fromBytes(content))
          }

          is CdnUploadAnotherEntry -> {
            val item = entry.item
            item.openStream().use {
              // The stream is closed by use after each attempt and opened again on a retry;
              // entry.contentLength is given to the SDK as the body length.
              s3.client.putObject(req, RequestBody.fromInputStream(it, entry.contentLength))
            }
          }
        }

        return@withContext
      }
      catch (t: Throwable) {
        if (stop) throw t
        if (t.message?.contains("The AWS Access Key Id you provided does not exist in our records.") == true) throw t
        // Each wrapper suppresses the one before it: after two failures, E2 has cause t1 and
        // suppresses E1, which has cause t0 and suppresses the template.
        t.addSuppressed(lastException)
        lastException = Exception("${template.message}. ${t.message}", t).apply {
          addSuppressed(lastException)
        }
        // Pauses of 1000, 1500, 2000, 2500 and 3000 ms for attempts 0 to 4; the last pause comes
        // before the final throw. Thread.sleep blocks the dispatcher thread rather than
        // suspending.
        Thread.sleep(1000L + attempt * 500)
        continue
      }
    }
    throw lastException
  }
}

internal suspend fun deleteObject(s3: S3, entry: CdnEntry) {
  withContext(s3.dispatcher) {
    require(!entry.key.startsWith("${s3.rootInBucket}/")) { "Key must not start with S3 paths prefix (${s3.rootInBucket}): ${entry.key}" }
    log.info("S3DEL {}", entry)
    // This check runs after the S3DEL log line, so a rejected entry is still logged; it is not
    // retried.
    require(entry is S3CdnEntry) { "It is only possible to remove S3 entries, but was: $entry" }
    val template = Exception("Failed to delete $entry")
    var lastException: Exception = template
    // Up to 5 attempts with a growing pause; an unknown access key fails at once
    for (attempt in 0..4) {
      var stop = false
      try {
        val req = DeleteObjectRequest.builder().run {
          bucket(s3.bucket)
          key(keyInBucket(s3, entry))
          build()
        }
        s3.client.deleteObject(req)
        return@withContext
      }
      catch (t: Throwable) {
        if (stop) throw t
        if (t.message?.contains("The AWS Access Key Id you provided does not exist in our records.") == true) throw t
        t.addSuppressed(lastException)
        lastException = Exception("${template.message}. ${t.message}", t).apply {
          addSuppressed(lastException)
        }
        Thread.sleep(1000L + attempt * 500)
        continue
      }
    }
    throw lastException
  }
}

/**
 * With rootInBucket "idx" and key "a/b" the result is "idx/a/b"; a blank root leaves "a/b"
 * unchanged.
 */
private fun keyInBucket(s3: S3, entry: CdnEntry): String {
  return if (s3.rootInBucket.isBlank()) {
    entry.key
  } else {
    "${s3.rootInBucket}/${entry.key}"
  }
}
