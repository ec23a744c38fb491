package com.intellij.indexing.shared.platform.api

/**
 * Optional features of an index infrastructure, keys of [SharedIndexInfrastructureVersion.getCapabilities].
 */
enum class IndexInfrastructureCapability
