// Stand-in for the IDE platform's Registry: a key's value is the system property of that name, else
// the `defaultValue` of its `<registryKey key=…>` in plugin.xml, else false / "".
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginManagerCore

class RegistryValue(private val key: String) {
  fun asString(): String =
    System.getProperty(key)
    ?: PluginManagerCore.getExtensionDescriptors("com.intellij.registryKey").firstOrNull { it.attributes["key"] == key }?.attributes?.get("defaultValue")
    ?: ""

  fun asBoolean(): Boolean = asString().toBoolean()

  override fun toString() = "$key=${asString()}"
}

object Registry {
  @JvmStatic
  fun get(key: String): RegistryValue = RegistryValue(key)

  @JvmStatic
  fun `is`(key: String): Boolean = get(key).asBoolean()

  @JvmStatic
  fun stringValue(key: String): String = get(key).asString()
}
