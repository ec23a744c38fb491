// Stand-in for the IDE platform's ContainerUtil.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap

object ContainerUtil {
  @JvmStatic
  fun <T> newConcurrentSet(): MutableSet<T> = ConcurrentHashMap.newKeySet()
}
