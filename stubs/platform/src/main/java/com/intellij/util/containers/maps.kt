// Stand-in for the IDE platform's Kotlin map helpers.
package com.intellij.util.containers

/** The map from values to keys; of keys sharing a value, the last one wins. */
fun <K, V> Map<K, V>.reverse(): Map<V, K> = entries.associate { (key, value) -> value to key }
