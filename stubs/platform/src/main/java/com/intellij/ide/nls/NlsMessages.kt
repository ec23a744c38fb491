// Stand-in for the IDE platform's NlsMessages: durations for people to read.
package com.intellij.ide.nls

import java.time.Duration

object NlsMessages {
  /** The duration in its largest unit and the next one: "2 h 5 min", "3 min 20 s", "12 s", "250 ms". */
  @JvmStatic
  fun formatDurationApproximate(millis: Long): String {
    val duration = Duration.ofMillis(millis)
    return when {
      duration.toHours() > 0 -> "${duration.toHours()} h ${duration.toMinutesPart()} min"
      duration.toMinutes() > 0 -> "${duration.toMinutes()} min ${duration.toSecondsPart()} s"
      duration.seconds > 0 -> "${duration.seconds} s"
      else -> "$millis ms"
    }
  }
}
