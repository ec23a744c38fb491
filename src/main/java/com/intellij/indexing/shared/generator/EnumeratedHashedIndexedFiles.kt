package com.intellij.indexing.shared.generator

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.roots.IndexableFilesIterator

/**
 * The files of a chunk by the iterator that found them, each with its internal hash id (equal content,
 * equal id).
 */
class EnumeratedHashedIndexedFiles(val byIterator: Map<IndexableFilesIterator, Map<VirtualFile, Int>>)
