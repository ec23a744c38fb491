// Stand-in for the IDE platform's extension area: creates the extensions of an extension point on its
// first use: the host's own (hostExtensions) and then those of the plugin.xml elements. An extension
// whose class can't be loaded or created is logged and left out, so one missing class does not break
// the others.
package com.intellij.openapi.extensions.impl

import com.intellij.ide.plugins.ExtensionDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginAware
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.xmlb.annotations.Attribute
import java.util.concurrent.ConcurrentHashMap

object ExtensionsAreaImpl {
  private val LOG = Logger.getInstance(ExtensionsAreaImpl::class.java)
  private val cache = ConcurrentHashMap<String, List<Any>>()

  /** The host's own extensions by extension point: class names, created like plugin ones. */
  private val hostExtensions: Map<String, List<String>> = mapOf(
    "com.intellij.fileBasedIndex" to listOf("com.intellij.psi.search.FileTypeIndex", "com.intellij.find.ngrams.TrigramIndex"),
    "com.intellij.appStarter" to listOf("com.intellij.warmup.WarmupStarter"),
  )

  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun <T> getExtensions(name: String): List<T> = cache.getOrPut(name) { createExtensions(name) } as List<T>

  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun <T> getExtensionArray(name: String): Array<T> {
    val list = getExtensions<Any>(name)
    val ep = PluginManagerCore.getExtensionPoint(name)
    val type = (ep?.interfaceName ?: ep?.beanClassName)?.let { runCatching { loadClass(it) }.getOrNull() } ?: Any::class.java
    val array = java.lang.reflect.Array.newInstance(type, list.size) as Array<Any?>
    list.forEachIndexed { i, e -> array[i] = e }
    return array as Array<T>
  }

  private fun createExtensions(name: String): List<Any> {
    val host = hostExtensions[name].orEmpty().map { (ApplicationManager.getApplication() as ComponentManagerImpl).instantiateClass(loadClass(it)) }
    return host + createPluginExtensions(name)
  }

  private fun createPluginExtensions(name: String): List<Any> {
    val beanClass = PluginManagerCore.getExtensionPoint(name)?.beanClassName
    return PluginManagerCore.getExtensionDescriptors(name).mapNotNull { descriptor ->
      try {
        val extension = if (beanClass != null) createBean(loadClass(beanClass), descriptor) else createInstance(descriptor)
        (extension as? PluginAware)?.setPluginDescriptor(descriptor.plugin)
        extension
      }
      catch (t: Throwable) {
        if (t is VirtualMachineError) throw t
        LOG.warn("Cannot create extension ${descriptor.attributes} of $name: $t")
        null
      }
    }
  }

  private fun createInstance(descriptor: ExtensionDescriptor): Any {
    val className = descriptor.implementationClassName ?: throw IllegalArgumentException("no implementation class given")
    return (ApplicationManager.getApplication() as ComponentManagerImpl).instantiateClass(loadClass(className))
  }

  /** A bean extension: its fields are set from the element's attributes (by @Attribute name or field name). */
  private fun createBean(beanClass: Class<*>, descriptor: ExtensionDescriptor): Any {
    val bean = (ApplicationManager.getApplication() as ComponentManagerImpl).instantiateClass(beanClass)
    generateSequence(beanClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }.forEach { field ->
      val attributeName = field.getAnnotation(Attribute::class.java)?.value?.takeIf { it.isNotEmpty() } ?: field.name
      val value = descriptor.attributes[attributeName] ?: return@forEach
      field.isAccessible = true
      field.set(bean, when (field.type) {
        java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value.toBoolean()
        Integer.TYPE, Integer::class.java -> value.toInt()
        else -> value
      })
    }
    return bean
  }

  @JvmStatic
  fun loadClass(name: String): Class<*> = Class.forName(name, true, ExtensionsAreaImpl::class.java.classLoader)
}
