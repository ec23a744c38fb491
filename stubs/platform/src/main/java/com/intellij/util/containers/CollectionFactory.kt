// Stand-in for the IDE platform's CollectionFactory.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object CollectionFactory {
  /** A concurrent map; the stand-in keeps its values strongly. */
  @JvmStatic
  fun <K, V> createConcurrentSoftValueMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
}
