package com.intellij.indexing.shared.download

interface SharedIndexLookupRequest {
  val kind: String
  fun indexUrls(): List<String>
  val presentableChunkName: String

  val authId: SharedIndexAuthParams?

  override fun hashCode(): Int
  /**
   * equals and hashCode are part of the contract, so requests can be compared by value.
   */
  override fun equals(other: Any?): Boolean

  /**
   * Off unless an implementation opts in.
   */
  @JvmDefault
  val useListJsonIndexToSkipUrls: Boolean
    get() = false

  /**
   * Adjusts the request for the given bases of indexed data.
   * By default no requests are returned.
   *
   * @see SharedIndexBaseId
   */
  @JvmDefault
  fun resolveBasesRequests(bases: List<SharedIndexBaseId>): List<SharedIndexLookupRequest> = emptyList()
}
