package com.intellij.indexing.shared.generator

import com.intellij.util.indexing.roots.IndexableFilesIterator

/**
 * The files one shared index chunk is exported from.
 */
interface IndexChunk {
  /** Names the chunk and its output files. */
  val name: String

  /** The `sources.kind` of the chunk's metadata, e.g. "project". */
  val kind: String

  /** The sets of files of the chunk (called in a read action). */
  fun getIndexableFilesIterators(): List<IndexableFilesIterator>
}

/** The chunk a turbocharged export describes (the same thing as [IndexChunk]). */
typealias IndexChunkInfo = IndexChunk
