/*
 * Declares an empty marker interface that adds no members or behavior.
 */
package com.intellij.indexing.shared.download

interface MigratedToKotlinUiDsl2
