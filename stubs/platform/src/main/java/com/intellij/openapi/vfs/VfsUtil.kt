// Stand-in for the IDE platform's VfsUtil.
package com.intellij.openapi.vfs

object VfsUtil {
  /** [file]'s path below [ancestor] ('/'-separated), "" for the ancestor itself; null when it is not below. */
  @JvmStatic
  fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? {
    val names = ArrayList<String>()
    var current: VirtualFile? = file
    while (current != null && current != ancestor) {
      names.add(current.name)
      current = current.parent
    }
    return if (current == null) null else names.asReversed().joinToString("/")
  }
}
