/*
 * Defines one top-level logger, which Java callers reach through the IntelliJKt class.
 */
@file:JvmName("IntelliJKt")

package com.intellij.indexing.shared.builder

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Log output appears under the IntelliJ class's logger name.
 */
val log: Logger = LoggerFactory.getLogger(IntelliJ::class.java)
