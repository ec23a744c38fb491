/*
 * Lists the products by code, display name and whether they support project shared indexes; the
 * list downloader keeps only products whose code appears here.
 */
package com.intellij.extras.downloader

/**
 * Every productCode must stay unique, because filtering and the is-properties identify products by
 * code alone.
 */
public enum class IntelliJBasedProduct(
  public val productCode: String,
  public val productName: String,
  public val supportsProjectSharedIndexes: Boolean,
) {
  Aqua("QA", "Aqua", true),
  CLion("CL", "CLion", false),
  DataGrip("DB", "DataGrip", false),
  DataSpell("DS", "DataSpell", true),
  GoLand("GO", "GoLand", true),
  IDEACommunity("IC", "IntelliJ IDEA Community Edition", false),
  IDEAUltimate("IU", "IntelliJ IDEA Ultimate", true),
  PhpStorm("PS", "PhpStorm", true),
  PyCharmCommunity("PC", "PyCharm Community Edition", false),
  PyCharmPro("PY", "PyCharm Professional Edition", true),
  RubyMine("RM", "RubyMine", true),
  WebStorm("WS", "WebStorm", true),
  WriterSide("WRS", "Writerside", false),
  RustRover("RR", "RustRover", false),
  MPS("MPS", "MPS", false),
}
