/*
 * Provides an extension that builds the map-backed predicate from any iterable of entries.
 */
@file:JvmName("CdnContentsPredicateKt")

package com.intellij.indexing.shared.cdn

fun Iterable<CdnEntry>.toContentsPredicate(): CdnContentsPredicate = CdnContentsPredicateImpl(this)
