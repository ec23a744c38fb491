@file:JvmName("IntelliJListItemKt")

package com.intellij.extras.downloader

/**
 * Parse product build string (eg. "231.8770.65") as score Long
 */
internal fun parseBuildToScore(item: IntelliJListItem) =
    item.build
        .split(".")
        .fold(0L) { acc, e -> acc * 20000 + (e.toLongOrNull() ?: 0L) }

/**
 * Search the given [forItem] in the [allItems] and find next version, if any
 */
internal fun findMinorUpdate(allItems: List<IntelliJListItem>, forItem: IntelliJListItem, allowEAP: Boolean): IntelliJListItem? {
    // Each build part weighs 20000 times the next, so "231.8770.65" scores
    // (231*20000+8770)*20000+65; a non-numeric part counts as zero.
    val expectedScore = parseBuildToScore(forItem)

    // Only a strictly higher score qualifies, so an equal build is never returned and an empty
    // match gives null.
    val update = allItems
        .asSequence()
        .filter {
            // EAP entries count only when allowEAP is set.
            it.platform == forItem.platform &&
                    it.productCode == forItem.productCode &&
                    it.majorVersion == forItem.majorVersion &&
                    (allowEAP || it.isRelease)
        }
        .map { it to parseBuildToScore(it) }
        .filter { (_, score) -> score > expectedScore }
        .maxByOrNull { (_, score) -> score }
        ?.first

    return if (update == forItem) null else update
}
