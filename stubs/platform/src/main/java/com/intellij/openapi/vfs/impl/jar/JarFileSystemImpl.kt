// Stand-in for the IDE platform's jar file system: an archive's entries (read once with
// java.util.zip) as a tree of VirtualFiles, one instance per path; directories that the archive
// only implies are included.
package com.intellij.openapi.vfs.impl.jar

import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

object JarFileSystemImpl : JarFileSystem() {
  private val archives = ConcurrentHashMap<Path, Archive>()

  override fun getProtocol() = PROTOCOL

  /** [path] is "<archive path>!/<entry path>". */
  override fun findFileByPath(path: String): VirtualFile? {
    val local = LocalFileSystem.getInstance().findFileByPath(path.substringBefore(JAR_SEPARATOR)) ?: return null
    return archive(local)?.entries?.get(path.substringAfter(JAR_SEPARATOR, "").trim('/'))
  }

  override fun getJarRootForLocalFile(file: VirtualFile): VirtualFile? = archive(file)?.entries?.get("")

  override fun getRootByEntry(entry: VirtualFile): VirtualFile? = (entry as? EntryFile)?.archive?.entries?.get("")

  override fun getLocalByEntry(entry: VirtualFile): VirtualFile? =
    (entry as? EntryFile)?.archive?.let { LocalFileSystem.getInstance().findFileByNioFile(it.path) }

  override fun getTimeStamp(file: VirtualFile): Long = file.timeStamp

  override fun getArchiveCrcHashes(file: VirtualFile): Map<String, Long> {
    val archive = (file as? EntryFile)?.archive ?: archive(file) ?: return emptyMap()
    return archive.entries.values.mapNotNull { entry -> entry.zipEntry?.let { entry.entryPath to it.crc } }.toMap()
  }

  private fun archive(local: VirtualFile): Archive? {
    if (!local.isInLocalFileSystem || local.isDirectory) return null
    val path = local.toNioPath()
    // Each archive is read once and cached for the run, so later changes to it on disk are never
    // seen, unlike the platform's jar file system after a refresh.
    return archives[path] ?: runCatching { Archive(path) }.getOrNull()?.let { archives.putIfAbsent(path, it) ?: it }
  }

  private class Archive(val path: Path) {
    val entries = HashMap<String, EntryFile>()

    init {
      entries[""] = EntryFile(this, "", null)
      ZipFile(path.toFile()).use { zip ->
        for (zipEntry in zip.entries()) {
          val name = zipEntry.name.trim('/')
          if (name.isEmpty()) continue
          var parent = ""
          for (part in name.split('/').dropLast(1)) {
            parent = if (parent.isEmpty()) part else "$parent/$part"
            entries.getOrPut(parent) { EntryFile(this, parent, null) }
          }
          entries[name] = EntryFile(this, name, zipEntry.takeIf { !it.isDirectory })
        }
      }
    }
  }

  private class EntryFile(val archive: Archive, val entryPath: String, val zipEntry: ZipEntry?) : VirtualFile() {
    override fun getName(): String = if (entryPath.isEmpty()) archive.path.fileName.toString() else entryPath.substringAfterLast('/')

    override fun getPath(): String = archive.path.toString().replace('\\', '/') + JAR_SEPARATOR + entryPath

    override fun getFileSystem(): VirtualFileSystem = JarFileSystemImpl

    override fun isDirectory() = zipEntry == null

    /**
     * Always true, even once the archive is gone, unlike the platform's entries.
     */
    override fun isValid() = true

    override fun getParent(): VirtualFile? = if (entryPath.isEmpty()) null else archive.entries[entryPath.substringBeforeLast('/', "")]

    override fun getChildren(): Array<VirtualFile> =
      archive.entries.values.filter { it.entryPath.isNotEmpty() && it.parent === this }.sortedBy { it.entryPath }.toTypedArray()

    override fun getLength(): Long = zipEntry?.size ?: 0

    /**
     * Ignores ZipHandlerBase's CRC-as-timestamp property, which the platform honours; directories
     * and the root give 0.
     */
    override fun getTimeStamp(): Long = zipEntry?.time ?: 0

    override fun contentsToByteArray(): ByteArray = ZipFile(archive.path.toFile()).use { zip -> zip.getInputStream(zipEntry).readAllBytes() }

    override fun toNioPath(): Path = throw UnsupportedOperationException("$path is inside an archive")
  }
}
