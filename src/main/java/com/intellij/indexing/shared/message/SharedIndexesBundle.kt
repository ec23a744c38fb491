package com.intellij.indexing.shared.message

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The plugin's texts, from `messages/SharedIndexesBundle.properties`.
 */
object SharedIndexesBundle {
  private const val BUNDLE = "messages.SharedIndexesBundle"

  /** The text of [key]; with [params], formatted by [MessageFormat] ({0}, {1}, …). */
  @JvmStatic
  fun message(key: String, vararg params: Any): String {
    val text = ResourceBundle.getBundle(BUNDLE).getString(key)
    return if (params.isEmpty()) text else MessageFormat.format(text, *params)
  }
}
