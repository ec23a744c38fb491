// Stand-in for the IDE platform's statistics event fields: typed values of an event, logged by VarargEventId.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.FeatureUsageData
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * customRule is ignored in this stub, unlike the platform, which validates the list's values with
 * that rule class.
 */
abstract class EventField<T> {
  abstract val name: String

  abstract fun addData(fuData: FeatureUsageData, value: T)

  fun with(data: T): EventPair<T> = EventPair(this, data)
}

abstract class PrimitiveEventField<T> : EventField<T>() {
  abstract val validationRule: List<String>

  override fun addData(fuData: FeatureUsageData, value: T) {
    fuData.addData(name, value)
  }
}

class EventPair<T>(private val field: EventField<T>, private val data: T) {
  fun addData(fuData: FeatureUsageData) = field.addData(fuData, data)
}

class EnumEventField<T : Enum<*>>(override val name: String, private val enumClass: Class<T>, private val transform: (T) -> String) : PrimitiveEventField<T>() {
  override val validationRule: List<String>
    get() = enumClass.enumConstants.map(transform)

  override fun addData(fuData: FeatureUsageData, value: T) {
    fuData.addData(name, transform(value))
  }
}

object EventFields {
  @JvmStatic
  fun Long(name: String): EventField<Long> = SimpleField(name)

  @JvmStatic
  fun Int(name: String): EventField<Int> = SimpleField(name)

  @JvmStatic
  fun StringListValidatedByCustomRule(name: String, customRule: Class<*>): EventField<List<String>> = SimpleField(name)

  private class SimpleField<T>(override val name: String) : PrimitiveEventField<T>() {
    override val validationRule: List<String>
      get() = emptyList()
  }
}

class VarargEventId(private val group: EventLogGroup, private val eventId: String) {
  /**
   * In this stub an event becomes only an INFO line in idea.log, not an entry in the platform's
   * statistics event log.
   */
  fun log(project: Project?, vararg pairs: EventPair<*>) {
    val data = FeatureUsageData()
    pairs.forEach { it.addData(data) }
    LOG.info("${group.id}/$eventId ${data.data}${project?.let { " (${it.name})" } ?: ""}")
  }

  companion object {
    private val LOG = Logger.getInstance("#com.intellij.internal.statistic")
  }
}
