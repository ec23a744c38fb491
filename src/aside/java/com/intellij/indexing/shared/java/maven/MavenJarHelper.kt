/*
 * Collects Maven package coordinates for jar files used as library class roots of a project. The
 * origin of each indexable files provider is examined, and only library origins contribute. Their
 * class roots are mapped to local jar files, and each jar path is passed to the registered
 * inference extensions. The first non-null result from an extension wins.
 */
package com.intellij.indexing.shared.java.maven

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexEx
import com.intellij.util.indexing.roots.IndexableFilesIterator
import com.intellij.util.indexing.roots.kind.IndexableSetOrigin
import com.intellij.util.indexing.roots.kind.LibraryOrigin

internal object MavenJarHelper {

  private val INFERENCE_EXT_EP = ExtensionPointName<MavenPackageCoordinatesInferenceExtension>(
    "com.intellij.indexing.shared.java.maven.mavenPackageCoordinatesInferenceExtension")

  private val LOG = thisLogger()

  fun listAllJarCoordinates(project: Project): Set<MavenPackageId> {
    // Coordinates from all providers are merged into one hash set, so duplicates collapse.
    return (FileBasedIndex.getInstance() as FileBasedIndexEx).getIndexableFilesProviders(project)
      .map(IndexableFilesIterator::getOrigin)
      .flatMap { listJarCoordinates(it) }
      .toHashSet()
  }

  fun listJarCoordinates(origin: IndexableSetOrigin): Set<MavenPackageId> {
    if (origin !is LibraryOrigin) {
      return emptySet()
    }
    // Roots that don't resolve to a local file, or that resolve to a directory or a non-.jar file,
    // are dropped. distinct() avoids running inference twice for a jar reached through several
    // roots.
    return origin.classRootUrls
      .asSequence()
      .mapNotNull { url -> url.file?.let { JarFileSystem.getInstance().getLocalByEntry(it) } }
      .filter { it.isDirectory.not() && it.name.endsWith(".jar") }
      .distinct()
      .mapNotNull { inferPackageCoordinates(it.path) }
      .toHashSet()
  }

  fun inferPackageCoordinates(path: String): MavenPackageId? {
    val reverseElements: List<String> = path.split("/").reversed()
    // For example, "/a/b/c/d.jar" splits into five elements (a leading empty one included) and
    // yields null.
    if (reverseElements.size <= 5) return null
    // Extensions receive the path and its reversed segments, file name first. One that throws is
    // logged and skipped. The sequence is lazy, so extensions after the first match are not
    // called.
    return INFERENCE_EXT_EP.getExtensionList()
      .asSequence()
      .mapNotNull { ext -> runCatching { ext.infer(path, reverseElements) }.onFailure(LOG::error).getOrNull() }
      .firstOrNull()
  }
}
