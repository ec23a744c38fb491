/*
 * Runs the `project` sub-command: opens or imports the project the arguments name, exports the
 * shared index of its module content through IndexesExporter and prints the export statistics
 * under the chunk's name. The export request is built in a read action before the export runs. The
 * project is force-closed in all cases, whether the export finishes, fails or is cancelled.
 */
package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.generator.diagnostic.IndexExportStatisticsDumper
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.turbocharger.generator.TurbochargerDumpProjectArgs
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.util.ArgsParser
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexEx
import com.intellij.util.indexing.roots.IndexableFilesIterator
import com.intellij.util.indexing.roots.kind.ModuleContentOrigin
import com.intellij.warmup.util.importOrOpenProjectAsync

/**
 * `project --project-id=… --project-dir=… --output=… [--commit=…]`: exports the shared index of a
 * project's own files (kind "project").
 */
internal class DumpProjectSharedIndexCommand : DumpSharedIndexCommand<TurbochargerDumpProjectArgs> {
  override val commandName: String
    get() = "project"

  override val commandDescription: String
    get() = "Generates shared index for a project"

  override fun parseArgs(parser: ArgsParser) = TurbochargerDumpProjectArgs(parser)

  override suspend fun executeCommand(args: TurbochargerDumpProjectArgs, indicator: ProgressIndicator) {
    val project = importOrOpenProjectAsync(args)
    try {
      val chunk = ProjectIndexChunk(project, args.projectId)
      val request = readAction {
        // The metadata info carries the project id and the VCS commit id from the arguments, so
        // the written metadata tells which project and revision the index was built from.
        args.createIndexesExporterRequest(chunk, SharedIndexMetadataInfo(projectId = args.projectId, projectVcsCommitId = args.vcsCommitId))
      }
      val result = IndexesExporter.exportIndexesChunk(project, request, indicator)
      IndexExportStatisticsDumper.dumpStatistics(chunk.name, result.statistics)
    }
    finally {
      // In a finally block, so a failing or cancelled export still closes the project it opened.
      ProjectManagerEx.getInstanceEx().forceCloseProjectAsync(project)
    }
  }

  /** The project's content, without its libraries. */
  private class ProjectIndexChunk(private val project: Project, projectId: String) : IndexChunk {
    /**
     * The name shapes the output file names: with project id "abc" the chunk is "project-abc",
     * giving e.g. `project-abc.metadata.json` and `project-abc.sha256` unless a version hash is
     * added to the names.
     */
    override val name = "project-$projectId"
    override val kind = "project"

    /**
     * Only providers whose origin is module content are kept; providers of any other origin are
     * dropped from the chunk.
     */
    override fun getIndexableFilesIterators(): List<IndexableFilesIterator> =
      (FileBasedIndex.getInstance() as FileBasedIndexEx).getIndexableFilesProviders(project).filter { it.origin is ModuleContentOrigin }
  }
}
