/*
 * Implements the "jars" shared-index command. It opens an empty project, attaches the given jars
 * to the project's first module, and exports the indexes of a chunk built over them. The order
 * matters: the jars must be roots of the module before the chunk is created and exported.
 */
package com.intellij.indexing.shared.ultimate.java.genericJar

import com.intellij.codeInsight.daemon.impl.quickfix.OrderEntryFix
import com.intellij.indexing.shared.generator.DumpSharedIndexCommand
import com.intellij.indexing.shared.generator.IndexesExporter
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.platform.util.ArgsParser
import com.intellij.warmup.util.ConsoleLog
import com.intellij.warmup.util.importOrOpenProjectAsync

class DumpJarLibraryIndexesStarter : DumpSharedIndexCommand<DumpJarArgs> {
  override val commandName = "jars"
  override val commandDescription = "Generates shared index for jar libraries"

  override fun parseArgs(parser: ArgsParser) = DumpJarArgs(parser)

  override suspend fun executeCommand(args: DumpJarArgs, indicator: ProgressIndicator) {
    val project = importOrOpenProjectAsync(
      args = args.toOpenProjectArgs(),
      indicator = indicator
    )

    // The jars are added to the first module of the project.
    val module = ModuleManager.getInstance(project).modules[0]

    val files = args.jarFiles
    assert(files.isNotEmpty()) { "Jar list should not be empty" }

    // The chunk name is used both as the library name here and as the chunk's name on the next
    // line.
    OrderEntryFix.addJarsToRoots(files.map { it.path }, args.chunkName, module, null)

    val chunk = JarLibrariesChunk(args.chunkName, args.kind, project)
    ConsoleLog.info("Indexing $chunk roots...")
    IndexesExporter.exportIndexesChunk(project, args.indexesExporterRequest(chunk), indicator)
  }
}
