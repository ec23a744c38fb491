/*
 * After a project opens, asks the bundled index resolver for chunk ids and returns early when
 * there are none. Otherwise it runs the attach action inside a blocking context; that action fills
 * the attached and skipped lists. Each non-empty list is then logged with its count and ids,
 * skipped ones as a warning.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

private class BundledSharedIndexPostStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val indexes = service<BundledSharedIndexesResolver>().listChunkIds()
    if (indexes.isEmpty()) return

    val attached = mutableListOf<String>()
    val skipped = mutableListOf<String>()

    blockingContext {
      attachPreBuiltIndexesAction(indexes, project, attached, skipped)
    }

    if (attached.isNotEmpty()) {
      LOG.info("Attached ${attached.size} pre-built shared indexes: ${attached.joinToString(", ")}")
    }
    if (skipped.isNotEmpty()) {
      LOG.warn("Skipped ${skipped.size} pre-built shared indexes: ${skipped.joinToString(", ")}")
    }
  }

  companion object {
    private val LOG = logger<BundledSharedIndexPostStartupActivity>()
  }
}
