// Stand-in for the IDE platform's plugin descriptor: one META-INF/plugin.xml read in its plain form
// (id, name, extensionPoints, extensions, application/project listeners, actions).
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId
import org.w3c.dom.Element
import java.net.URL
import java.nio.file.Path
import java.nio.file.Paths
import javax.xml.parsers.DocumentBuilderFactory

/** `<extensionPoint>`: [name] is qualified; one of [interfaceName] and [beanClassName] is set. */
class ExtensionPointDescriptor(val name: String, val interfaceName: String?, val beanClassName: String?)

/** One extension element: its tag's attributes. */
class ExtensionDescriptor(val extensionPointName: String, val attributes: Map<String, String>, val plugin: IdeaPluginDescriptorImpl) {
  /** The class an extension names in the attribute its extension point reads. */
  val implementationClassName: String?
    get() = sequenceOf("implementation", "implementationClass", "instance", "serviceImplementation", "class").firstNotNullOfOrNull { attributes[it] }
}

/** `<listener class=… topic=…/>` of `<applicationListeners>` or `<projectListeners>`. */
class ListenerDescriptor(val className: String, val topicClassName: String)

class IdeaPluginDescriptorImpl(private val url: URL) : PluginDescriptor {
  private val root: Element = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }

  private val id: String = childText(root, "id") ?: childText(root, "name") ?: url.toString()

  val extensionPoints: List<ExtensionPointDescriptor> = children(root, "extensionPoints").flatMap { children(it, "extensionPoint") }.map {
    ExtensionPointDescriptor(it.attr("qualifiedName") ?: "$id.${it.attr("name")}", it.attr("interface"), it.attr("beanClass"))
  }

  val extensions: List<ExtensionDescriptor> = children(root, "extensions").flatMap { extensions ->
    val ns = extensions.attr("defaultExtensionNs") ?: extensions.attr("xmlns") ?: "com.intellij"
    children(extensions, null).map { e ->
      val attributes = (0 until e.attributes.length).associate { e.attributes.item(it).nodeName to e.attributes.item(it).nodeValue }
      ExtensionDescriptor("$ns.${e.tagName}", attributes, this)
    }
  }

  val applicationListeners: List<ListenerDescriptor> = listeners("applicationListeners")

  val projectListeners: List<ListenerDescriptor> = listeners("projectListeners")

  /** The elements inside `<actions>` (`<action>`, `<group>`), for the action manager. */
  val actionElements: List<Element> = children(root, "actions").flatMap { children(it, null) }

  private fun listeners(tag: String) = children(root, tag).flatMap { children(it, "listener") }.map {
    ListenerDescriptor(it.attr("class")!!, it.attr("topic")!!)
  }

  override fun getPluginId(): PluginId = PluginId.getId(id)

  override fun getPluginPath(): Path = when (url.protocol) {
    "jar" -> Paths.get(URL(url.path.substringBefore("!/")).toURI())
    else -> Paths.get(url.toURI()).parent.parent
  }

  override fun toString() = "PluginDescriptor(id=$id, path=$pluginPath)"

  private companion object {
    fun Element.attr(name: String): String? = getAttribute(name).takeIf { it.isNotEmpty() }

    fun children(parent: Element, tag: String?): List<Element> {
      val nodes = parent.childNodes
      return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
    }

    fun childText(parent: Element, tag: String): String? = children(parent, tag).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }
  }
}
