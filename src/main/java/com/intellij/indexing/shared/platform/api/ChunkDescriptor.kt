package com.intellij.indexing.shared.platform.api

import com.intellij.indexing.shared.platform.impl.ChunkStorageOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * A shared index chunk to install: its id, its kind, how it is stored and how its `.ijx` is had.
 */
interface ChunkDescriptor {
  val chunkUniqueId: String
  val kind: String
  val chunkStorageOption: ChunkStorageOption

  /** Puts the chunk's `.ijx` at [targetFile]; false when it could not be had. */
  fun downloadChunk(targetFile: Path, project: Project?, indicator: ProgressIndicator): Boolean
}
