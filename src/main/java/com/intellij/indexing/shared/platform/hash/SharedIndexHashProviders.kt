/*
 * Lists the registered hash providers and exporters from their extension points. Callers get the
 * providers ordered by rank, or their descriptors either in that order or without the default
 * hash.
 */
package com.intellij.indexing.shared.platform.hash

object SharedIndexHashProviders {
  @JvmStatic
  fun getSharedIndexHashingProvidersForMetadata(): List<SharedIndexContentHash> =
    getSortedSharedIndexHashingProviders().map { provider: SharedIndexContentHashProvider -> provider.info }

  @JvmStatic
  fun getNonDefaultSharedIndexHashingProviders(): List<SharedIndexContentHash> {
    // Sorting by providerId gives a stable order that does not depend on rank or registration
    // order.
    return getSharedIndexHashingProvidersForMetadata()
      .filter { it !is DefaultSharedIndexContentHash }
      .sortedBy { it.providerId }
  }

  /**
   * [SharedIndexContentHashProvider] implementations sorted by their performance rank.
   */
  @JvmStatic
  fun getSortedSharedIndexHashingProviders(): List<SharedIndexContentHashProvider> {
    // Providers are sorted in ascending order of performanceRank.
    return sharedIndexContentHashProviderEP
      .extensionList
      .sortedBy { it.info.performanceRank }
  }

  @JvmStatic
  fun getSharedIndexHashingGenerators(): List<SharedIndexContentHashExporter> {
    return sharedIndexContentHashExporterEP.extensionList
  }
}
