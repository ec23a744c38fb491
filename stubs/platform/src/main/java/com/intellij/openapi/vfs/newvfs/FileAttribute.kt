// Stand-in for the IDE platform's FileAttribute: a named, versioned piece of data stored per file.
package com.intellij.openapi.vfs.newvfs

class FileAttribute(val id: String, val version: Int, val isFixedSize: Boolean)
