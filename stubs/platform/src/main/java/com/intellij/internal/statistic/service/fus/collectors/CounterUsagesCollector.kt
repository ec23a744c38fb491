// Stand-in for the IDE platform's CounterUsagesCollector: the events of one group, logged as they happen.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.eventLog.EventLogGroup

abstract class CounterUsagesCollector {
  open fun getGroup(): EventLogGroup? = null
}
