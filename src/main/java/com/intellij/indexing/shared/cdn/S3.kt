/*
 * Bundles the bucket, public URL, key root and S3Client with a lazily built daemon thread pool
 * used as a coroutine dispatcher.
 */
package com.intellij.indexing.shared.cdn

import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import software.amazon.awssdk.services.s3.S3Client

class S3(
  val publicUrl: String,
  val bucket: String,
  val client: S3Client,
  rootInBucket: String = "",
  threads: Int = 10,
) {
  /**
   * Trailing slashes are dropped, so "idx/" becomes "idx" and callers append "/" themselves.
   */
  val rootInBucket: String = rootInBucket.trimEnd('/')

  val dispatcher: ExecutorCoroutineDispatcher by lazy {
    Executors.newFixedThreadPool(
      threads,
      object : ThreadFactory {
        private val count = AtomicInteger()

        override fun newThread(r: Runnable): Thread {
          // Threads are named aws-1, aws-2 and so on, and being daemons they let the JVM exit
          // while idle.
          return Thread(r, "aws-${count.incrementAndGet()}").apply {
            isDaemon = true
          }
        }
      }
    ).asCoroutineDispatcher()
  }
}
