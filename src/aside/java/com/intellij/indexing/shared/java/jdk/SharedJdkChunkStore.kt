/*
 * Caches JDK index lookup requests in persisted component state, keyed by a SHA-256 snapshot of
 * the files under the JDK home directory. getOrComputeJdkRequest hashes the home and returns the
 * stored request with that hash, or builds one from the JDK fingerprint and aliases and appends
 * it. registerDownloadingJdkRequest stores a caller-supplied request under the same kind of hash.
 * Snapshots are taken before the lock is held, while every state read and update, loadState
 * included, runs under one ReentrantLock.
 */
package com.intellij.indexing.shared.java.jdk

import com.google.common.hash.Hashing
import com.intellij.openapi.components.SerializablePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import org.jetbrains.annotations.VisibleForTesting
import kotlin.concurrent.withLock
import kotlin.jvm.JvmField
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

@State(
  name = "shared-index-jdk-hash",
  storages = [Storage("\$CACHE_FILE\$")],
  allowLoadInTests = true,
)
internal class SharedJdkChunkStore : SerializablePersistentStateComponent<SharedJdkChunkStoreState>(SharedJdkChunkStoreState()) {
  override fun loadState(state: SharedJdkChunkStoreState) {
    lock.withLock {
      super.loadState(state)
    }
  }

  /**
   * All entries with this snapshot hash are removed before the new one is appended, so afterwards
   * exactly one entry maps to this home's contents.
   */
  fun registerDownloadingJdkRequest(lookupName: String, home: VirtualFile, request: JdkIndexLookupRequest) {
    val snapshotHash = snapshot(home)
    lock.withLock {
      updateState { oldState ->
        val entries = oldState.entries.toMutableList()
        entries.removeAll { e -> e.snapshotHash == snapshotHash }
        entries.add(SharedJdkChunkStoreEntry(lookupName, snapshotHash, request))
        SharedJdkChunkStoreState(entries)
      }
    }
  }

  /**
   * Returns null for a non-JDK SDK or one without a home directory. The match is by snapshot hash
   * alone, so a renamed SDK whose files are unchanged reuses the stored request.
   */
  fun getOrComputeJdkRequest(sdk: Sdk): JdkIndexLookupRequest? {
    if (!JdkSupport.isJdk(sdk)) {
      return null
    }

    val homeDirectory = sdk.homeDirectory ?: return null
    val snapshotHash = snapshot(homeDirectory)
    lock.withLock {
      val existingValue = state.entries.firstOrNull { e -> e.snapshotHash == snapshotHash }
      if (existingValue != null) {
        return existingValue.toJdkIndexRequest()
      }

      // Computing inside the lock means a second caller with the same hash waits, then finds this
      // entry instead of computing again.
      val request = doComputeJdkRequest(sdk)
      updateState { oldState ->
        SharedJdkChunkStoreState(oldState.entries + SharedJdkChunkStoreEntry(sdk.name, snapshotHash, request))
      }

      return request
    }
  }

  private val lock = ReentrantLock()

  private fun doComputeJdkRequest(sdk: Sdk): JdkIndexLookupRequest? {
    if (!JdkSupport.isJdk(sdk)) {
      return null
    }

    val jdkFingerprint = JdkSupport.computeJdkFingerprint(sdk)
    val aliases = doComputeAliases(sdk)
    // An empty SDK name is stored as null rather than as an empty string.
    return JdkIndexLookupRequest(
      storedJdkName = sdk.name.takeIf { it.isNotEmpty() },
      jdkFingerprint = jdkFingerprint,
      jdkNameAliases = aliases,
    )
  }

  /**
   * Counts alias computations, so a test can check that a cached hash skipped recomputation.
   */
  @VisibleForTesting
  @JvmField
  val doComputeCounter = AtomicInteger()

  private fun doComputeAliases(sdk: Sdk): List<String> {
    doComputeCounter.incrementAndGet()
    return JdkAliases.computeAliasesForJdk(sdk)
  }

  private data class FileInfo(
    val size: Long,
    val timestamp: Long,
  )

  // Hashes the SDK type name together with the path, size and timestamp of every file under the home directory
  private fun snapshot(home: VirtualFile): String {
    /**
     * TreeMap orders entries by path, so the hash does not depend on visit order; only files are
     * recorded, and an empty home hashes just the SDK type name.
     */
    val allFiles = TreeMap<String, FileInfo>()
    VfsUtil.visitChildrenRecursively(home, object : VirtualFileVisitor<Any>() {
      override fun visitFile(file: VirtualFile): Boolean {
        if (!file.isDirectory) {
          allFiles[file.path] = FileInfo(file.length, file.timeStamp)
        }
        return true
      }
    })

    val hasher = Hashing.sha256().newHasher()
    hasher.putUnencodedChars(JdkSupport.getSupportedSdkType().name)
    for ((path, info) in allFiles) {
      hasher.putUnencodedChars(path)
      // Any change in a file's size or timestamp changes the hash, so the next lookup misses and
      // computes a fresh request.
      hasher.putLong(info.size)
      hasher.putLong(info.timestamp)
    }

    return hasher.hash().toString()
  }
}
