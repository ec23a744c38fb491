/*
 * Defines the "shared.indexes" usage-statistics group, with its fields and events, and offers
 * report methods that callers use as shared index chunks are found locally, downloaded and
 * attached. Each report method turns the caller's raw kind string into a Kind value with
 * Kind.fromString, wraps each value in its field and logs one event for the given project. The
 * fields and events are registered on GROUP when the object initializes, and getGroup hands that
 * same group to the counter collector framework. Attach reporting picks the event from the
 * AttachChunkResult subtype, and success events send at most 50 mismatching index names per list.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.indexing.shared.platform.api.AttachChunkResult
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.FeatureUsageData
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.PrimitiveEventField
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.diagnostic.IndexIdRuleValidator
import kotlin.jvm.JvmStatic

/**
 * Collector of statistics and diagnostics of shared index manager.
 */
object SharedIndexesFusCollector : CounterUsagesCollector() {

  /**
   * The second argument is the group's version; every event below is registered on this one
   * instance.
   */
  private val GROUP: EventLogGroup = EventLogGroup("shared.indexes", 9)

  /**
   * The value is logged as the enum constant's name, so renaming a Kind constant changes what is
   * reported.
   */
  private val kind = EnumEventField("kind", Kind::class.java) { it.name }
  /**
   * A custom field, so the index id goes through anonymization instead of being logged as plain
   * text.
   */
  private val indexId = object : PrimitiveEventField<String>() {
    override val name: String = "indexId"

    // anonymized index-related data
    override fun addData(fuData: FeatureUsageData, value: String) {
      fuData.addAnonymizedValue(name, value)
    }

    // Accepts only hash-shaped values, which fits the anonymized form that addData writes.
    override val validationRule: List<String>
      get() = listOf("{regexp#hash}")
  }

  /**
   * One field covers success, cancel and error, so all three outcomes share the download.finished
   * event.
   */
  private val finishType = EnumEventField("finishType", FinishType::class.java) { it.name }
  private val downloadTime = EventFields.Long("downloadTime")                   // in ms
  private val packedSize = EventFields.Long("packedSize")                       // size of an entire file without decompression
  private val unpackedSize = EventFields.Long("unpackedSize")                   // size of an entire file after decompression
  private val averageDownloadSpeed = EventFields.Long("averageDownloadSpeed")   // in KB/s
  /**
   * Matching and redundant indexes are sent as counts (list sizes), while mismatching ones are
   * sent as name lists.
   */
  private val matchingFbIndexes = EventFields.Int("matchingFbIndexes")
  private val matchingStubIndexes = EventFields.Int("matchingStubIndexes")
  // Index IDs are reported by their names
  private val mismatchingFbIndexes = EventFields.StringListValidatedByCustomRule("mismatchingFbIndexes", IndexIdRuleValidator::class.java)
  /**
   * Each list is capped at INDEX_LIST_LIMIT entries by limitMismatchingIndexesList before it is
   * logged.
   */
  private val mismatchingStubIndexes = EventFields.StringListValidatedByCustomRule("mismatchingStubIndexes", IndexIdRuleValidator::class.java)
  private val redundantFbIndexes = EventFields.Int("redundantFbIndexes")
  private val redundantStubIndexes = EventFields.Int("redundantStubIndexes")
  /**
   * Filled from sharedIndexStats.chunks on a successful attach, and its size partner from
   * sharedIndexStats.sizeInBytes.
   */
  private val numberOfLocalSharedIndexes = EventFields.Int("numberOfLocalSharedIndexes")
  private val totalSizeOfLocalSharedIndexes = EventFields.Long("totalSizeOfLocalSharedIndexes")

  // 1/ Local chunks detected on disk
  private val localIndexLoaded = GROUP.registerVarargEvent("local.index.loaded", kind, indexId, unpackedSize)

  // 2/ Download and attach events
  private val downloadStarted = GROUP.registerVarargEvent("download.started", kind, indexId)
  /**
   * Reuses unpackedSize, so local loads and downloads report decompressed size under the same
   * field name.
   */
  private val downloadFinished = GROUP.registerVarargEvent("download.finished",
                                                           kind, indexId, finishType, downloadTime, packedSize, unpackedSize, averageDownloadSpeed)
  /**
   * Logged only for AttachChunkResult.Success; the failed outcomes use the three smaller events
   * below.
   */
  private val attached = GROUP.registerVarargEvent("attached",
                                                   kind, indexId,
                                                   matchingFbIndexes, matchingStubIndexes,
                                                   mismatchingFbIndexes, mismatchingStubIndexes,
                                                   redundantFbIndexes, redundantStubIndexes,
                                                   numberOfLocalSharedIndexes, totalSizeOfLocalSharedIndexes)
  /**
   * Attach failures carry only kind and indexId, with no size or index-list details.
   */
  private val attachFailedIncompatible = GROUP.registerVarargEvent("attach.failed.incompatible", kind, indexId)
  private val attachFailedNotFound = GROUP.registerVarargEvent("attach.failed.notFound", kind, indexId)
  private val attachFailedExcluded = GROUP.registerVarargEvent("attach.failed.excluded", kind, indexId)

  /**
   * Groups chunk sources into a fixed set so that free-form kind strings never reach the log.
   */
  enum class Kind {
    PROJECT, JDK, MVN, PYTHON, PHP, GO_BUNDLED, JS_BUNDLED, PHP_BUNDLED, OTHER;

    companion object {
      @JvmStatic
      fun fromString(kind: String): Kind {
        // Matching is exact and case-sensitive, so any other string falls to OTHER: "jdk" gives
        // JDK, while "JDK" or "" gives OTHER.
        return when (kind) {
          "project" -> PROJECT
          "jdk" -> JDK
          "mvn" -> MVN
          "python" -> PYTHON
          "php" -> PHP
          "gosdk" -> GO_BUNDLED
          "js-predefined" -> JS_BUNDLED
          "php-predefined" -> PHP_BUNDLED
          else -> OTHER
        }
      }
    }
  }

  /**
   * Lets Java callers call it as a static method on the class; the two download reporters below
   * lack this.
   */
  @JvmStatic
  fun reportLocalIndexLoaded(
    project: Project?,
    kind: String,
    indexId: String,
    unpackedSizeBytes: Long
  ) {
    // The project may be null, and the event is still logged with the same fields.
    localIndexLoaded.log(project,
                         SharedIndexesFusCollector.kind.with(Kind.fromString(kind)),
                         SharedIndexesFusCollector.indexId.with(indexId),
                         SharedIndexesFusCollector.unpackedSize.with(unpackedSizeBytes))
  }

  fun reportIndexDownloadStarted(
    project: Project?,
    kind: String,
    indexId: String,
  ) {
    // Carries only kind and id; timing and sizes come later with download.finished.
    downloadStarted.log(project,
                        SharedIndexesFusCollector.kind.with(Kind.fromString(kind)),
                        SharedIndexesFusCollector.indexId.with(indexId))
  }

  enum class FinishType {
    SUCCESS, CANCELLED, ERROR;
  }

  fun reportIndexDownloadFinished(
    project: Project?,
    finishType: FinishType,
    kind: String,
    indexId: String,
    downloadTimeMs: Long,
    packedSizeBytes: Long,
    unpackedSizeBytes: Long,
    averageDownloadSpeedKBytesPerSec: Long,
  ) {
    // The numbers are logged as given, so callers must pass milliseconds, bytes and KB/s to match
    // the field units.
    downloadFinished.log(project,
                         SharedIndexesFusCollector.kind.with(Kind.fromString(kind)),
                         SharedIndexesFusCollector.indexId.with(indexId),
                         SharedIndexesFusCollector.finishType.with(finishType),
                         SharedIndexesFusCollector.downloadTime.with(downloadTimeMs),
                         SharedIndexesFusCollector.packedSize.with(packedSizeBytes),
                         SharedIndexesFusCollector.unpackedSize.with(unpackedSizeBytes),
                         SharedIndexesFusCollector.averageDownloadSpeed.with(averageDownloadSpeedKBytesPerSec))
  }

  /**
   * Upper bound on the number of names sent in each mismatching index list.
   */
  private const val INDEX_LIST_LIMIT = 50

  /**
   * Lists of up to 50 come back as the same instance. Longer lists are copied, the copy is
   * shuffled and its first 50 are taken, so the caller's list is never reordered. For example, 120
   * ids give a random 50, and repeated calls can give different subsets.
   */
  private fun limitMismatchingIndexesList(list: List<ID<*, *>>): List<ID<*, *>> {
    if (list.size <= INDEX_LIST_LIMIT) return list
    val randomIds = list.toMutableList().apply { shuffle() }
    return randomIds.take(INDEX_LIST_LIMIT)
  }

  @JvmStatic
  fun reportIndexAttached(
    project: Project?,
    kind: String,
    indexId: String,
    attachChunkResult: AttachChunkResult
  ) {
    // Each of the four shown result types logs exactly one event.
    when (attachChunkResult) {
      is AttachChunkResult.Success -> {
        // Both mismatching lists are capped before being mapped to names, so the name lists never
        // exceed 50 entries each.
        attached.log(project,
                     SharedIndexesFusCollector.kind.with(Kind.fromString(kind)),
                     SharedIndexesFusCollector.indexId.with(indexId),
                     SharedIndexesFusCollector.matchingFbIndexes.with(attachChunkResult.matchingFbIndexes.size),
                     SharedIndexesFusCollector.matchingStubIndexes.with(attachChunkResult.matchingStubIndexes.size),
                     SharedIndexesFusCollector.mismatchingFbIndexes.with(limitMismatchingIndexesList(attachChunkResult.mismatchingFbIndexes).map { it.name }),
                     SharedIndexesFusCollector.mismatchingStubIndexes.with(limitMismatchingIndexesList(attachChunkResult.mismatchingStubIndexes).map { it.name }),
                     SharedIndexesFusCollector.redundantFbIndexes.with(attachChunkResult.redundantFbIndexes.size),
                     SharedIndexesFusCollector.redundantStubIndexes.with(attachChunkResult.redundantStubIndexes.size),
                     SharedIndexesFusCollector.numberOfLocalSharedIndexes.with(attachChunkResult.sharedIndexStats.chunks),
                     SharedIndexesFusCollector.totalSizeOfLocalSharedIndexes.with(attachChunkResult.sharedIndexStats.sizeInBytes))
      }
      is AttachChunkResult.Incompatible -> {
        attachFailedIncompatible.log(project,
                                     SharedIndexesFusCollector.kind.with(Kind.fromString(kind)),
                                     SharedIndexesFusCollector.indexId.with(indexId))
      }
      is AttachChunkResult.NotFound -> {
        attachFailedNotFound.log(project,
                                 SharedIndexesFusCollector.kind.with(Kind.fromString(kind)),
                                 SharedIndexesFusCollector.indexId.with(indexId))
      }
      is AttachChunkResult.Excluded -> {
        attachFailedExcluded.log(project,
                                 SharedIndexesFusCollector.kind.with(Kind.fromString(kind)),
                                 SharedIndexesFusCollector.indexId.with(indexId))
      }
    }
  }

  /**
   * Gives the framework the same GROUP instance that all the events above were registered on.
   */
  override fun getGroup(): EventLogGroup {
    return GROUP
  }
}
