/*
 * Lists the IntelliJ-based products, pairing each short product code with a display name and a
 * flag for project shared index support. The IntelliJListItem checks match items by productCode,
 * so each code must stay unique across entries.
 */
package com.intellij.extras.downloader

/**
 * Entries are in alphabetical order, and moving one changes its ordinal and its position in
 * values().
 */
public enum class IntelliJBasedProduct(
  public val productCode: String,
  public val productName: String,
  public val supportsProjectSharedIndexes: Boolean
) {
  /**
   * The code OC is not the name's initials, so codes cannot be derived from names.
   */
  AppCode(
    productCode = "OC",
    productName = "AppCode",
    supportsProjectSharedIndexes = false
  ),
  Aqua(
    productCode = "QA",
    productName = "Aqua",
    supportsProjectSharedIndexes = true
  ),
  CLion(
    productCode = "CL",
    productName = "CLion",
    supportsProjectSharedIndexes = false
  ),
  DataGrip(
    productCode = "DB",
    productName = "DataGrip",
    supportsProjectSharedIndexes = false
  ),
  DataSpell(
    productCode = "DS",
    productName = "DataSpell",
    supportsProjectSharedIndexes = true
  ),
  GoLand(
    productCode = "GO",
    productName = "GoLand",
    supportsProjectSharedIndexes = true
  ),
  IDEACommunity(
    productCode = "IC",
    productName = "IntelliJ IDEA Community Edition",
    supportsProjectSharedIndexes = false
  ),
  /**
   * Here the flag is true while IDEACommunity's is false, and PyCharmPro and PyCharmCommunity
   * split the same way.
   */
  IDEAUltimate(
    productCode = "IU",
    productName = "IntelliJ IDEA Ultimate",
    supportsProjectSharedIndexes = true
  ),
  PhpStorm(
    productCode = "PS",
    productName = "PhpStorm",
    supportsProjectSharedIndexes = true
  ),
  PyCharmCommunity(
    productCode = "PC",
    productName = "PyCharm Community Edition",
    supportsProjectSharedIndexes = false
  ),
  PyCharmPro(
    productCode = "PY",
    productName = "PyCharm Professional Edition",
    supportsProjectSharedIndexes = true
  ),
  RubyMine(
    productCode = "RM",
    productName = "RubyMine",
    supportsProjectSharedIndexes = true
  ),
  WebStorm(
    productCode = "WS",
    productName = "WebStorm",
    supportsProjectSharedIndexes = true
  )
}
