/*
 * Records usage-statistics events for shared indexes: a local index being loaded, a download
 * starting and finishing, and a chunk being attached or rejected as incompatible. Each public
 * report method in the companion object turns its plain arguments into typed field values and logs
 * one event of the single "shared.indexes" group. The kind string is folded into a fixed enum,
 * index ids go through an anonymizing field, and lists of mismatching indexes are capped by random
 * sampling. Every field and event is registered on the group while the companion object
 * initializes, so all exist before any report call.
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
import java.util.Locale

class SharedIndexesFusCollector : CounterUsagesCollector() {
  /**
   * Hands the statistics framework the group that holds every event registered in the companion
   * object.
   */
  override fun getGroup(): EventLogGroup = GROUP

  companion object {
    /**
     * All events below are registered on this one group, so the group must be declared before
     * them.
     */
    private val GROUP = EventLogGroup("shared.indexes", 6)

    /**
     * Closed set of reported index kinds; any unknown string falls into OTHER, so the logged value
     * is always one of five names.
     */
    private enum class Kind {
      PROJECT, JDK, MVN, PYTHON, OTHER;

      companion object {
        @JvmStatic
        fun fromString(kind: String): Kind {
          // Matching is exact and case-sensitive: "mvn" gives MVN, while "Mvn" or "gradle" give
          // OTHER.
          return when (kind) {
            "python" -> PYTHON
            "project" -> PROJECT
            "jdk" -> JDK
            "mvn" -> MVN
            else -> OTHER
          }
        }
      }
    }

    /**
     * Logs the enum name lowercased with Locale.ROOT, so JDK is always sent as "jdk" whatever the
     * default locale's casing rules are.
     */
    private val kind = EnumEventField("kind", Kind::class.java) { it.name.lowercase(Locale.ROOT) }
    /**
     * Custom field that passes the raw id to addAnonymizedValue instead of storing it as given;
     * the declared rule expects the logged value to match the hash pattern.
     */
    private val indexId = object : PrimitiveEventField<String>() {
      override val name: String = "indexId"
      override val validationRule: List<String>
        get() = listOf("{regexp#hash}")

      override fun addData(fuData: FeatureUsageData, value: String) {
        fuData.addAnonymizedValue(name, value)
      }
    }
    /**
     * Public because callers of reportIndexDownloadFinished must supply it; it is logged
     * lowercased like Kind.
     */
    enum class FinishType { SUCCESS, CANCELLED, ERROR }
    private val finishType = EnumEventField("finishType", FinishType::class.java) { it.name.lowercase(Locale.ROOT) }

    /**
     * The field names carry no units; the parameters of reportIndexDownloadFinished give them as
     * milliseconds, bytes and kilobytes per second.
     */
    private val downloadTime = EventFields.Long("downloadTime")
    private val packedSize = EventFields.Long("packedSize")
    private val unpackedSize = EventFields.Long("unpackedSize")
    private val averageDownloadSpeed = EventFields.Long("averageDownloadSpeed")
    /**
     * Matching and redundant indexes are sent only as counts; just the mismatching ones are sent
     * by name.
     */
    private val matchingFbIndexes = EventFields.Int("matchingFbIndexes")
    private val matchingStubIndexes = EventFields.Int("matchingStubIndexes")
    /**
     * Each name in the list is checked by IndexIdRuleValidator, and the list is capped at
     * INDEX_LIST_LIMIT before logging.
     */
    private val mismatchingFbIndexes = EventFields.StringListValidatedByCustomRule("mismatchingFbIndexes",
                                                                                   IndexIdRuleValidator::class.java)
    private val mismatchingStubIndexes = EventFields.StringListValidatedByCustomRule("mismatchingStubIndexes",
                                                                                    IndexIdRuleValidator::class.java)
    private val redundantFbIndexes = EventFields.Int("redundantFbIndexes")
    private val redundantStubIndexes = EventFields.Int("redundantStubIndexes")
    /**
     * Filled from the chunk count and byte size in the attach result's sharedIndexStats.
     */
    private val numberOfLocalSharedIndexes = EventFields.Int("numberOfLocalSharedIndexes")
    private val totalSizeOfLocalSharedIndexes = EventFields.Long("totalSizeOfLocalSharedIndexes")

    /**
     * Vararg events take field-value pairs at log time; the fields listed here are the ones each
     * event declares.
     */
    private val localIndexLoaded = GROUP.registerVarargEvent("local.index.loaded",
                                                             kind,
                                                             indexId,
                                                             unpackedSize)

    private val downloadStarted = GROUP.registerVarargEvent("download.started",
                                                            kind,
                                                            indexId)

    private val downloadFinished = GROUP.registerVarargEvent("download.finished",
                                                             kind,
                                                             indexId,
                                                             finishType,
                                                             downloadTime,
                                                             packedSize,
                                                             unpackedSize,
                                                             averageDownloadSpeed)

    /**
     * Logged only for a successful attach, with the per-index breakdown of the result.
     */
    private val attached = GROUP.registerVarargEvent("attached",
                                                     kind,
                                                     indexId,
                                                     matchingFbIndexes,
                                                     matchingStubIndexes,
                                                     mismatchingFbIndexes,
                                                     mismatchingStubIndexes,
                                                     redundantFbIndexes,
                                                     redundantStubIndexes,
                                                     numberOfLocalSharedIndexes,
                                                     totalSizeOfLocalSharedIndexes)

    /**
     * Logged for an incompatible chunk and carries only kind and index id.
     */
    private val attachFailedIncompatible = GROUP.registerVarargEvent("attach.failed.incompatible",
                                                                     kind,
                                                                     indexId)

    /**
     * Upper bound on the names sent per mismatching list, applied separately to the file-based and
     * stub lists.
     */
    private const val INDEX_LIST_LIMIT = 50

    /**
     * Maps the kind string, anonymizes the id and logs one local.index.loaded event.
     */
    fun reportLocalIndexLoaded(project: Project?,
                               kind: String,
                               indexId: String,
                               unpackedSizeBytes: Long) {
      localIndexLoaded.log(project,
                           SharedIndexesFusCollector.kind.with(Kind.Companion.fromString(kind)),
                           SharedIndexesFusCollector.indexId.with(indexId),
                           SharedIndexesFusCollector.unpackedSize.with(unpackedSizeBytes))
    }

    fun reportIndexDownloadStarted(project: Project?,
                                   kind: String,
                                   indexId: String) {
      downloadStarted.log(project,
                          SharedIndexesFusCollector.kind.with(Kind.Companion.fromString(kind)),
                          SharedIndexesFusCollector.indexId.with(indexId))
    }

    /**
     * Callers give sizes, time and speed already computed; nothing here derives one from another,
     * so average speed is logged as passed.
     */
    fun reportIndexDownloadFinished(project: Project?,
                                    finishType: FinishType,
                                    kind: String,
                                    indexId: String,
                                    downloadTimeMs: Long,
                                    packedSizeBytes: Long,
                                    unpackedSizeBytes: Long,
                                    averageDownloadSpeedKBytesPerSec: Long) {
      downloadFinished.log(project,
                           SharedIndexesFusCollector.kind.with(Kind.Companion.fromString(kind)),
                           SharedIndexesFusCollector.indexId.with(indexId),
                           SharedIndexesFusCollector.finishType.with(finishType),
                           SharedIndexesFusCollector.downloadTime.with(downloadTimeMs),
                           SharedIndexesFusCollector.packedSize.with(packedSizeBytes),
                           SharedIndexesFusCollector.unpackedSize.with(unpackedSizeBytes),
                           SharedIndexesFusCollector.averageDownloadSpeed.with(averageDownloadSpeedKBytesPerSec))
    }

    fun reportIndexAttached(project: Project?,
                            kind: String,
                            indexId: String,
                            attachChunkResult: AttachChunkResult) {
      // A result that is neither Success nor Incompatible logs nothing, since this when has no
      // else branch.
      when (attachChunkResult) {
        is AttachChunkResult.Success -> {
          // Both mismatching lists are sampled first and then mapped to their names, so at most 2
          // × INDEX_LIST_LIMIT names reach the event.
          attached.log(project,
                       SharedIndexesFusCollector.kind.with(Kind.Companion.fromString(kind)),
                       SharedIndexesFusCollector.indexId.with(indexId),
                       SharedIndexesFusCollector.matchingFbIndexes.with(attachChunkResult.matchingFbIndexes.size),
                       SharedIndexesFusCollector.matchingStubIndexes.with(attachChunkResult.matchingStubIndexes.size),
                       SharedIndexesFusCollector.mismatchingFbIndexes.with(
                         limitMismatchingIndexesList(attachChunkResult.mismatchingFbIndexes).map { it.name }),
                       SharedIndexesFusCollector.mismatchingStubIndexes.with(
                         limitMismatchingIndexesList(attachChunkResult.mismatchingStubIndexes).map { it.name }),
                       SharedIndexesFusCollector.redundantFbIndexes.with(attachChunkResult.redundantFbIndexes.size),
                       SharedIndexesFusCollector.redundantStubIndexes.with(attachChunkResult.redundantStubIndexes.size),
                       SharedIndexesFusCollector.numberOfLocalSharedIndexes.with(attachChunkResult.sharedIndexStats.chunks),
                       SharedIndexesFusCollector.totalSizeOfLocalSharedIndexes.with(attachChunkResult.sharedIndexStats.sizeInBytes))
        }
        is AttachChunkResult.Incompatible -> {
          attachFailedIncompatible.log(project,
                                       SharedIndexesFusCollector.kind.with(Kind.Companion.fromString(kind)),
                                       SharedIndexesFusCollector.indexId.with(indexId))
        }
      }
    }

    // Keeps at most INDEX_LIST_LIMIT ids, chosen at random when the list is longer
    private fun limitMismatchingIndexesList(list: List<ID<*, *>>): List<ID<*, *>> {
      // A list at or under the limit is returned as the same instance and in its original order;
      // 50 ids pass through unchanged.
      if (list.size <= INDEX_LIST_LIMIT) {
        return list
      }
      // Copies the list so that shuffling leaves the caller's list in its order.
      val randomIds = list.toMutableList()
      randomIds.shuffle()
      // From 80 ids this yields 50 distinct ones in random order, and each call may pick a
      // different set.
      return randomIds.take(INDEX_LIST_LIMIT)
    }
  }
}
