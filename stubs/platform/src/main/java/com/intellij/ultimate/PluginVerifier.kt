// Stand-in for the licensed product's PluginVerifier: the licence check of the plugin. The stand-in has
// no licence to check against, so it always refuses.
package com.intellij.ultimate

object PluginVerifier {
  @JvmStatic
  fun verifyUltimatePlugin() {
    throw IllegalStateException("The plugin is not licensed")
  }
}
