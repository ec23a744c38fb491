package com.intellij.indexing.shared.download

interface SharedIndexLookupRequest {
  val kind: String
  fun baseUrl(): String
  fun indexUrls(): List<String>
  val presentableChunkName: String
  val authId: SharedIndexAuthParams?

  override fun hashCode(): Int
  /**
   * Equality matters because requests are passed to the lookup cache, which keys results by them.
   */
  override fun equals(other: Any?): Boolean

  /**
   * Defines whether `list.json` of actual sumo indexes should be consulted in order to avoid needless queries to entries of baseUrl,
   * for which we know in advance that the sumo indexes for them don't exist.
   */
  val useListJsonIndexToSkipUrls: Boolean
    get() = false

  /**
   * Adjusts the request for the given bases of indexed data.
   * By default no requests are returned.
   *
   * @see SharedIndexBaseId
   */
  fun resolveBasesRequests(bases: List<SharedIndexBaseId>): List<SharedIndexLookupRequest> = emptyList()
}
