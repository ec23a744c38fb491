/*
 * Combines a base per-file index with precomputed shared index chunks, linked through a
 * content-hash index that maps each file id to a hash id encoding both a chunk id and an id inside
 * that chunk. When a file is mapped, the hash index update is prepared first, and the hash id it
 * yields picks the chunk, which tells the base class whether a shared chunk already covers the
 * file. Key lookups and key enumeration walk every attached shared chunk, while per-file data is
 * read only from the chunk named by the file's stored hash id. Flush, clear, buffering and memory
 * cleanup are forwarded to the hash index, which stub index keys share with the stub updating
 * index.
 */
package com.intellij.indexing.shared.platform.impl;

import com.intellij.indexing.composite.CompositeInvertedIndexBase;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.stubs.StubUpdatingIndex;
import com.intellij.psi.stubs.StubUpdatingIndexStorage;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.IdFilter;
import com.intellij.util.indexing.IndexedFile;
import com.intellij.util.indexing.SingleEntryFileBasedIndexExtension;
import com.intellij.util.indexing.StorageException;
import com.intellij.util.indexing.StorageUpdate;
import com.intellij.util.indexing.UpdatableIndex;
import com.intellij.util.indexing.events.IndexingEventsLogger;
import com.intellij.util.indexing.impl.MapReduceIndex;
import com.intellij.util.indexing.impl.ValueContainerProcessor;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

@ApiStatus.Internal
public final class CompositeInvertedIndex<Key, Value, FileIndexMetaData>
  extends CompositeInvertedIndexBase<Key, Value, FileIndexMetaData> {
  /**
   * Per-file cache of the hash lookup stored as user data; an empty Ref records that no hash could
   * be enumerated, so tryEnumerateContentHash runs at most once per IndexedFile instance.
   */
  private static final com.intellij.openapi.util.Key<Ref<@Nullable FileContent>> INDEXED_HASH_KEY =
    com.intellij.openapi.util.Key.create("indexed.file.shared.index.metadata.hash");
  private static final Logger LOG = Logger.getInstance(CompositeInvertedIndex.class);

  private final @NotNull SharedIndexChunkConfiguration mySharedIndexChunkConfiguration = SharedIndexChunkConfiguration.getInstance();
  private final @NotNull FileContentHashIndex myHashIndex;

  public CompositeInvertedIndex(@NotNull ID<Key, Value> id, @NotNull UpdatableIndex<Key, Value, FileContent, FileIndexMetaData> baseIndex)
    throws
    IOException {
    super(id, baseIndex);
    // Stub index keys reuse the hash index of the stub updating index rather than creating their
    // own, which is why disposeSecondaryIndex skips disposal for them.
    this.myHashIndex = id instanceof StubIndexKey ? FileContentHashIndex.getFileContentHashIndex(StubUpdatingIndex.INDEX_ID)
      : FileContentHashIndex.createFileContentHashIndex(myId);
  }

  /**
   * Tries to update shared and base indexes with empty data and hash from index metadata by
   * {@link SharedIndexChunkConfiguration#tryEnumerateContentHash(IndexedFile)}
   * If hash is not supplied, does nothing
   *
   * @return true if both indexes were updated successfully, false otherwise
   */
  public boolean tryIndexWithoutContent(int inputId, @NotNull IndexedFile indexedFile) {
    Ref<FileContent> hashSuppliedIndexedFileRef = indexedFile.getUserData(INDEXED_HASH_KEY);
    // Only the first call for this IndexedFile computes the hash; later calls reuse the cached
    // Ref, including a cached empty one.
    if (hashSuppliedIndexedFileRef == null) {
      final long hashId = mySharedIndexChunkConfiguration.tryEnumerateContentHash(indexedFile);
      hashSuppliedIndexedFileRef = new Ref<>();
      if (hashId != FileContentHashIndexExtension.NULL_HASH_ID) {
        hashSuppliedIndexedFileRef.set(new HashSuppliedIndexedFile(indexedFile, hashId));
      }
      indexedFile.putUserData(INDEXED_HASH_KEY, hashSuppliedIndexedFileRef);
    }
    final FileContent hashSuppliedIndexedFile = hashSuppliedIndexedFileRef.get();
    if (hashSuppliedIndexedFile == null) {
      return false;
    }
    final StorageUpdate sharedIndexUpdate = myHashIndex.mapInputAndPrepareUpdate(inputId, hashSuppliedIndexedFile);
    // The hash id is read back from the mapped input of the prepared update, so a NULL_HASH_ID
    // here means mapping the hash-supplied file produced no usable hash.
    long hashId = getHashId((MapReduceIndex.IndexStorageUpdate)sharedIndexUpdate);
    if (hashId == FileContentHashIndexExtension.NULL_HASH_ID) {
      IndexingEventsLogger.tryLog("cant_indexed_without_content", indexedFile, () -> "id=" + myId);
      return false;
    }
    IndexingEventsLogger.tryLog("indexed_without_content", indexedFile, () -> "id=" + myId);

    // The base index is updated with null content, meaning no content-derived data; both updates
    // always run, because their results are only combined afterwards.
    boolean baseIndexUpdateResult = updateBaseIndex(inputId, null).update();
    boolean sharedIndexUpdateResult = sharedIndexUpdate.update();

    return baseIndexUpdateResult && sharedIndexUpdateResult;
  }

  @Override
  protected @NotNull StorageUpdate removeFromSecondaryIndex(int inputId) {
    // Mapping null content prepares an update that removes this input's entry from the hash index.
    return myHashIndex.mapInputAndPrepareUpdate(inputId, null);
  }

  @Override
  protected <E extends Exception> boolean processSecondaryIndexData(@NotNull Key key,
                                                                    @NotNull ValueContainerProcessor<Value, E> dataConsumer)
    throws StorageException, E {
    // Both catch blocks rethrow the caught exception unchanged; the cast to E is erased, so it
    // only satisfies the compiler and lets exceptions from the consumer propagate as thrown.
    try {
      return mySharedIndexChunkConfiguration.processSharedIndexes(
        myId,
        index -> index.withData(
          key,
          container -> dataConsumer.process(container))
      );
    }
    catch (StorageException | RuntimeException | Error e) {
      //noinspection unchecked
      throw (E)e;
    }
    catch (Exception e) {
      //noinspection unchecked
      throw (E)e;
    }
  }


  @Override
  protected @NotNull CompositeInvertedIndexBase.IndexInfrastructureUpdate tryToMapWithSecondaryIndex(int inputId, @NotNull FileContent content) {
    StorageUpdate hashIndexUpdate = myHashIndex.mapInputAndPrepareUpdate(inputId, content);
    final long hashId = getHashId((MapReduceIndex.IndexStorageUpdate)hashIndexUpdate);
    // The chunk id is derived from the hash id, so the hash index mapping must come before the
    // shared-chunk lookup.
    final int chunkId = FileContentHashIndexExtension.getChunkId(hashId);
    boolean hasSharedIndex = mySharedIndexChunkConfiguration.hasSharedIndex(myId, chunkId);
    StorageUpdate sharedIndexUpdate;
    // Identity comparison with the stub updating index id; only that index wraps the hash update
    // with stub indexing diagnostics, others apply the hash update as is.
    if (myId == StubUpdatingIndex.INDEX_ID) {
      IndexingEventsLogger.tryLog("stub_shi_mapping", content, () -> "hash_id=" + hashId + ",has_shi=" + (hasSharedIndex ? "t" : "f"));
      sharedIndexUpdate = StubUpdatingIndexStorage.withStubIndexingDiagnosticUpdate(inputId, content, hashIndexUpdate);
    }
    else {
      sharedIndexUpdate = hashIndexUpdate;
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("Shared index " + myId.getName() + " for file " + content.getFileName() +
                (hasSharedIndex ? " is found in chunk " + chunkId : " is not found"));
    }

    // hasSharedIndex lets the base class know whether a shared chunk already holds this file's
    // data.
    return new IndexInfrastructureUpdate(hasSharedIndex, sharedIndexUpdate);
  }

  @Override
  public boolean isDirty() {
    // Dirty when either the base index or the hash index has unsaved changes.
    return myBaseIndex.isDirty() || myHashIndex.isDirty();
  }

  private static long getHashId(MapReduceIndex.IndexStorageUpdate sharedIndexUpdate) {
    // The hash index input is a map whose Long keys carry the hash id, and its values are unused.
    Map<Long, Void> map = sharedIndexUpdate.getInputData().getKeyValues();
    return FileContentHashIndexExtension.getHashId(map);
  }

  @Override
  protected @Nullable Map<Key, Value> getSecondaryIndexFileData(int fileId) throws StorageException {
    // Reading the hash index is skipped entirely when no shared chunk is attached for this index
    // id.
    final long hashId = hasAnyAttachedChunk() ? myHashIndex.getHashId(fileId) : FileContentHashIndexExtension.NULL_HASH_ID;
    final int chunkId = FileContentHashIndexExtension.getChunkId(hashId);
    if (hashId == FileContentHashIndexExtension.NULL_HASH_ID || !mySharedIndexChunkConfiguration.hasSharedIndex(myId, chunkId)) {
      return null;
    }
    final int internalHashId = FileContentHashIndexExtension.getInternalHashId(hashId);
    // A null result from a chunk known to be attached is treated as a storage error below, unlike
    // the null returned above when no chunk applies.
    Map<Key, Value> sharedFileData = mySharedIndexChunkConfiguration.querySharedIndex(myId, chunkId,
      index -> {
        // Without a forward index the chunk cannot give per-file data, so the file is queued for
        // reindexing and an empty map is returned instead of failing the caller.
        if (!doesSharedIndexHaveForwardIndex(index)) {
          VirtualFile vFile = ManagingFS.getInstance().findFileById(fileId);
          if (vFile != null) {
            FileBasedIndex.getInstance().requestReindex(vFile);
          }
          LOG.error("Shared index chunk for " + getExtension().getName() + " doesn't have forward index. Index data might be incomplete");
          return Collections.emptyMap();
        }
        return index.getIndexedFileData(internalHashId);
      }
    );
    if (sharedFileData != null) {
      return sharedFileData;
    }
    throw new StorageException(
      String.format("File data for %d hasn't been found although chunk %d is attached with index %s",
                    fileId, chunkId, myId.getName())
    );
  }

  @Override
  protected boolean processAllKeysBySecondaryIndex(@NotNull Processor<? super Key> processor,
                                                   @NotNull GlobalSearchScope scope,
                                                   @Nullable IdFilter idFilter) throws StorageException {
    // Visits all attached chunks and stops early as soon as a chunk's key processing returns
    // false.
    return mySharedIndexChunkConfiguration.processSharedIndexes(myId, index -> index.processAllKeys(processor, scope, idFilter));
  }

  @Override
  protected void disposeSecondaryIndex() {
    // Only a hash index created by this instance is disposed; the stub-shared one is left to its
    // owner.
    if (!(myId instanceof StubIndexKey)) {
      myHashIndex.dispose();
    }
  }

  @Override
  protected void flushSecondaryIndex() throws StorageException {
    myHashIndex.flush();
  }

  @Override
  protected void clearSecondaryIndex() {
    myHashIndex.clear();
  }

  @Override
  protected void setSecondaryIndexBufferingEnabled(boolean enabled) {
    myHashIndex.setBufferingEnabled(enabled);
  }

  @Override
  protected void cleanupSecondaryIndexMemoryStorage() {
    myHashIndex.cleanupMemoryStorage();
  }

  @Override
  @TestOnly
  protected void cleanupSecondaryIndexForNextTest() {
    myHashIndex.cleanupForNextTest();
  }

  public @NotNull FileContentHashIndex getHashIndex() {
    return myHashIndex;
  }

  private boolean hasAnyAttachedChunk() {
    // The processor returns false on the first chunk it sees, so the negated result is true
    // exactly when at least one chunk was visited.
    return !mySharedIndexChunkConfiguration.processSharedIndexes(myId, index -> false);
  }

  private static boolean doesSharedIndexHaveForwardIndex(@NotNull UpdatableIndex<?, ?, FileContent, ?> index) {
    // Empty indexes and single-entry extensions count as having forward data; any other index is
    // cast to HashBasedMapReduceIndex and asked directly.
    if (index instanceof EmptyIndex) return true;
    if (index.getExtension() instanceof SingleEntryFileBasedIndexExtension) {
      return true;
    }
    return ((HashBasedMapReduceIndex)index).hasForwardIndex();
  }
}
