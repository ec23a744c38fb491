package com.intellij.indexing.shared.download

import com.intellij.util.messages.Topic

/** Told when the project stays in smart mode for a while after indexing (see [ShadeIndexDumbModeTracker]). */
interface ShadeIndexDumbModeListener {
  fun onStableSmartModeDetected()
}

val shadeIndexDumbModeTrackerTopic: Topic<ShadeIndexDumbModeListener> = Topic(ShadeIndexDumbModeListener::class.java)
