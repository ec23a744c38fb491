// Stand-in for the IDE platform's statistics event log: a group of events ([id], [version]); the stand-in host
// writes each logged event with its data to idea.log.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId

class EventLogGroup(val id: String, val version: Int) {
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>): VarargEventId = VarargEventId(this, eventId)
}

/** The data of one event. */
class FeatureUsageData {
  val data: MutableMap<String, Any?> = LinkedHashMap()

  fun addData(key: String, value: Any?): FeatureUsageData = apply { data[key] = value }

  /** Adds a hash of [value] instead of the value. */
  fun addAnonymizedValue(key: String, value: String): FeatureUsageData = apply {
    data[key] = java.security.MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
  }
}
