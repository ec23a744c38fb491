/*
 * Parses the command-line arguments for building a shared index from jar libraries, resolving each
 * "jar" path to a virtual file. The resulting jar list is used twice: its names go into the
 * metadata of the exporter request, and the starter adds the files as library roots.
 * toOpenProjectArgs supplies a throwaway project under the temp directory so that indexing has a
 * project to run in.
 */
package com.intellij.indexing.shared.ultimate.java.genericJar

import com.intellij.indexing.shared.generator.IndexChunk
import com.intellij.indexing.shared.generator.IndexesExporterRequest
import com.intellij.indexing.shared.generator.MainGenerateArgs
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.util.ArgsParser
import com.intellij.util.io.createDirectories
import com.intellij.warmup.util.OpenProjectArgs
import java.nio.file.Files
import java.nio.file.Path

class DumpJarArgs(parser: ArgsParser): MainGenerateArgs(parser) {
  val kind by parser.arg("kind", "Shared index kind").string()
  val chunkName by parser.arg("chunk-name", "Shared index chunk name").string()
  val jarFiles: List<VirtualFile> by parser.arg("jar", "Jar library to create a shared index")
    .strings()
    .andMap { paths -> paths.map { toVirtualFile(it) } }

  fun indexesExporterRequest(chunk: IndexChunk): IndexesExporterRequest {
    return runReadAction {
      // Only the jar file names are recorded, sorted, so the same set of jars gives the same
      // metadata whatever order they were passed in.
      val metadataInfo = SharedIndexMetadataInfo(genericJarNames = jarFiles.map { it.name }.toSortedSet())

      createIndexesExporterRequest(chunk, metadataInfo)
    }
  }

  fun toOpenProjectArgs(): OpenProjectArgs {
    return object : OpenProjectArgs {
      override val projectDir: Path
        get() = tempDir.resolve("dummy-project-dir").createDirectories()
      /**
       * Conversion and configuration are switched off because the project only has to exist as a
       * host for the module that receives the jars.
       */
      override val convertProject = false
      override val configureProject = false
      override val disabledConfigurators = emptySet<String>()
    }
  }

  private fun toVirtualFile(pathString: String): VirtualFile {
    val path = Path.of(pathString).toAbsolutePath()
    assert(Files.exists(path)) { "File $path doesn't exist!" }
    assert(Files.isRegularFile(path)) { "File $path isn't a regular file!" }

    val virtualFile = VirtualFileManager.getInstance().findFileByNioPath(path)

    assert(virtualFile != null) { "Can't find virtual file for $path" }
    return virtualFile!!
  }
}
