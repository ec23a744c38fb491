package com.intellij.indexing.shared.download

import com.intellij.openapi.progress.ProgressIndicator
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/** What a cache computation sees: the time it runs at. */
class SharedIndexNetworkCacheScope(val now: Instant)

/**
 * Results of network lookups by key, kept until [invalidateCaches]; a computation that gives null is not kept.
 */
abstract class SharedIndexNetworkCache<K : Any, V : Any> {
  private val entries = ConcurrentHashMap<K, V>()

  /** The kept value for [key] if [isValid] accepts it, else the value [computer] gives now (kept unless null). */
  fun lookupOrCompute(key: K,
                      indicator: ProgressIndicator,
                      isValid: (V) -> Boolean = { true },
                      computer: (SharedIndexNetworkCacheScope) -> V?): V? {
    entries[key]?.takeIf(isValid)?.let { return it }
    indicator.checkCanceled()
    val value = computer(SharedIndexNetworkCacheScope(Instant.now())) ?: return null
    entries[key] = value
    return value
  }

  fun invalidateCaches() {
    entries.clear()
  }

  fun cacheSize(): Int = entries.size
}
