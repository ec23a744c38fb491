/*
 * Provides one boolean extension on IntelliJListItem per IntelliJBasedProduct entry. Each compares
 * the item's productCode with that entry's productCode using ==, so callers can classify a list
 * item without touching the enum directly.
 */
package com.intellij.extras.downloader

/**
 * Matching is plain equality on the code, so the result depends only on productCode and never on
 * the item's name or other fields.
 */
public fun IntelliJListItem.isAppCode(): Boolean = productCode == IntelliJBasedProduct.AppCode.productCode


public fun IntelliJListItem.isAqua(): Boolean = productCode == IntelliJBasedProduct.Aqua.productCode


public fun IntelliJListItem.isCLion(): Boolean = productCode == IntelliJBasedProduct.CLion.productCode


public fun IntelliJListItem.isDataGrip(): Boolean = productCode == IntelliJBasedProduct.DataGrip.productCode


public fun IntelliJListItem.isDataSpell(): Boolean = productCode == IntelliJBasedProduct.DataSpell.productCode


public fun IntelliJListItem.isGoLand(): Boolean = productCode == IntelliJBasedProduct.GoLand.productCode


/**
 * The two IDEA editions carry different codes, IC and IU, so an item passes at most one of these
 * two checks.
 */
public fun IntelliJListItem.isIDEACommunity(): Boolean = productCode == IntelliJBasedProduct.IDEACommunity.productCode


public fun IntelliJListItem.isIDEAUltimate(): Boolean = productCode == IntelliJBasedProduct.IDEAUltimate.productCode


public fun IntelliJListItem.isPhpStorm(): Boolean = productCode == IntelliJBasedProduct.PhpStorm.productCode


public fun IntelliJListItem.isPyCharmCommunity(): Boolean = productCode == IntelliJBasedProduct.PyCharmCommunity.productCode


public fun IntelliJListItem.isPyCharmPro(): Boolean = productCode == IntelliJBasedProduct.PyCharmPro.productCode


public fun IntelliJListItem.isRubyMine(): Boolean = productCode == IntelliJBasedProduct.RubyMine.productCode


public fun IntelliJListItem.isWebStorm(): Boolean = productCode == IntelliJBasedProduct.WebStorm.productCode
