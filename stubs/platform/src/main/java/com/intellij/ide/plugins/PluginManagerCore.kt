// Stand-in for the IDE platform's plugin manager: the host knows the project's IDE-side classes only
// through the META-INF/plugin.xml files on its class path, read once on first use.
package com.intellij.ide.plugins

object PluginManagerCore {
  @JvmStatic
  val plugins: List<IdeaPluginDescriptorImpl> by lazy {
    PluginManagerCore::class.java.classLoader.getResources("META-INF/plugin.xml").toList().map { IdeaPluginDescriptorImpl(it) }
  }

  private val extensionsByPoint: Map<String, List<ExtensionDescriptor>> by lazy {
    plugins.flatMap { it.extensions }.groupBy { it.extensionPointName }
  }

  private val extensionPoints: Map<String, ExtensionPointDescriptor> by lazy {
    plugins.flatMap { it.extensionPoints }.associateBy { it.name }
  }

  /** Extension elements registered for the qualified extension point [name], in plugin.xml order. */
  @JvmStatic
  fun getExtensionDescriptors(name: String): List<ExtensionDescriptor> = extensionsByPoint[name].orEmpty()

  /** The `<extensionPoint>` declaration of [name]; null for the host's own extension points. */
  @JvmStatic
  fun getExtensionPoint(name: String): ExtensionPointDescriptor? = extensionPoints[name]
}
