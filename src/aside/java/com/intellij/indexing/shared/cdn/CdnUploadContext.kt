package com.intellij.indexing.shared.cdn

interface CdnUploadContext {
  /**
   * Light compression is the default unless an implementation overrides it.
   */
  val xzCompressorSettings: SharedIndexesXZCompressorSettings get() = SharedIndexesXZCompressorSettings.useLightCompression()
  fun downloadUrl(entry: CdnEntry): String

  /**
   * Loads contents for multiple entries at once.
   * Returns list with returned by [processor] contents.
   */
  fun <E, R> loadContent(entries: Iterable<E>, entry: (E) -> CdnEntry, processor: (E, ByteArray) -> R): Collection<R>

  /**
   * Hook to modify on-the-fly ijx files contents; returns the input unchanged by default
   */
  fun processMetadata(ijx: CdnSharedIndexLocalInfo): CdnSharedIndexLocalInfo? = ijx

  /**
   * Hook to modify on-the-fly index.json item metadata; returns the input unchanged by default
   */
  fun processMetadata(ijx: CdnIndexJsonItemInfo): CdnIndexJsonItemInfo? = ijx
}
