/*
 * Runs the pipeline that turns shared-index suggestions into downloaded index chunks. A rescan
 * collects suggestions, merges them by id and keeps the ones consent allows. Each batch then goes
 * through a fixed order of stages: collectRequests, initiateAuthIfNeeded, resolveIndexes and
 * downloadAndInstallIndexes, with each later stage submitted as a child task on the executor. Two
 * pieces of state are shared across threads: rescanningCounter, which rescanNow increments and
 * waitRescanningCalmDown polls, and pendingSharedIndexes, which keeps overlapping applySuggestions
 * calls from queueing the same index id twice.
 */
package com.intellij.indexing.shared.download

import com.google.common.collect.MultimapBuilder
import com.google.common.collect.SetMultimap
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
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.SystemProperties
import com.intellij.util.containers.ContainerUtil
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmOverloads

class SharedIndexDownloadService {

  /**
   * Starts at 0 and only ever grows; rescanNow increments it and waitRescanningCalmDown compares
   * successive readings of it.
   */
  private val rescanningCounter: AtomicInteger = AtomicInteger()
  /**
   * Concurrent set of ids whose download task is queued or running; its add returns false for an
   * id already present, and applySuggestions relies on that.
   */
  private val pendingSharedIndexes: MutableSet<SharedIndexId> = ContainerUtil.newConcurrentSet()

  internal val executor: SharedIndexDownloadExecutor
    get() =
      service()

  // Waits until no new rescan was started during one check period; fails once the overall wait limit is exceeded.
  fun waitRescanningCalmDown() {
    // Both settings default to -1, which turns waiting off entirely.
    val checkFrequencyInSec = SystemProperties.getIntProperty("shared.index.check.frequency", -1)
    val waitLimitInSec = SystemProperties.getIntProperty("shared.index.wait.limit", -1)
    // Starts at -1 because the counter is never negative, so the first pass can never match and
    // always waits at least one period.
    var lastRescanningCount = -1
    if (waitLimitInSec == -1 || checkFrequencyInSec == -1) return
    val globalStart = System.nanoTime()
    do {
      val currentRescanningCount = rescanningCounter.get()
      // Returns once a full period passes with no new rescan. With frequency 5 and limit 60: it
      // reads 0, waits 5 s, reads 0 again and returns. If every period brings a new rescan until
      // 60 s have passed, it throws instead.
      if (lastRescanningCount == currentRescanningCount) return
      lastRescanningCount = currentRescanningCount
      val start = System.nanoTime()
      // The condition becomes true once checkFrequencyInSec seconds have elapsed since start.
      ProgressIndicatorUtils.awaitWithCheckCanceled {
        System.nanoTime() - start > TimeUnit.SECONDS.toNanos(checkFrequencyInSec.toLong())
      }
    } while ((System.nanoTime() - globalStart) <= TimeUnit.SECONDS.toNanos(waitLimitInSec.toLong()))
    // Thrown as an Error rather than an Exception, so callers catching Exception do not absorb it.
    throw Error("Rescanning calm down waiting limit ($waitLimitInSec secs) exceeded")
  }

  fun rescanNow(project: Project) {
    if (!isEnabled) return
    downloadLogger.debug("Rescan")
    // Incremented before the task is submitted, so a concurrent waitRescanningCalmDown sees this
    // rescan before the task even runs.
    rescanningCounter.incrementAndGet()
    val expiration = SharedIndexPerProjectTaskExpiration.registerNewTask(project)
    executor.submitPreProgressSync(project) {
      // The task ends without work if the expiration registered above reports expired by the time
      // it executes.
      if (expiration.isExpired) {
        downloadLogger.debug("Expired")
        return@submitPreProgressSync
      }
      val list = try {
        collectSuggestionsSuitableForDownload(project)
      }
      catch (t: Throwable) {
        // Control-flow exceptions such as cancellation must propagate; any other failure is logged
        // and only ends this task.
        if (t is ControlFlowException) throw t
        downloadLogger.warn("Failed to collect suggested shared indexes. ${t.message}", t)
        return@submitPreProgressSync
      }
      val suggestions = list.mergeSameSuggestions()
      downloadLogger.trace("All project suggestions: [$suggestions]")
      if (suggestions.isEmpty()) return@submitPreProgressSync
      // In silent mode no consent prompt is shown, but filterAllowed below still applies the
      // consent decisions already stored.
      if (!ProjectUtil.isNotificationSilentMode(project)) {
        project.service<IndexDownloadConsentService>().askForMoreDownloads(suggestions, project)
      }
      val consentStore = service<SharedIndexDownloadConsentStore>()
      val allowedSuggestions = consentStore.filterAllowed(suggestions, project)
      if (allowedSuggestions.isEmpty()) {
        downloadLogger.debug("All suggestions are not allowed")
        return@submitPreProgressSync
      }

      downloadLogger.debug("Allowed suggestion: [$allowedSuggestions]")
      // The download itself runs as a child task, only after the consent filtering has finished.
      queueChildTask {
        applySuggestions(project, allowedSuggestions)
      }
    }
  }

  fun applySuggestions(project: Project?, suggestions: List<SharedIndexSuggestion>) {
    if (!isEnabled) return
    if (suggestions.isEmpty()) return
    val uniqueSuggestions = suggestions.mergeSameSuggestions()
    // A filter with a side effect: ids are marked pending before submission. If two calls pass the
    // same id, the second call's list leaves it out.
    val onlyNewSuggestions = uniqueSuggestions.filter { pendingSharedIndexes.add(it.sharedIndexId) }
    executor.submitPreProgressSync(project) {
      try {
        doDownloadSharedIndexes(this, project, onlyNewSuggestions)
      }
      finally {
        // Runs in finally, so the ids are released even on failure or cancellation and can be
        // suggested again later.
        pendingSharedIndexes.removeAll(onlyNewSuggestions.map { it.sharedIndexId }.toSet())
      }
    }
  }

  fun getConsentDecision(suggestionKind: String): IndexDownloadConsentDecision? {
    // Returns null when no suggester has this kind or the first match has no consent key; the
    // store is queried with a null project.
    val suggester = sharedIndexSuggesterEP.extensions.find { it.kind == suggestionKind } ?: return null
    val consentKey = suggester.consentKey ?: return null
    return service<SharedIndexDownloadConsentStore>().decisionFor(consentKey, null)
  }

  @ApiStatus.Experimental
  @JvmOverloads
  fun suggestIndexes(project: Project, suggestionKind: String, encodedSuggestions: Collection<String>, enableConsent:Boolean = false) {
    // Every suggester of the given kind decodes the strings, and the results are concatenated.
    val suggesters = sharedIndexSuggesterEP.extensions.filter { it.kind == suggestionKind }
    val suggestions = suggesters.flatMap { suggester -> suggester.decodeSuggestions(project, encodedSuggestions) }
    if (suggestions.isNotEmpty()) {
      downloadLogger.info("Got suggestion to download shared indexes of type '$suggestionKind' for ${encodedSuggestions.joinToString()}.")
      if (enableConsent) {
        val consentStore = service<SharedIndexDownloadConsentStore>()
        for (suggestion in suggestions) {
          val key = suggestion.toKey()
          // With enableConsent, each key not explicitly DENIED is set to ALLOWED, so earlier
          // denials are kept.
          if (consentStore.decisionFor(key, project) != IndexDownloadConsentDecision.DENIED) {
            consentStore.setDecisionFor(key, IndexDownloadConsentDecision.ALLOWED)
          }
        }
      }
      executor.submitPreProgressSync(project) {
        queueChildTask {
          val consentStore = service<SharedIndexDownloadConsentStore>()
          // Consent is filtered again inside the child task, so the decisions in force when it
          // runs are the ones that apply.
          val actualSuggestions = consentStore.filterAllowed(suggestions, project)
          if (actualSuggestions.isNotEmpty()) {
            applySuggestions(project, actualSuggestions)
          }
        }
      }
    }
  }

  private fun doDownloadSharedIndexes(
    ctx: DownloadTaskContext,
    project: Project?,
    actualSuggestions: List<SharedIndexSuggestion>,
  ) {
    processSuggestions(ctx, project, actualSuggestions)
  }

  /**
   * associateBy keeps the last suggestion for each id, in the order of each id's first occurrence.
   * For ids A, B, A it returns the second A, then B.
   */
  internal fun Collection<SharedIndexSuggestion>.mergeSameSuggestions(): List<SharedIndexSuggestion> =
    associateBy { it.sharedIndexId }.values.toList()

  internal fun collectSuggestionsSuitableForDownload(project: Project): List<SharedIndexSuggestion> {
    val history = service<SharedIndexDownloadHistoryStore>()
    // Partitions suggestions by whether downloading still makes sense according to the download
    // history; the false group is only logged.
    val allSuggestions = project.service<SharedIndexSuggestionService>().resolveSuggestions().groupBy {
      history.isDownloadMakeSenseFor(it.sharedIndexId)
    }
    allSuggestions[false]?.let { notNeeded ->
      val message =
        "There is no need to download shared indexes for " +
        notNeeded.joinToString() +
        ". Similar compatible shared indexes are available locally."
      if (downloadLogger.isDebugEnabled) {
        downloadLogger.debug(message)
      }
      else {
        // Outside debug logging, the message is cut to 300 characters with an ellipsis, because
        // the list of suggestions can be long.
        downloadLogger.info(StringUtil.first(message, 300, true))
      }
    }
    return allSuggestions[true] ?: emptyList()
  }

  private fun processSuggestions(
    ctx: DownloadTaskContext,
    project: Project?,
    suggestions: List<SharedIndexSuggestion>,
  ) {
    val requests = collectRequests(ctx.indicator, suggestions)
    if (requests.isEmpty()) return
    // The callback receives the suggestions whose authentication completed, and only those
    // requests go on to lookup.
    initiateAuthIfNeeded(project, requests, ctx.indicator) { authSuggestions ->
      ctx.queueChildTask {
        executor.submitPreProgressSync(project) {
          // Shadows the outer requests with the subset whose suggestion passed authentication.
          val requests = requests.filter { pair -> authSuggestions.contains(pair.first) }
          val indexes = resolveIndexes(indicator, requests)
          if (indexes.isNotEmpty()) {
            // Called only when at least one index was resolved, so nothing is shown for an empty
            // result.
            ensureBackgroundableProgressShown()
            downloadAndInstallIndexes(project, indicator, indexes)
          }
        }
      }
    }
  }

  private fun collectRequests(
    indicator: ProgressIndicator,
    suggestions: List<SharedIndexSuggestion>,
  ): List<Pair<SharedIndexSuggestion, SharedIndexLookupRequest>> {
    indicator.text = SharedIndexesBundle.message("progress.text.resolving.shared.indexes.requests")
    // Nullable entries stand for failed or absent requests and are dropped by filterNotNull at the
    // end.
    val result = mutableListOf<Pair<SharedIndexSuggestion, SharedIndexLookupRequest>?>()
    indicator.checkCanceled()
    val wasIndeterminate = indicator.isIndeterminate
    indicator.pushState()
    try {
      indicator.isIndeterminate = false
      indicator.checkCanceled()
      val size = suggestions.size.toDouble()
      for ((i, suggestion) in suggestions.withIndex()) {
        indicator.checkCanceled()
        // Each suggestion gets an equal slice of the bar. With 4 suggestions, i = 1 maps the
        // sub-indicator onto 0.25 to 0.5.
        val lowerBound = i.toDouble() / size
        val upperBound = (i + 1).toDouble() / size
        indicator.fraction = lowerBound
        // resolveRequest may change the texts, so they are saved here and restored after each
        // item.
        val prevText = indicator.text
        val prevText2 = indicator.text2
        val subIndicator = ProgressIndicatorForCollections.scaleFraction(indicator, lowerBound, upperBound)
        result.add(
          try {
            val request = suggestion.resolveRequest(subIndicator)
            request?.let { suggestion to it }
          }
          catch (t: Throwable) {
            if (t is ControlFlowException) throw t
            downloadLogger.warn("Failed to create for shared index request for $suggestion. ${t.message}", t)
            null
          })
        indicator.text = prevText
        indicator.text2 = prevText2
      }
      indicator.fraction = 1.0
    }
    finally {
      // Restored before popState, even if resolving throws or is cancelled.
      indicator.isIndeterminate = wasIndeterminate
      indicator.popState()
    }
    indicator.checkCanceled()
    return result.filterNotNull()
  }

  private fun initiateAuthIfNeeded(
    project: Project?,
    requests: List<Pair<SharedIndexSuggestion, SharedIndexLookupRequest>>,
    indicator: ProgressIndicator,
    onAuthCompleted: (List<SharedIndexSuggestion>) -> Unit,
  ) = initiateAuthIfNeeded(requests, indicator, SharedIndexAuthLifetimeHolder.getNextDisposable(project)) { onAuthCompleted(it) }

  internal fun resolveIndexes(
    indicator: ProgressIndicator,
    requests: List<Pair<SharedIndexSuggestion, SharedIndexLookupRequest>>,
  ): Map<SharedIndexLookupResult, List<SharedIndexSuggestion>> {
    val wasIndeterminate = indicator.isIndeterminate
    indicator.pushState()
    try {
      val ideVersion = SharedIndexInfrastructureVersion.getIdeVersion()
      indicator.text = SharedIndexesBundle.message("progress.text.resolving.shared.indexes.checking")
      indicator.isIndeterminate = false
      // Equal lookup requests are merged, so each one is looked up once along with all the
      // suggestions that produced it.
      val uniqueRequests = requests.groupBy({ it.second }, { it.first }).entries
      val indexLookup = service<SharedIndexLookup>()
      // Keys keep insertion order, and the set values drop duplicate suggestions for the same
      // result.
      val responses: SetMultimap<SharedIndexLookupResult, SharedIndexSuggestion> =
        MultimapBuilder.linkedHashKeys().linkedHashSetValues().build()
      val basesToProcess = ArrayDeque<Pair<SharedIndexLookupRequest, List<SharedIndexSuggestion>>>()
      var processed = 0.0
      for ((lookupRequest, suggestions) in uniqueRequests) {
        // With 3 unique requests and an empty queue, the fraction goes 0, 1/3, 2/3.
        indicator.fraction = processed++ / (basesToProcess.size + uniqueRequests.size)
        try {
          // A null lookup skips the request. Any failure except control flow is logged, and the
          // loop moves on to the next request.
          val result = indexLookup.lookupSharedIndex(lookupRequest, ideVersion, indicator) ?: continue
          responses.putAll(result, suggestions)
        }
        catch (t: Throwable) {
          if (t is ControlFlowException) throw t
          downloadLogger.warn("Failed to lookup for shared index $lookupRequest ($suggestions). ${t.message}", t)
        }
      }
      val totalItems = basesToProcess.size + uniqueRequests.size
      while (basesToProcess.isNotEmpty()) {
        indicator.fraction = processed++ / totalItems
        val (lookupRequest, suggestions) = basesToProcess.removeFirstOrNull() ?: break
        val result = indexLookup.lookupSharedIndex(lookupRequest, ideVersion, indicator) ?: continue
        // A result that is already present keeps its existing suggestions.
        when (responses.containsKey(result)) {
          true -> continue
          else -> responses.putAll(result, suggestions)
        }
      }
      // Regroups the multimap entries by result and merges each result's suggestions by
      // sharedIndexId.
      return responses.entries()
        .groupBy({ (res, _) -> res }, { (_, suggestions) -> suggestions })
        .mapValues { (_, suggestions) -> suggestions.mergeSameSuggestions() }
    }
    finally {
      indicator.isIndeterminate = wasIndeterminate
      indicator.popState()
    }
  }

  internal fun downloadAndInstallIndexes(
    project: Project?,
    indicator: ProgressIndicator,
    requests: Map<SharedIndexLookupResult, List<SharedIndexSuggestion>>,
  ) = project.suspendIndexingIfNeededWhileDownloading {
    indicator.text = SharedIndexesBundle.message("progress.text.resolving.shared.indexes.installing")
    val infos = mutableListOf<SharedIndexDownloadInfo>()
    // Results are processed in ascending size order, so the smallest chunks install first.
    val sorted = requests.entries.sortedBy { (request, _) -> request.size }
    val wasIndeterminate = indicator.isIndeterminate
    indicator.pushState()
    try {
      indicator.isIndeterminate = false
      indicator.checkCanceled()
      val size = sorted.size.toDouble()
      for ((i, entry) in sorted.withIndex()) {
        val (lookupResult, suggestions) = entry
        indicator.checkCanceled()
        val lowerBound = i.toDouble() / size
        val upperBound = (i + 1).toDouble() / size
        indicator.fraction = lowerBound
        val prevText = indicator.text
        val prevText2 = indicator.text2
        val subIndicator = ProgressIndicatorForCollections.scaleFraction(indicator, lowerBound, upperBound)
        try {
          val start = System.currentTimeMillis()
          // The lookup result is wrapped in LookupChunkDescriptor, and the chunk configuration
          // performs the download through it.
          val result = SharedIndexChunkConfiguration.getInstance().downloadChunk(LookupChunkDescriptor(lookupResult), project, subIndicator)
          // History and the notification info are updated only for a fresh download; other
          // outcomes record nothing.
          if (result == DownloadIndexResult.JUST_DOWNLOADED) {
            val downloadTime = System.currentTimeMillis() - start
            service<SharedIndexDownloadHistoryStore>()
              .updateLastDownload(suggestions.map { it.sharedIndexId }, lookupResult.chunkUniqueId, lookupResult.size)
            infos.add(SharedIndexDownloadInfo(suggestions, lookupResult.size, downloadTime))
          }
        }
        catch (t: Throwable) {
          if (t is ControlFlowException) throw t
          downloadLogger.warn("Failed to download shared index $lookupResult ($suggestions). ${t.message}", t)
        }
        indicator.text = prevText
        indicator.text2 = prevText2
      }
      indicator.fraction = 1.0
    }
    finally {
      indicator.isIndeterminate = wasIndeterminate
      indicator.popState()
    }
    // Called after the loop even when infos is empty, that is, when nothing was freshly
    // downloaded.
    service<SharedIndexDownloadNotifications>().notifySharedIndexInstalled(project, infos)
  }

  /**
   * Adapts a lookup result to ChunkDescriptor. The id and kind come from the result, storage is
   * always APPENDABLE, and downloading is delegated back to the result.
   */
  private class LookupChunkDescriptor(private val lookupResult: SharedIndexLookupResult) : ChunkDescriptor {
    override val chunkUniqueId: String = lookupResult.chunkUniqueId
    override val kind: String = lookupResult.request.kind
    override val chunkStorageOption: ChunkStorageOption = ChunkStorageOption.APPENDABLE

    override fun downloadChunk(targetFile: Path, project: Project?, indicator: ProgressIndicator): Boolean =
      lookupResult.downloadChunk(targetFile, project, indicator)

    override fun toString(): String = chunkUniqueId
  }
}
