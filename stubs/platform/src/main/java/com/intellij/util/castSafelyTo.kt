// Stand-in for the IDE platform's castSafelyTo.
package com.intellij.util

inline fun <reified T> Any?.castSafelyTo(): T? = this as? T
