package com.intellij.indexing.shared.platform.impl

/** How a downloaded chunk is stored. */
enum class ChunkStorageOption {
  /** Added to the main storage beside the chunks it holds. */
  APPENDABLE
}

/** What installing a chunk came to. */
enum class DownloadIndexResult {
  /** Downloaded, stored and attached now. */
  JUST_DOWNLOADED,

  /** Already stored: attached without a download. */
  ALREADY_DOWNLOADED,

  /** Not downloaded, not stored or not attached. */
  FAILED
}
