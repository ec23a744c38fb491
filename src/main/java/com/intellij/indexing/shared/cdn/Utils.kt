/*
 * Gathers helpers for the CDN code: fixed version and hash sets, a project index expiration read
 * once from a system property with a floor and a default, byte-size formatting, and a retry loop.
 * The loop makes up to five attempts with growing pauses, chains each failure into the next
 * exception, and lets the action stop retries early through its scope.
 */
package com.intellij.indexing.shared.cdn

import org.slf4j.LoggerFactory

internal val SUPPORTED_IJ_VERSIONS = setOf("2026.3", "2026.2", "2026.1", "2025.3", "2025.2", "2025.1", "2024.3", "2024.2", "2024.1", "2023.3", "2023.2")
internal val SUPPORTED_IJ_BUILDS = setOf("263", "262", "261", "253", "252", "251", "243", "242", "241", "233", "232")


internal const val PROJECT_INDEXES_EXPIRATION_IN_DAYS_KEY = "shared.indexes.project.expiration.days"
internal const val PROJECT_INDEXES_EXPIRATION_IN_DAYS_DEFAULT = 30
/**
 * Computed on first access only, so later property changes are ignored; "1" gives 3, "45" gives
 * 45, and "abc" or no property gives 30.
 */
internal val PROJECT_INDEXES_EXPIRATION_IN_DAYS: Int by lazy {
  val defaultExpirationInDays = PROJECT_INDEXES_EXPIRATION_IN_DAYS_DEFAULT
  val minExpirationInDays = 3

  System.getProperty(PROJECT_INDEXES_EXPIRATION_IN_DAYS_KEY)
    ?.let { providedStr ->
      runCatching {
        val providedValue = Integer.parseInt(providedStr)
        LOGGER.info("Provided project shared indexes expiration in days is $providedValue")

        if (providedValue < minExpirationInDays) {
          LOGGER.warn("Provided shared indexes expiration in days can not be less than $minExpirationInDays. They are set to $minExpirationInDays")
          minExpirationInDays
        }
        else {
          providedValue
        }
      }.getOrElse {
        LOGGER.info("Project shared indexes expiration in days can not be parsed. Default is $defaultExpirationInDays. Update -D$PROJECT_INDEXES_EXPIRATION_IN_DAYS_KEY=${providedStr} property")
        defaultExpirationInDays
      }
    } ?: run {
      LOGGER.info("Project shared indexes expiration in days is not provided. Default is $defaultExpirationInDays. It can be set via -D$PROJECT_INDEXES_EXPIRATION_IN_DAYS_KEY=<value> property")
      defaultExpirationInDays
    }
}

internal val LOGGER = LoggerFactory.getLogger(CdnLayoutConfiguration::class.java)

internal val EXCLUDED_WEAK_HASHES = setOf(
  "fde65c4c9b97",

  "aa83164142bb",

  "8cef2bef99df",

  "83b028af92ea",

  "84d812748abc",
)

/**
 * Units switch at 13 of the smaller unit and divisions truncate: 12287 prints "12287 b" and 13312
 * prints "13 Kb".
 */
fun formatSize(sz: Long?): String {
  val k = 1024
  val m = k * 1024
  val g = m * 1024
  return when {
    sz == null -> "<null> bytes"
    sz < 13 * k -> "$sz b"
    sz < 13 * m -> "${sz / k} Kb"
    // 13L keeps the product in Long, since 13 * g would overflow Int.
    sz < 13L * g -> "${sz / m} Mb"
    else -> "${sz / g} Gb"
  }
}

/**
 * Returns the first successful result. Failures raised through error() or carrying the unknown
 * access key message are rethrown at once; any other failure is wrapped, followed by a pause of
 * 1000, 1500, 2000, 2500 and then 3000 ms. After the fifth failure the last wrapped exception is
 * thrown.
 */
@PublishedApi
internal inline fun <Y> retryWithTimeoutImpl(
  exceptionTemplate: Exception,
  sleepFunction: (Long) -> Unit,
  action: (RetryWithTimeoutScope) -> Y
): Y {
  var lastException: Throwable = exceptionTemplate
  repeat(5) {
    var stop = false
    try {
      return action(object : RetryWithTimeoutScope {
        override fun error(message: String): Nothing {
          // Marks the failure as deliberate so the catch block rethrows it instead of retrying.
          stop = true
          kotlin.error(message)
        }
      })
    }
    catch (t: Throwable) {
      if (stop) {
        throw t
      }
      if (t.message?.contains("The AWS Access Key Id you provided does not exist in our records.") == true) {
        throw t
      }
      t.addSuppressed(lastException)
      // With template "Upload failed" and cause "timeout", the message becomes "Upload failed.
      // timeout".
      val newException = Exception(exceptionTemplate.message + ". " + t.message, t)
      newException.addSuppressed(lastException)
      lastException = newException
      sleepFunction(1000L + it * 500)
    }
  }

  throw lastException
}

internal inline fun <Y> retryWithTimeout(
  exceptionTemplate: Exception,
  action: RetryWithTimeoutScope.() -> Y
): Y = retryWithTimeoutImpl(
  exceptionTemplate = exceptionTemplate,
  sleepFunction = { Thread.sleep(it) },
  action = action
)

/**
 * Counts distinct items across all groups, so [[a,b],[b,c]] gives 3 and empty input gives 0.
 */
internal fun Iterable<Iterable<Any?>>.countGroupedItems(): Int = asSequence().flatten().distinct().count()
