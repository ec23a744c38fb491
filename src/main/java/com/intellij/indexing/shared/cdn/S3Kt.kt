/*
 * Builds S3 instances with a default SDK client that has 180-second attempt and connection
 * timeouts, a whole-call limit twenty times that, and up to ten retries with jittered backoff.
 */
package com.intellij.indexing.shared.cdn

import java.net.URI
import java.time.Duration
import org.slf4j.LoggerFactory
import software.amazon.awssdk.core.retry.RetryPolicy
import software.amazon.awssdk.core.retry.backoff.EqualJitterBackoffStrategy
import software.amazon.awssdk.core.retry.conditions.MaxNumberOfRetriesCondition
import software.amazon.awssdk.http.SdkHttpClient
import software.amazon.awssdk.http.apache.ApacheHttpClient
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.utils.AttributeMap

val log = LoggerFactory.getLogger(S3::class.java)

fun S3(
  publicUrl: String,
  bucket: String,
  apiUrl: String?,
  rootInBucket: String = "",
  threads: Int = 10
): S3 {
  return S3(publicUrl, bucket, defaultS3Client(apiUrl), rootInBucket, threads)
}

private fun defaultS3Client(endpoint: String?): S3Client {
  val timeout = Duration.ofSeconds(180)
  return S3Client.builder()
    .overrideConfiguration {
      it.retryPolicy(defaultRetryPolicy())
      it.apiCallAttemptTimeout(timeout)
      // Twenty attempts of 180 s give a ceiling of 3600 s, one hour, for a call including its
      // retries.
      it.apiCallTimeout(timeout.multipliedBy(20))
    }
    .httpClientBuilder(object : SdkHttpClient.Builder<ApacheHttpClient.Builder> {
      override fun buildWithDefaults(attributes: AttributeMap): SdkHttpClient {
        return ApacheHttpClient.builder()
          .connectionTimeout(timeout)
          .socketTimeout(timeout)
          .buildWithDefaults(attributes)
      }
    })
    .also { if (endpoint != null) it.endpointOverride(URI.create(endpoint)).region(Region.AWS_GLOBAL) }
    .build()
}

private fun defaultRetryPolicy(): RetryPolicy {
  // Equal jitter keeps half of each exponentially growing delay fixed and randomizes the rest,
  // starting from 100 ms and capped at five minutes.
  val backoffStrategy = EqualJitterBackoffStrategy.builder()
    .baseDelay(Duration.ofMillis(100L))
    .maxBackoffTime(Duration.ofMinutes(5))
    .build()
  return RetryPolicy.builder()
    .retryCondition(MaxNumberOfRetriesCondition.create(10))
    .backoffStrategy(backoffStrategy)
    .build()
}
