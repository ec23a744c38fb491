/*
 * Finds shared index suggestions, turns them into lookup requests, and downloads and installs the
 * matching index chunks in the background. Rescans, external suggestions and explicit requests all
 * go through processSuggestions on the download executor. That step resolves requests, runs
 * authentication, and then queues a SuspendableDownloadTask that calls back into
 * resolveAndDownloadAndInstallIndexes. A rescan counter and a concurrent set of pending index ids
 * are the shared state. The counter lets callers wait until rescans stop, and the set keeps the
 * same index from being queued twice while it is in flight.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.platform.api.ChunkDescriptor
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.platform.impl.ChunkStorageOption
import com.intellij.indexing.shared.platform.impl.DownloadIndexResult
import com.intellij.indexing.shared.platform.impl.SharedIndexChunkConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressIndicatorForCollections
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.SystemProperties
import com.intellij.util.containers.ContainerUtil
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class SharedIndexDownloadService {
  /**
   * The executor service is looked up again on every access rather than cached in a field.
   */
  private val executor: SharedIndexDownloadExecutor get() = service<SharedIndexDownloadExecutor>()

  /**
   * Incremented on each enabled rescan; waitRescanningCalmDown only compares successive readings
   * of it.
   */
  private val rescanningCounter: AtomicInteger = AtomicInteger()

  /**
   * Ids of suggestions submitted by applySuggestions whose processing has not yet finished.
   */
  private val pendingSharedIndexes: MutableSet<SharedIndexId> = ContainerUtil.newConcurrentSet()

  /**
   * Returns at once unless both system properties are set. Otherwise it polls the counter once per
   * check interval and returns when the counter did not change during the last interval. Because
   * the first reading is compared with -1, it always waits at least one interval. With a frequency
   * of 5 and a limit of 60, rescans arriving within every 5-second window make it throw after the
   * first check past 60 seconds.
   */
  internal fun waitRescanningCalmDown() {
    val checkFrequencyInSec = SystemProperties.getIntProperty("shared.index.check.frequency", -1)
    val waitLimitInSec = SystemProperties.getIntProperty("shared.index.wait.limit", -1)
    var lastRescanningCount = -1
    if (waitLimitInSec != -1 && checkFrequencyInSec != -1) {
      val globalStart = System.nanoTime()
      while (true) {
        val currentRescanningCount = rescanningCounter.get()
        if (lastRescanningCount == currentRescanningCount) {
          return
        }
        lastRescanningCount = currentRescanningCount
        val start = System.nanoTime()
        ProgressIndicatorUtils.awaitWithCheckCanceled {
          (System.nanoTime() - start) > TimeUnit.SECONDS.toNanos(checkFrequencyInSec.toLong())
        }
        if (System.nanoTime() - globalStart > TimeUnit.SECONDS.toNanos(waitLimitInSec.toLong())) {
          throw Error("Rescanning calm down waiting limit ($waitLimitInSec secs) exceeded")
        }
      }
    }
  }

  /**
   * Bumps the rescan counter before submitting, so waiters see activity even if the task is later
   * skipped.
   */
  fun rescanNow(project: Project) {
    if (!isEnabled()) return

    downloadLogger.debug("Rescan")
    rescanningCounter.incrementAndGet()
    val expiration = SharedIndexPerProjectTaskExpiration.registerNewTask(project)
    executor.submitPreProgressSync(project) {
      // Skips the scan when the task registered above has expired by the time the executor runs
      // it.
      if (expiration.isExpired) return@submitPreProgressSync
      processSuggestions(this, project, collectSuggestionsSuitableForDownload(project))
    }
  }

  fun applySuggestions(project: Project?, suggestions: List<SharedIndexSuggestion>) {
    if (!isEnabled() || suggestions.isEmpty()) return
    // A suggestion passes only if its id was not already pending, so duplicates within this list
    // are also dropped. For example, [A, B, A] with A already pending yields [B].
    val onlyNewSuggestions = suggestions.filterTo(mutableListOf<SharedIndexSuggestion>()) { suggestion ->
      pendingSharedIndexes.add(suggestion.sharedIndexId)
    }
    executor.submitPreProgressSync(project) {
      try {
        processSuggestions(this, project, onlyNewSuggestions)
      }
      finally {
        // Runs in finally so the ids become submittable again even when processing fails or is
        // cancelled.
        pendingSharedIndexes.removeAll(onlyNewSuggestions.map { it.sharedIndexId }.toSet())
      }
    }
  }

  /**
   * Submits the suggested shared indexes for download and installation.
   *
   * @param enableConsent when `true`, the download consent is set to allowed for every suggestion
   * whose consent has not been denied.
   */
  @JvmOverloads
  fun suggestIndexes(
    project: Project,
    suggestions: List<SharedIndexSuggestion>,
    enableConsent: Boolean = false
  ) {
    if (suggestions.isEmpty()) {
      return
    }
    downloadLogger.info("Got suggestion to download shared indexes ${suggestions.joinToString()}.")
    if (enableConsent) {
      val consentStore = service<SharedIndexDownloadConsentStore>()
      suggestions.forEach { suggestion ->
        val key = toKey(suggestion)
        val decision = consentStore.decisionFor(key, project)
        // A denied decision is never overwritten; any other decision is changed to allowed.
        if (decision != IndexDownloadConsentDecision.DENIED) {
          consentStore.setDecisionFor(key, IndexDownloadConsentDecision.ALLOWED)
        }
      }
    }
    executor.submitPreProgressSync(project) {
      processSuggestions(this, project, suggestions.mergeSameSuggestions())
    }
  }

  /**
   * Keeps the last suggestion for each id, in the order the ids first appear: [A1, B, A2] becomes
   * [A2, B].
   */
  internal fun Collection<SharedIndexSuggestion>.mergeSameSuggestions(): List<SharedIndexSuggestion> {
    return this.associateBy { it.sharedIndexId }.values.toList()
  }

  internal fun collectSuggestionsSuitableForDownload(project: Project): List<SharedIndexSuggestion> {
    val history = service<SharedIndexDownloadHistoryStore>()
    val allSuggestions = project.service<SharedIndexSuggestionService>()
      .resolveSuggestions()
      .groupBy { suggestion -> history.isDownloadMakeSenseFor(suggestion.sharedIndexId) }
    val redundantSuggestion = allSuggestions[false]
    if (redundantSuggestion != null) {
      val message = "There is no need to download shared indexes for ${redundantSuggestion.joinToString()}. " +
                    "Similar compatible shared indexes are available locally."
      if (downloadLogger.isDebugEnabled) {
        downloadLogger.debug(message)
      }
      else {
        // Outside debug logging, the message is cut to 300 characters with an ellipsis.
        downloadLogger.info(StringUtil.first(message, 300, true))
      }
    }

    return allSuggestions[true] ?: emptyList()
  }

  private fun processSuggestions(
    context: DownloadTaskContext,
    project: Project?,
    suggestions: List<SharedIndexSuggestion>
  ) {
    // Stops before authentication when no suggestion produced a request.
    val requests = collectRequests(context.indicator, suggestions)
    if (requests.isEmpty()) {
      return
    }

    initiateAuthIfNeeded(
      requests, context.indicator, SharedIndexAuthLifetimeHolder.getNextDisposable(project)
    ) { authRequests ->
      executor.submitPreProgressSync(project, SuspendableDownloadTask(project, this, authRequests))
    }
  }

  /**
   * Suggestions whose request resolves to null or throws are dropped; the result keeps the order
   * of the input.
   */
  private fun collectRequests(indicator: ProgressIndicator, suggestions: List<SharedIndexSuggestion>): List<Pair<SharedIndexSuggestion, SharedIndexLookupRequest>> {
    indicator.text = SharedIndexesBundle.message("progress.text.resolving.shared.indexes.requests")

    return suggestions.mapWithProgress(indicator) { suggestion, subIndicator ->
      try {
        suggestion.resolveRequest(subIndicator)?.let {
          suggestion to it
        }
      }
      catch (t: Throwable) {
        // Control-flow exceptions such as cancellation are rethrown instead of being logged as
        // failures.
        if (t is ControlFlowException) throw t
        downloadLogger.warn(
          "Failed to create for shared index request for $suggestion. ${t.message}",
          t
        )
        null
      }
    }.filterNotNull()
  }

  internal fun resolveAndDownloadAndInstallIndexes(
    project: Project?,
    indicator: ProgressIndicator,
    requests: List<Pair<SharedIndexSuggestion, SharedIndexLookupRequest>>,
  ) {
    indicator.withPushPop {
      val ideVersion = SharedIndexInfrastructureVersion.getIdeVersion()
      // Suggestions with an equal lookup request are grouped, so each distinct request is looked
      // up and downloaded once.
      val uniqueRequests = requests.groupBy({ it.second }, { it.first }).entries
      val indexLookup = service<SharedIndexLookup>()
      val infos = mutableListOf<SharedIndexDownloadInfo>()
      uniqueRequests.forEachWithProgress(indicator) { (lookupRequest, suggestions), subIndicator ->
        try {
          val lookupResult = indexLookup.lookupSharedIndex(lookupRequest, ideVersion, subIndicator)
                             ?: return@forEachWithProgress
          try {
            val start = System.currentTimeMillis()
            val downloadResult = SharedIndexChunkConfiguration.getInstance()
              .downloadChunk(LookupChunkDescriptor(lookupResult), project, subIndicator)
            // Only a fresh download is recorded in history and reported; any other result adds
            // nothing to infos.
            if (downloadResult == DownloadIndexResult.JUST_DOWNLOADED) {
              val downloadTime = System.currentTimeMillis() - start
              service<SharedIndexDownloadHistoryStore>()
                .updateLastDownload(suggestions.map { it.sharedIndexId }, lookupResult.chunkUniqueId, lookupResult.size)
              infos.add(SharedIndexDownloadInfo(suggestions, lookupResult.size, downloadTime))
            }
          }
          catch (t: Throwable) {
            // The inner catch separates download failures from lookup failures, so each gets its
            // own log message.
            if (t is ControlFlowException) throw t
            downloadLogger.warn(
              "Failed to download shared index $lookupResult ($suggestions). ${t.message}",
              t
            )
          }
        }
        catch (t: Throwable) {
          if (t is ControlFlowException) throw t
          downloadLogger.warn(
            "Failed to lookup for shared index $lookupRequest ($suggestions). ${t.message}",
            t
          )
        }
      }
      // Called once after all requests, with only the indexes downloaded in this run.
      service<SharedIndexDownloadNotifications>().notifySharedIndexInstalled(project, infos)
    }
  }

  /**
   * Adapts a lookup result to ChunkDescriptor so the chunk configuration can download it into
   * appendable storage.
   */
  private class LookupChunkDescriptor(private val lookupResult: SharedIndexLookupResult) : ChunkDescriptor {
    override val chunkUniqueId: String = lookupResult.chunkUniqueId
    override val kind: String = lookupResult.request.kind
    override val chunkStorageOption: ChunkStorageOption = ChunkStorageOption.APPENDABLE

    override fun downloadChunk(targetFile: Path, project: Project?, indicator: ProgressIndicator): Boolean {
      // Calls the four-argument downloadChunk function, not this three-argument override.
      return downloadChunk(lookupResult, targetFile, project, indicator)
    }

    override fun toString(): String {
      // Lets log messages show the chunk id.
      return chunkUniqueId
    }
  }
}

// Saves the indicator state, runs the action and restores the state and the indeterminate flag afterwards.
private inline fun <T> ProgressIndicator.withPushPop(action: () -> T): T {
  val wasIndeterminate = isIndeterminate
  pushState()
  try {
    return action()
  }
  finally {
    // The indeterminate flag is reset before popState restores the rest of the state.
    isIndeterminate = wasIndeterminate
    popState()
  }
}

// Runs the action for every element with a sub-indicator scaled to the element's share of the progress.
private inline fun <Y> Collection<Y>.forEachWithProgress(indicator: ProgressIndicator, action: (Y, ProgressIndicator) -> Unit) {
  indicator.withPushPop {
    indicator.isIndeterminate = false
    indicator.checkCanceled()
    // For an empty collection the loop does nothing and the fraction goes straight to 1.0.
    val size = this.size.toDouble()
    for ((i, y) in this.withIndex()) {
      indicator.checkCanceled()
      val lowerBound = i / size
      // With 4 elements, element 1 reports progress from 0.25 to 0.5 on the parent indicator.
      val upperBound = (i + 1) / size
      indicator.fraction = lowerBound
      val prevText = indicator.text
      val prevText2 = indicator.text2
      action(y, ProgressIndicatorForCollections.scaleFraction(indicator, lowerBound, upperBound))
      // Restores the texts after each element, because the action may overwrite them through the
      // shared indicator.
      indicator.text = prevText
      indicator.text2 = prevText2
    }
    indicator.fraction = 1.0
  }
}

/**
 * Collects one result per element in iteration order, nulls included, and returns a read-only
 * copy.
 */
private inline fun <Y, R> Collection<Y>.mapWithProgress(indicator: ProgressIndicator, action: (Y, ProgressIndicator) -> R): List<R> {
  indicator.checkCanceled()
  val result = ArrayList<R>()
  forEachWithProgress(indicator) { y, subIndicator ->
    result.add(action(y, subIndicator))
  }
  indicator.checkCanceled()
  return result.toList()
}
