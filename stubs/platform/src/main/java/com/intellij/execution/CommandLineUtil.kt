// Stand-in for the IDE platform's CommandLineUtil: quoting command-line arguments.
package com.intellij.execution

object CommandLineUtil {
  /** [argument] as one word for a POSIX shell: unchanged if it holds no special characters, else single-quoted. */
  @JvmStatic
  fun posixQuote(argument: String): String =
    if (argument.isNotEmpty() && argument.all { it.isLetterOrDigit() || it in "-_./=:,+@%" }) argument
    else "'" + argument.replace("'", "'\"'\"'") + "'"
}
