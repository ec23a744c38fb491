// Stand-in for the IDE platform's BaseState: a settings bean whose properties are declared with the
// delegates string(), property(default), list() and map(); setting a property counts as a modification.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  @Volatile
  private var modifications = 0L

  val modificationCount: Long
    get() = modifications

  @Synchronized
  fun intIncrementModificationCount() {
    modifications++
  }

  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = StateProperty(defaultValue)

  protected fun <T> property(defaultValue: T): ReadWriteProperty<BaseState, T> = StateProperty(defaultValue)

  protected fun <E> list(): ReadWriteProperty<BaseState, MutableList<E>> = StateProperty(mutableListOf())

  protected fun <K, V> map(): ReadWriteProperty<BaseState, MutableMap<K, V>> = StateProperty(mutableMapOf())

  private class StateProperty<T>(private var value: T) : ReadWriteProperty<BaseState, T> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      this.value = value
      thisRef.intIncrementModificationCount()
    }
  }
}
