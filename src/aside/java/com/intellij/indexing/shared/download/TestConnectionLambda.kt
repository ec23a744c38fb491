/*
 * Adapts a fixed URL, header map and progress indicator into a function of a cache scope that runs
 * SharedIndexDownloadJson.testConnection and wraps its result in a TestConnectionResult.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.progress.ProgressIndicator

internal class TestConnectionLambda(private val url: String, private val headers: Map<String, String>, private val indicator: ProgressIndicator) : (SharedIndexNetworkCacheScope) -> TestConnectionResult? {
  override fun invoke(scope: SharedIndexNetworkCacheScope): TestConnectionResult? {
    return TestConnectionResult(SharedIndexDownloadJson.testConnection(url, headers, indicator))
  }
}
