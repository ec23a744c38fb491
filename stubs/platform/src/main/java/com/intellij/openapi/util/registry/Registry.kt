// Stand-in for the IDE platform's Registry: a key's value is the system property of that name, else
// the `defaultValue` of its `<registryKey key=…>` in plugin.xml, else false / 0 / "".
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginManagerCore

class RegistryValue(val key: String) {
  fun asString(): String =
    System.getProperty(key)
    ?: PluginManagerCore.getExtensionDescriptors("com.intellij.registryKey").firstOrNull { it.attributes["key"] == key }?.attributes?.get("defaultValue")
    ?: ""

  fun asBoolean(): Boolean = asString().toBoolean()

  fun asInteger(): Int = asString().toIntOrNull() ?: 0

  fun setValue(value: String) {
    System.setProperty(key, value)
  }

  fun setValue(value: Boolean) = setValue(value.toString())

  override fun toString() = "$key=${asString()}"
}

object Registry {
  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)

  @JvmStatic
  fun `is`(key: String): Boolean = get(key).asBoolean()

  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = get(key).asString().takeIf { it.isNotEmpty() }?.toBoolean() ?: defaultValue

  @JvmStatic
  fun intValue(key: String): Int = get(key).asInteger()

  @JvmStatic
  fun intValue(key: String, defaultValue: Int): Int = get(key).asString().toIntOrNull() ?: defaultValue

  @JvmStatic
  fun stringValue(key: String): String = get(key).asString()
}
