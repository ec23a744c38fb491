/*
 * Lists the bucket's objects page by page, keeps only keys under rootInBucket when it is set,
 * wraps each as an S3CdnEntry, and logs the count and total size.
 */
package com.intellij.indexing.shared.cdn

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request

internal suspend fun S3.listS3Indexes(): List<CdnEntry> = coroutineScope {
  log.info("Listing S3 indexes...")
  val allFiles = channelFlow {
    for (page in client.listObjectsV2Paginator { request: ListObjectsV2Request.Builder ->
      request.bucket(bucket)
    }) {
      // Each page gets its own coroutine, so entries may arrive out of listing order.
      launch(dispatcher) {
        for (obj in page.contents()) {
          // The trailing slash stops root "a" from matching keys under "ab/".
          if (rootInBucket.isNotEmpty() && !obj.key().startsWith("$rootInBucket/")) {
            continue
          }
          send(S3CdnEntry(this@listS3Indexes, obj))
        }
      }
    }
  }.toList()

  // Integer division floors, so 3,000,000 bytes logs as 2 MB.
  val totalSizeInMb = allFiles.sumOf { it.contentLength } / 1024 / 1024
  log.info("Collected ${allFiles.size} files from S3 (total $totalSizeInMb MBs)")
  allFiles.forEach { log.debug(it.toString()) }

  allFiles
}
