/*
 * Gathers shared index suggestions for one project from every suggester extension, asking each
 * once for the project itself and once per indexable files provider origin, then keeps one
 * suggestion per sharedIndexId. While the service lives, it watches the suggester extension point:
 * an added suggester triggers a rescan of the project if the download service already exists, and
 * a removed one invalidates the lookup caches if that service already exists.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexEx

class SharedIndexSuggestionService(val project: Project) : Disposable {
  override fun dispose(): Unit = Unit

  fun resolveSuggestions(): List<SharedIndexSuggestion> {
    val suggestions = mutableListOf<SharedIndexSuggestion>()
    suggestions.addAll(sharedIndexSuggesterEP.extensions.flatMap { it.suggestRequests(project) })

    val providers = (FileBasedIndex.getInstance() as FileBasedIndexEx).getIndexableFilesProviders(project)
    for (provider in providers) {
      val suggestionFromExtension = sharedIndexSuggesterEP.extensions.flatMap { it.suggestRequests(provider.origin) }
      suggestions.addAll(suggestionFromExtension)
    }

    // when several suggestions share an id, the last one wins
    return suggestions.groupBy { it.sharedIndexId }
      .values
      .map {
        if (it.size > 1) {
          downloadLogger.debug("Several extensions reported the same kind/id for shared index. Only one will be used from: $it")
        }
        // groupBy keeps encounter order within each group, so project-level suggestions come
        // before provider-level ones; for example, if both the project query and a provider origin
        // yield the same id, the provider's suggestion is kept.
        it.last()
      }
  }

  init {
    sharedIndexSuggesterEP.addExtensionPointListener(object : ExtensionPointListener<SharedIndexSuggester> {
      override fun extensionAdded(extension: SharedIndexSuggester, pluginDescriptor: PluginDescriptor) {
        ApplicationManager.getApplication().getServiceIfCreated(SharedIndexDownloadService::class.java)?.rescanNow(project)
      }

      override fun extensionRemoved(extension: SharedIndexSuggester, pluginDescriptor: PluginDescriptor) {
        ApplicationManager.getApplication().getServiceIfCreated(SharedIndexLookup::class.java)?.invalidateCaches()
      }
    }, this)
  }
}
