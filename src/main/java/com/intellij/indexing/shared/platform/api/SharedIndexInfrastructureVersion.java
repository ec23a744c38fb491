/*
 * Describes a set of index-implementation versions and uses it to decide whether a prebuilt shared
 * index chunk fits the running IDE. The constructor copies every input into immutable key-sorted
 * maps and sets, so an instance never changes and its iteration order doesn't depend on how
 * callers built their maps. getIdeVersion builds the running IDE's version from its registered
 * index extensions and hash providers. The weak hashes fold the core version maps into a short
 * SHA-256 prefix, and isSuitableMetadata compares one against a chunk's metadata. The with*
 * methods return new instances, each with a single part replaced or extended.
 */
package com.intellij.indexing.shared.platform.api;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.intellij.indexing.shared.metadata.SharedIndexMetadata;
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHash;
import com.intellij.indexing.shared.platform.hash.SharedIndexHashProviders;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.indexing.FileBasedIndexExtension;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Contains index infrastructure version, that reflects versions of all indexes that are expected to be sharable.
 * (See {@link #getWeakVersionHash()}).
 * </p>
 */
public final class SharedIndexInfrastructureVersion {
  /**
   * Stored by getIdeVersion as the value of the "shared-indexes-format" base index, so changing it
   * changes both weak hashes of every IDE-built version.
   */
  public static final String SHARED_INDEXES_VERSIONS_FORMAT_VERSION = String.valueOf(6);

  private final SortedMap<String, String> myBaseIndexes;
  /**
   * Keeps the full info per index, but getFileBasedIndexVersions exposes only the version strings,
   * so only those reach the weak hash.
   */
  private final SortedMap<String, IndexInfrastructureFileBasedIndexVersionInfo> myFileBasedIndexVersions;
  private final SortedMap<String, String> myStubIndexVersions;
  private final SortedMap<String, String> myStubFileElementTypeVersions;
  private final SortedMap<String, String> myCompositeBinaryStubFileBuilderVersions;
  /**
   * Both the outer map and each inner map are immutable and key-sorted once the constructor has
   * run.
   */
  private final SortedMap<IndexInfrastructureCapability, Map<String, String>> myCapabilities;
  private final SortedSet<IndexInfrastructureOs> mySupportedOs;
  private final SortedMap<String, String> myHashProviderVersions;

  public SharedIndexInfrastructureVersion(
    @NotNull Map<IndexInfrastructureCapability, Map<String, String>> capabilities,
    @NotNull Set<IndexInfrastructureOs> supportedOs,
    @NotNull Map<String, String> baseIndexes,
    @NotNull Map<String, IndexInfrastructureFileBasedIndexVersionInfo> fileBasedIndexVersions,
    @NotNull Map<String, String> stubIndexVersions,
    @NotNull Map<String, String> stubFileElementTypeVersions,
    @NotNull Map<String, String> compositeBinaryStubFileBuilderVersions,
    @NotNull Map<String, String> hashProviderVersions
  ) {
    // Guava's copyOf re-sorts by natural key order, so two maps with the same entries give equal
    // fields and the same weak hash whatever their insertion order; it rejects null keys and
    // values.
    myBaseIndexes = ImmutableSortedMap.copyOf(baseIndexes);
    myFileBasedIndexVersions = ImmutableSortedMap.copyOf(fileBasedIndexVersions);
    myStubIndexVersions = ImmutableSortedMap.copyOf(stubIndexVersions);
    myStubFileElementTypeVersions = ImmutableSortedMap.copyOf(stubFileElementTypeVersions);
    myCompositeBinaryStubFileBuilderVersions = ImmutableSortedMap.copyOf(compositeBinaryStubFileBuilderVersions);
    // The natural order of the enum (declaration order) fixes the set's order here.
    mySupportedOs = ImmutableSortedSet.copyOf(supportedOs);
    myHashProviderVersions = ImmutableSortedMap.copyOf(hashProviderVersions);

    // The inner maps are copied one by one, because copying the outer map alone would leave the
    // caller's mutable inner maps reachable.
    ImmutableSortedMap.Builder<IndexInfrastructureCapability, Map<String, String>> builder = ImmutableSortedMap.naturalOrder();
    for (Map.Entry<IndexInfrastructureCapability, Map<String, String>> entry : capabilities.entrySet()) {
      builder.put(entry.getKey(), ImmutableSortedMap.copyOf(entry.getValue()));
    }
    myCapabilities = builder.build();
  }

  /**
   * The version of the running IDE: the versions of its file-based indexes (all shareable) and its
   * registered hash providers, for every OS.
   */
  public static @NotNull SharedIndexInfrastructureVersion getIdeVersion() {
    Map<String, IndexInfrastructureFileBasedIndexVersionInfo> fileBasedIndexes = new HashMap<>();
    for (FileBasedIndexExtension<?, ?> extension : FileBasedIndexExtension.EXTENSION_POINT_NAME.getExtensionList()) {
      // Every extension is marked as needing a forward index. If two extensions report the same
      // name, the later one in the list overwrites the earlier.
      fileBasedIndexes.put(extension.getName().getName(),
                           new IndexInfrastructureFileBasedIndexVersionInfo(String.valueOf(extension.getVersion()), true));
    }
    Map<String, String> hashProviders = new HashMap<>();
    for (SharedIndexContentHash hash : SharedIndexHashProviders.getSharedIndexHashingProvidersForMetadata()) {
      hashProviders.put(hash.getProviderId(), hash.getVersion());
    }
    // Capabilities, stub index versions, stub element types and composite builders start empty, so
    // the weak hash depends only on the format version and the file-based index versions.
    return new SharedIndexInfrastructureVersion(
      Collections.emptyMap(), EnumSet.allOf(IndexInfrastructureOs.class),
      Map.of("shared-indexes-format", SHARED_INDEXES_VERSIONS_FORMAT_VERSION),
      fileBasedIndexes, Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(),
      hashProviders
    );
  }

  /**
   * A chunk with this metadata can be attached by an IDE of this version: the same weak hash, this OS
   * among the chunk's, and every hash provider of the chunk known here in the same version.
   */
  public boolean isSuitableMetadata(@NotNull SharedIndexMetadata metadata) {
    // Capabilities play no part in this check; only the weak hash, the OS and the hash providers
    // do.
    SharedIndexInfrastructureVersion version = metadata.getIndexVersion();
    // The entry-set containsAll requires every (provider id, version) pair of the chunk to appear
    // here unchanged. Providers known only here are allowed, and a chunk with no providers passes
    // that part; a provider whose version differs fails it.
    return getWeakVersionHash().equals(version.getWeakVersionHash()) &&
           version.getSupportedOs().contains(IndexInfrastructureOs.getOs()) &&
           myHashProviderVersions.entrySet().containsAll(version.getHashProviderVersions().entrySet());
  }

  @Override
  public String toString() {
    // Hash provider versions are left out of this text.
    return "SharedIndexInfrastructureVersion{" +
           "base=" + myBaseIndexes +
           ", capabilities=" + myCapabilities +
           ", fileIndex=" + myFileBasedIndexVersions +
           ", stubIndex=" + myStubIndexVersions +
           ", stubFilesElementTypeVersions=" + myStubFileElementTypeVersions +
           ", compositeBinaryStubFileBuilderVersions=" + myCompositeBinaryStubFileBuilderVersions +
           ", supportedOs=" + mySupportedOs +
           '}';
  }

  /**
   * @return 12-character hash of core indexes metadata
   */
  public @NotNull String getWeakVersionHash() {
    // Capabilities, supported OS and hash providers are not hashed, so versions that differ only
    // in those parts share this hash.
    return computeWeakHash(Arrays.asList(
      getBaseIndexes(),
      getFileBasedIndexVersions(),
      getStubIndexVersions(),
      getStubFileElementTypeVersions(),
      getCompositeBinaryStubFileBuilderVersions()
    ));
  }

  /**
   * @return 12-character hash of base indexes metadata
   */
  public @NotNull String getWeakBaseVersionHash() {
    return computeWeakHash(Collections.singletonList(myBaseIndexes));
  }

  /**
   * Feeds each key and then its value, map by map in list order, into one SHA-256 hasher, and
   * returns the first 12 characters of the lowercase hex digest.
   */
  @NotNull
  private static String computeWeakHash(@NotNull List<Map<String, String>> maps) {
    Hasher hasher = Hashing.sha256().newHasher();
    for (Map<String, String> m : maps) {
      // ImmutableMap.copyOf keeps the source's iteration order, and every map passed in here is
      // key-sorted, so the bytes hashed are deterministic.
      for (Map.Entry<String, String> versionEntry : ImmutableMap.copyOf(m).entrySet()) {
        hasher.putString(versionEntry.getKey(), StandardCharsets.UTF_8);
        hasher.putString(versionEntry.getValue(), StandardCharsets.UTF_8);
      }
    }
    // The false flag means no ellipsis is appended, so the result is exactly 12 characters of the
    // 64-character digest.
    return StringUtil.first(hasher.hash().toString(), 12, false);
  }

  /**
   * @return map of base indexes owner id to version hashcode
   */
  public @NotNull Map<String, String> getBaseIndexes() {
    return myBaseIndexes;
  }

  /**
   * @return map of the file based indexes unique identifiers to version hashcode
   */
  public @NotNull Map<String, String> getFileBasedIndexVersions() {
    // Rebuilt on every call, with the forward-index flag dropped, so the flag never affects the
    // weak hash.
    ImmutableSortedMap.Builder<String, String> builder = ImmutableSortedMap.naturalOrder();
    for (Map.Entry<String, IndexInfrastructureFileBasedIndexVersionInfo> e : myFileBasedIndexVersions.entrySet()) {
      builder.put(e.getKey(), e.getValue().getVersion());
    }
    return builder.build();
  }

  /**
   * @return map of the file based indexes unique identifiers to boolean value that is responsible for necessity of forward index presence
   */
  public @NotNull Map<String, Boolean> getFileBasedIndexThatNeedsForwardIndex() {
    ImmutableSortedMap.Builder<String, Boolean> builder = ImmutableSortedMap.naturalOrder();
    for (Map.Entry<String, IndexInfrastructureFileBasedIndexVersionInfo> e : myFileBasedIndexVersions.entrySet()) {
      builder.put(e.getKey(), e.getValue().getNeedsForwardIndex());
    }
    return builder.build();
  }

  /**
   * @return unique identifier of file based index to instance of {@link IndexInfrastructureFileBasedIndexVersionInfo}
   * that contains all the info about this file based index
   */
  public @NotNull Map<String, IndexInfrastructureFileBasedIndexVersionInfo> getFileBasedIndexVersionInfos() {
    return myFileBasedIndexVersions;
  }

  /**
   * @return map of the stub id to implementation version hashcode
   */
  public @NotNull Map<String, String> getStubIndexVersions() {
    return myStubIndexVersions;
  }

  /**
   * @return map of the stub element type id to implementation version hashcode
   */
  public @NotNull Map<String, String> getStubFileElementTypeVersions() {
    return myStubFileElementTypeVersions;
  }

  public @NotNull SortedMap<String, String> getCompositeBinaryStubFileBuilderVersions() {
    return myCompositeBinaryStubFileBuilderVersions;
  }

  /**
   * @return map of all capabilities (see {@link IndexInfrastructureCapability}) provided for files
   */
  public @NotNull Map<IndexInfrastructureCapability, Map<String, String>> getCapabilities() {
    return myCapabilities;
  }

  /**
   * @return a set of OS for which the {@link com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion} are valid
   */
  public @NotNull Set<IndexInfrastructureOs> getSupportedOs() {
    return mySupportedOs;
  }

  public @NotNull Map<String, String> getHashProviderVersions() {
    return myHashProviderVersions;
  }

  public @NotNull SharedIndexInfrastructureVersion withCapability(
    @NotNull IndexInfrastructureCapability capability,
    @NotNull Map<String, String> versions
  ) {
    // Guava's sorted-map builder rejects duplicate keys at build(), so this throws
    // IllegalArgumentException if the capability is already present; it can only add a capability,
    // not replace one.
    ImmutableSortedMap<IndexInfrastructureCapability, Map<String, String>> caps
      = ImmutableSortedMap.<IndexInfrastructureCapability, Map<String, String>>naturalOrder()
      .putAll(myCapabilities)
      .put(capability, ImmutableSortedMap.copyOf(versions)).build();

    return new SharedIndexInfrastructureVersion(
      caps, mySupportedOs,
      myBaseIndexes,
      myFileBasedIndexVersions, myStubIndexVersions, myStubFileElementTypeVersions,
      myCompositeBinaryStubFileBuilderVersions,
      myHashProviderVersions
    );
  }

  @NotNull
  public SharedIndexInfrastructureVersion withStubFileElementTypes(@NotNull Map<String, String> versions) {
    // Replaces the stub element type versions entirely, which changes the weak hash; the
    // constructor re-copies the given map.
    return new SharedIndexInfrastructureVersion(
      myCapabilities, mySupportedOs,
      myBaseIndexes,
      myFileBasedIndexVersions, myStubIndexVersions, versions,
      myCompositeBinaryStubFileBuilderVersions,
      myHashProviderVersions
    );
  }

  @NotNull
  public SharedIndexInfrastructureVersion withHashProviderVersions(@NotNull Map<String, String> hashProviderVersions) {
    // Replaces the provider map entirely rather than merging, and leaves the weak hash unchanged.
    return new SharedIndexInfrastructureVersion(
      myCapabilities, mySupportedOs,
      myBaseIndexes,
      myFileBasedIndexVersions, myStubIndexVersions, myStubFileElementTypeVersions,
      myCompositeBinaryStubFileBuilderVersions,
      hashProviderVersions
    );
  }

  @NotNull
  public SharedIndexInfrastructureVersion withSupportedOs(@NotNull Collection<IndexInfrastructureOs> osToAdd) {
    // Takes the union of the current and given OS sets, with duplicates collapsed; the constructor
    // then re-sorts the result into a sorted set.
    Set<IndexInfrastructureOs> newSupportedOs = ImmutableSet.<IndexInfrastructureOs>builder()
      .addAll(mySupportedOs)
      .addAll(osToAdd)
      .build();
    return new SharedIndexInfrastructureVersion(
      myCapabilities, newSupportedOs,
      myBaseIndexes,
      myFileBasedIndexVersions, myStubIndexVersions, myStubFileElementTypeVersions,
      myCompositeBinaryStubFileBuilderVersions,
      myHashProviderVersions
    );
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SharedIndexInfrastructureVersion versions = (SharedIndexInfrastructureVersion)o;

    // Hash provider versions are not compared, so two instances that differ only there are equal.
    return myBaseIndexes.equals(versions.myBaseIndexes) &&
           myFileBasedIndexVersions.equals(versions.myFileBasedIndexVersions) &&
           myStubIndexVersions.equals(versions.myStubIndexVersions) &&
           myStubFileElementTypeVersions.equals(versions.myStubFileElementTypeVersions) &&
           myCompositeBinaryStubFileBuilderVersions.equals(versions.myCompositeBinaryStubFileBuilderVersions) &&
           myCapabilities.equals(versions.myCapabilities) &&
           mySupportedOs.equals(versions.mySupportedOs);
  }

  @Override
  public int hashCode() {
    // Covers the same fields as equals, also leaving out hash providers, which keeps it consistent
    // with equals.
    return Objects.hash(
      myBaseIndexes, myFileBasedIndexVersions, myStubIndexVersions,
      myCapabilities, mySupportedOs, myStubFileElementTypeVersions,
      myCompositeBinaryStubFileBuilderVersions
    );
  }
}
