package com.intellij.indexing.shared.cdn

/**
 * Stores configuration for the layout of CDN bucket.
 */
internal class CdnLayoutConfiguration(
 
)
