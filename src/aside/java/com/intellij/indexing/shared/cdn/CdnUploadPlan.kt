package com.intellij.indexing.shared.cdn

/**
 * Carries the snapshots before and after this upload alongside it.
 *
 * - Lists the distinct *new* indexes that should be added to the storage to upload.
 *
 *   Makes sure that weak index versions upgrade process is taken into account.
 *   Ignores the weak versions upgrade when REMOVING.
 *   Address for the weak index version is *never* removed from the layout.
 *
 * - Stores the plan for the remove operations.
 *
 *   It's up to the implementation to decide what to do with that
 *   (document index items, remove migrated indexes, just ignore them, etc)
 *
 * Fully functional: can be combined with the next changes set, to emulate a transaction.
 * [newCdnUpload] is the elementary change set.
 *
 */
// todo: maybe to be used on the client side?
interface CdnUploadPlan : CdnUpload {
  /**
   * Snapshot of the repository *before* this change set has been applied.
   *
   * Used as a lookup info when [combine] changes sets.
   *
   * Never changes, as this information does not update when accumulating and chaining updates.
   *
   * Upicication: as a prefilter for chaining the CdnPlan, make sure we *never/safely* remove:
   * 1. weak indexes that are used on the client side;
   * 2. versions that we do not know are overwritten/upgraded.
   *
   */
  val snapshotInitial: CdnSnapshot

  /**
   * The snapshot of the repository *after* this set has been applied.
   *
   * Used as a lookup info when [combine] plan is chained with the next changes sets.
   *
   * Updates accordingly on chaining.
   *
   */
  val snapshotAfter: CdnSnapshot
}

/**
 * Creates an elementary change set; the same entry must not be both added and removed.
 */
fun newCdnUpload(newEntries: Iterable<CdnUploadEntry> = emptyList(),
                 removeEntries: Iterable<CdnSnapshotEntry> = emptyList()): CdnUpload {
  // The intersection relies on entry equality, so an entry that is equal to one being removed
  // cannot also be added in the same change set.
  val intersection = newEntries intersect removeEntries
  require(intersection.isEmpty()) {
    "There are intersection in the newCdnPlan. Cannot remove and add items at once: $intersection"
  }

  // Both lists are copied with toList here, so later changes to the source iterables do not alter
  // this change set.
  return object : CdnUpload {
    override val newEntries: List<CdnUploadEntry> = newEntries.toList()
    override val removeEntries: List<CdnSnapshotEntry> = removeEntries.toList()

    override fun toString(): String {
      return buildString {
        appendLine("CdnLocalUpload{")
        newEntries.forEach { appendLine("  new: $it") }
        removeEntries.forEach { appendLine("  obsolete: $it") }
        append("}")
      }
    }
  }
}

/**
 * Creates an empty plan that starts and ends at [snapshotBefore].
 */
fun newCdnPlan(snapshotBefore: CdnSnapshot): CdnUploadPlan = object : CdnUploadPlan, CdnUpload by newCdnUpload() {
  override val snapshotInitial: CdnSnapshot = snapshotBefore

  override fun toString(): String = "CndUpload{empty}"

  override val snapshotAfter: CdnSnapshot = snapshotBefore
}

/**
 * Append the next step of changes to the upload transaction.
 */
@Deprecated("Use CndUploadPlan#combine", ReplaceWith("this.combine(next)"), level = DeprecationLevel.ERROR)
operator fun CdnUploadPlan.plus(next: (CdnSnapshot) -> CdnUpload): CdnUploadPlan = combine(next)

/**
 * Append the next step of changes to the upload transaction.
 */
fun CdnUploadPlan.combine(next: (CdnSnapshot) -> CdnUpload): CdnUploadPlan =
  transition(this, next(snapshotAfter))

/**
 * Later steps win. Old adds and removes touching any key of the new step are dropped and replaced
 * by what the new step says.
 */
private fun transition(old: CdnUploadPlan, upload: CdnUpload): CdnUploadPlan {
  // SLOW algo for now, todo: may be replaced with a, for example, `JMH`-measured optimal one

  val initialSnapshotKnownKeys = old.snapshotInitial.knownKeys.map { it.key }
  // Hash sets keep the per-entry lookups in notInNewSnapshot constant time, whatever the size of
  // the old plan.
  val newNewItemKeys = upload.newEntries.mapTo(HashSet()) { it.key }
  val newRemoveItemKeys = upload.removeEntries.mapTo(HashSet()) { it.key }

  fun <T : CdnEntry> Iterable<T>.notInNewSnapshot(): List<T> = filter { it.key !in newNewItemKeys && it.key !in newRemoveItemKeys }

  val cdnUpload = run {
    val newEntries = old.newEntries.notInNewSnapshot() + upload.newEntries
    // A key re-added by this step is not removed. A key that was absent from the initial snapshot
    // was only ever added inside this plan, so dropping its add is enough.
    val removeEntries = old.removeEntries.notInNewSnapshot() + upload.removeEntries.filter {
      it.key !in newNewItemKeys // previously not removed keys
      && it.key in initialSnapshotKnownKeys  // no need to remove keys that were created *after* initial point
    }
    newCdnUpload(newEntries, removeEntries)
  }

  // The next snapshot is the previous after-snapshot without every touched key, plus this step's
  // new entries. Removed keys therefore disappear and re-added keys are replaced.
  val newSnapshot = run {
    // SLOW algo for now, todo: write an optimal one
    buildCdnSnapshot(old.snapshotAfter.knownKeys.notInNewSnapshot() + upload.newEntries.map { it.toSnapshotEntry() })
  }

  // The initial snapshot is carried unchanged through every combine, so removals are always
  // checked against the starting state of the whole chain.
  return object : CdnUploadPlan, CdnUpload by cdnUpload {
    override fun toString(): String {
      return buildString {
        appendLine("CdnUpload{")
        for (it in newEntries) {
          appendLine("  new: ${it.key} ${it.contentType}")
        }
        for (it in removeEntries) {
          appendLine("  remove: ${it.key}")
        }
        append("}")
      }
    }

    override val snapshotInitial: CdnSnapshot = old.snapshotInitial
    override val snapshotAfter: CdnSnapshot = newSnapshot
  }
}
