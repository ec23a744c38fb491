/*
 * Infers Maven package coordinates for the project's library jars. Compiled library roots from the
 * workspace model are mapped to their local jar files and deduplicated. Each path is then passed
 * to the registered inference extensions, and the first non-null answer wins.
 */
package com.intellij.indexing.shared.java.maven

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId

internal object MavenJarHelper {
  private val INFERENCE_EXT_EP = ExtensionPointName<MavenPackageCoordinatesInferenceExtension>("com.intellij.indexing.shared.java.maven.mavenPackageCoordinatesInferenceExtension")

  fun listAllJarCoordinates(project: Project): Set<MavenPackageId> {
    val model = WorkspaceModel.getInstance(project)
    return model.currentSnapshot.entities(LibraryEntity::class.java)
      .flatMap { it.roots }
      .filter { it.type == LibraryRootTypeId.COMPILED }
      .mapNotNull { it.url.virtualFile }
      .mapNotNull { file -> JarFileSystem.getInstance().getLocalByEntry(file) }
      .filter { !it.isDirectory && it.name.endsWith(".jar") }
      .distinct()
      .mapNotNull { inferPackageCoordinates(it.path) }
      .toHashSet()
  }

  fun inferPackageCoordinates(path: String): MavenPackageId? {
    val parts = path.split("/").reversed()
    // After reversing, parts[0] is the file name. Paths of five segments or fewer, such as
    // /a/b/c/d.jar, are rejected before any extension runs.
    if (parts.size <= 5) return null
    return INFERENCE_EXT_EP.extensionList.asSequence()
      .mapNotNull {
        // An extension that throws is logged and counted as no answer, so later extensions still
        // get a try.
        try { it.infer(path, parts) } catch (t: Throwable) {
          LOG.error(t)
          null
        }
      }
      .firstOrNull()
  }

  private val LOG = thisLogger()
}
