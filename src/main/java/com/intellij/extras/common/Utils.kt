package com.intellij.extras.common

import java.nio.file.Path
import java.time.Duration

// Appends x to the last name element, e.g. "dir/file" + ".bak" -> "dir/file.bak"
operator fun Path.plus(x: String) : Path = resolveSibling(fileName.toString() + x)

/**
 * Leading zero units are dropped but later ones are kept, so 3661 s gives "1h 1m 1s 0ms" and zero
 * gives "".
 */
fun Duration.toHumanFriendlyString() : String = sequence<String> {
  val h = toHours()
  if (h > 0) yield("${h}h")
  val m = toMinutes() % 60
  if (h > 0 || m > 0) yield("${m}m")
  val s = seconds % 60
  if (h > 0 || m > 0 || s > 0) yield("${s}s")
  val ms = toMillis() % 1000
  if (h > 0 || m > 0 || s > 0 || ms > 0) yield("${ms}ms")
}.joinToString(" ")
