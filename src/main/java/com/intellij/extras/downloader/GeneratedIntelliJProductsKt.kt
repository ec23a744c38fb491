/*
 * Classifies a list item by product: each extension property compares the item's productCode with
 * one IntelliJBasedProduct constant's code. All the constants' codes are distinct, so any item
 * matches at most one property, and an item whose code is in no constant matches none.
 */
@file:JvmName("GeneratedIntelliJProductsKt")

package com.intellij.extras.downloader

import com.intellij.extras.downloader.IntelliJBasedProduct.*

public val IntelliJListItem.isAqua: Boolean get() = productCode == Aqua.productCode

public val IntelliJListItem.isCLion: Boolean get() = productCode == CLion.productCode

public val IntelliJListItem.isDataGrip: Boolean get() = productCode == DataGrip.productCode

public val IntelliJListItem.isDataSpell: Boolean get() = productCode == DataSpell.productCode

public val IntelliJListItem.isGoLand: Boolean get() = productCode == GoLand.productCode

/**
 * IC and IU differ, so the Community and Ultimate checks are never both true for the same item.
 */
public val IntelliJListItem.isIDEACommunity: Boolean get() = productCode == IDEACommunity.productCode

public val IntelliJListItem.isIDEAUltimate: Boolean get() = productCode == IDEAUltimate.productCode

public val IntelliJListItem.isPhpStorm: Boolean get() = productCode == PhpStorm.productCode

/**
 * PC marks Community and PY marks Professional; the check is an exact, case-sensitive string
 * comparison.
 */
public val IntelliJListItem.isPyCharmCommunity: Boolean get() = productCode == PyCharmCommunity.productCode

public val IntelliJListItem.isPyCharmPro: Boolean get() = productCode == PyCharmPro.productCode

public val IntelliJListItem.isRubyMine: Boolean get() = productCode == RubyMine.productCode

public val IntelliJListItem.isWebStorm: Boolean get() = productCode == WebStorm.productCode

public val IntelliJListItem.isWriterSide: Boolean get() = productCode == WriterSide.productCode

public val IntelliJListItem.isRustRover: Boolean get() = productCode == RustRover.productCode

public val IntelliJListItem.isMPS: Boolean get() = productCode == MPS.productCode
