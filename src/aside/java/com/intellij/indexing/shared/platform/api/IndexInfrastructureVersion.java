/*
 * Holds an immutable snapshot of index version data: base indexes, file-based index versions, stub
 * index and stub element type versions, composite stub builder versions, capabilities, supported
 * OS values and hash provider versions. The constructor copies each input into a sorted immutable
 * collection, so every later read, printout, comparison and hash sees keys in natural order. Short
 * SHA-256 fingerprints are computed over a subset of these maps. Equality and hashing cover most
 * fields but leave out hash provider versions.
 */
package com.intellij.indexing.shared.platform.api;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.intellij.openapi.util.text.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;

public final class IndexInfrastructureVersion {
  public static final String SHARED_INDEXES_VERSIONS_FORMAT_VERSION = String.valueOf(6);
  private final SortedMap<String, String> myBaseIndexes;
  private final SortedMap<String, FileBasedIndexVersionInfo> myFileBasedIndexVersions;
  private final SortedMap<String, String> myStubIndexVersions;
  private final SortedMap<String, String> myStubFileElementTypeVersions;
  private final SortedMap<String, String> myCompositeBinaryStubFileBuilderVersions;
  /**
   * Both the outer map and each inner map are sorted immutable copies built in the constructor.
   */
  private final SortedMap<IndexInfrastructureCapability, Map<String, String>> myCapabilities;
  private final SortedSet<IndexInfrastructureOs> mySupportedOs;
  private final SortedMap<String, String> myHashProviderVersions;

  public IndexInfrastructureVersion(@NotNull Map<IndexInfrastructureCapability, Map<String, String>> capabilities,
                                    @NotNull Set<IndexInfrastructureOs> supportedOs,
                                    @NotNull Map<String, String> baseIndexes,
                                    @NotNull Map<String, FileBasedIndexVersionInfo> fileBasedIndexVersions,
                                    @NotNull Map<String, String> stubIndexVersions,
                                    @NotNull Map<String, String> stubFileElementTypeVersions,
                                    @NotNull Map<String, String> compositeBinaryStubFileBuilderVersions,
                                    @NotNull Map<String, String> hashProviderVersions) {
    // ImmutableSortedMap.copyOf throws NullPointerException for a null key or value, so no input
    // map may contain nulls.
    myBaseIndexes = ImmutableSortedMap.copyOf(baseIndexes);
    myFileBasedIndexVersions = ImmutableSortedMap.copyOf(fileBasedIndexVersions);
    myStubIndexVersions = ImmutableSortedMap.copyOf(stubIndexVersions);
    myStubFileElementTypeVersions = ImmutableSortedMap.copyOf(stubFileElementTypeVersions);
    myCompositeBinaryStubFileBuilderVersions = ImmutableSortedMap.copyOf(compositeBinaryStubFileBuilderVersions);
    mySupportedOs = ImmutableSortedSet.copyOf(supportedOs);
    myHashProviderVersions = ImmutableSortedMap.copyOf(hashProviderVersions);

    // Copying each inner map into sorted form makes equals, hashCode and toString on capabilities
    // independent of the caller's map types and insertion order.
    ImmutableSortedMap.Builder<IndexInfrastructureCapability, Map<String, String>> capabilityBuilder = ImmutableSortedMap.naturalOrder();
    for (Map.Entry<IndexInfrastructureCapability, Map<String, String>> e : capabilities.entrySet()) {
      capabilityBuilder.put(e.getKey(), ImmutableSortedMap.copyOf(e.getValue()));
    }

    myCapabilities = capabilityBuilder.build();
  }

  @Override
  public String toString() {
    // Hash provider versions are not printed.
    return "IndexInfrastructureVersion{base=" + myBaseIndexes + ", capabilities=" + myCapabilities +
           ", fileIndex=" + myFileBasedIndexVersions + ", stubIndex=" + myStubIndexVersions +
           ", stubFilesElementTypeVersions=" + myStubFileElementTypeVersions +
           ", compositeBinaryStubFileBuilderVersions=" + myCompositeBinaryStubFileBuilderVersions +
           ", supportedOs=" + mySupportedOs + '}';
  }

  /**
   * Capabilities, supported OS values, hash provider versions and forward-index flags are not part
   * of this hash, so changing only those leaves it unchanged. File-based indexes contribute just
   * their version strings.
   */
  public @NotNull String getWeakVersionHash() {
    return computeWeakHash(Arrays.asList(
      getBaseIndexes(),
      getFileBasedIndexVersions(),
      getStubIndexVersions(),
      getStubFileElementTypeVersions(),
      getCompositeBinaryStubFileBuilderVersions()));
  }

  /**
   * Depends only on base indexes, so two instances that differ elsewhere can share this value.
   */
  public @NotNull String getWeakBaseVersionHash() {
    return computeWeakHash(Collections.singletonList(myBaseIndexes));
  }

  /**
   * Feeds each key and then its value, map after map, into one SHA-256 hasher. ImmutableMap.copyOf
   * keeps the source iteration order, and every caller passes sorted maps, so the digest is stable
   * for equal content.
   */
  private static @NotNull String computeWeakHash(@NotNull List<Map<String, String>> maps) {
    Hasher h = Hashing.sha256().newHasher();
    for (Map<String, String> m : maps) {
      for (Map.Entry<String, String> e : ImmutableMap.copyOf(m).entrySet()) {
        h.putString(e.getKey(), StandardCharsets.UTF_8);
        h.putString(e.getValue(), StandardCharsets.UTF_8);
      }
    }
    // The hash prints as 64 lowercase hex characters. Only the first 12 are kept, with no ellipsis
    // added. An empty list still yields 12 characters, taken from the digest of empty input.
    return StringUtil.first(h.hash().toString(), 12, false);
  }

  public @NotNull Map<String, String> getBaseIndexes() {
    return myBaseIndexes;
  }

  /**
   * Builds a new sorted map on each call, keeping only the version string from each info entry.
   * For example, {"a" → info with version "3"} becomes {"a" → "3"}.
   */
  public @NotNull Map<String, String> getFileBasedIndexVersions() {
    ImmutableSortedMap.Builder<String, String> builder = ImmutableSortedMap.naturalOrder();

    for (var e : myFileBasedIndexVersions.entrySet()) {
      builder.put(e.getKey(), e.getValue().getVersion());
    }

    return builder.build();
  }

  /**
   * Builds a new sorted map of the same keys, holding each info's forward-index flag instead of
   * its version.
   */
  public @NotNull Map<String, Boolean> getFileBasedIndexThatNeedsForwardIndex() {
    ImmutableSortedMap.Builder<String, Boolean> builder = ImmutableSortedMap.naturalOrder();

    for (var e : myFileBasedIndexVersions.entrySet()) {
      builder.put(e.getKey(), e.getValue().getNeedsForwardIndex());
    }

    return builder.build();
  }

  public @NotNull Map<String, FileBasedIndexVersionInfo> getFileBasedIndexVersionInfos() {
    return myFileBasedIndexVersions;
  }

  public @NotNull Map<String, String> getStubIndexVersions() {
    return myStubIndexVersions;
  }

  public @NotNull Map<String, String> getStubFileElementTypeVersions() {
    return myStubFileElementTypeVersions;
  }

  public @NotNull SortedMap<String, String> getCompositeBinaryStubFileBuilderVersions() {
    return myCompositeBinaryStubFileBuilderVersions;
  }

  public @NotNull Map<IndexInfrastructureCapability, Map<String, String>> getCapabilities() {
    return myCapabilities;
  }

  public @NotNull Set<IndexInfrastructureOs> getSupportedOs() {
    return mySupportedOs;
  }

  public @NotNull Map<String, String> getHashProviderVersions() {
    return myHashProviderVersions;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    IndexInfrastructureVersion that = (IndexInfrastructureVersion)o;
    // Hash provider versions are not compared, so instances that differ only there are equal.
    return myBaseIndexes.equals(that.myBaseIndexes) && myFileBasedIndexVersions.equals(that.myFileBasedIndexVersions) &&
           myStubIndexVersions.equals(that.myStubIndexVersions) &&
           myStubFileElementTypeVersions.equals(that.myStubFileElementTypeVersions) &&
           myCompositeBinaryStubFileBuilderVersions.equals(that.myCompositeBinaryStubFileBuilderVersions) &&
           myCapabilities.equals(that.myCapabilities) && mySupportedOs.equals(that.mySupportedOs);
  }

  @Override
  public int hashCode() {
    // Uses the same seven fields as equals. Their order here differs from equals, but that does
    // not matter because hashCode only has to agree with equals.
    return Objects.hash(myBaseIndexes, myFileBasedIndexVersions, myStubIndexVersions, myCapabilities, mySupportedOs,
                        myStubFileElementTypeVersions, myCompositeBinaryStubFileBuilderVersions);
  }
}
