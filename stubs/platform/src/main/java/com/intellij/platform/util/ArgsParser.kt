// Stand-in for the IDE platform's ArgsParser: options given as `--name=value` (repeated for lists),
// declared with arg(name, help) and read through property delegates. Values are read on first
// access (tryReadAll reads every declared option, so errors surface there); options nobody declared
// are ignored, and arguments without `--` are left to the caller.
package com.intellij.platform.util

import java.nio.file.Path
import kotlin.reflect.KProperty

class ArgsParser(private val args: List<String>) {
  private val infos = ArrayList<ArgInfo>()

  fun arg(name: String, help: String): ArgInfo = ArgInfo(this, name, help).also { infos.add(it) }

  internal fun values(name: String): List<String> = args.filter { it.startsWith("--$name=") }.map { it.substringAfter('=') }

  /** Reads every declared option; throws on the first missing required option or malformed value. */
  fun tryReadAll() {
    infos.forEach { it.last?.value }
  }

  fun usage(includeHidden: Boolean): String = infos.filter { includeHidden || !it.isHidden }.joinToString("\n") { info ->
    val flags = listOfNotNull("optional".takeIf { info.isOptional }, "hidden".takeIf { info.isHidden }, info.deprecation?.let { "deprecated: $it" })
    "    --${info.name}=<value>" + (if (flags.isEmpty()) "" else "  (${flags.joinToString("; ")})") + "\n" +
    info.help.lines().joinToString("\n") { "        $it" }
  }
}

class ArgInfo internal constructor(private val parser: ArgsParser, val name: String, val help: String) {
  var isHidden: Boolean = false
    private set
  var isOptional: Boolean = false
    private set
  var deprecation: String? = null
    private set

  /** The last typed view of this option (after andMap/andApply), the one tryReadAll reads. */
  internal var last: TypedArg<*>? = null

  fun hidden(): ArgInfo = apply { isHidden = true }

  fun optional(): ArgInfo = apply { isOptional = true }

  fun deprecated(message: String): ArgInfo = apply { deprecation = message }

  fun stringOrNull(): TypedArg<String?> = typed { it.lastOrNull() }

  fun string(): TypedArg<String> = typed { it.lastOrNull() ?: missing() }

  fun strings(): TypedArg<List<String>> = typed { it }

  fun booleanOrNull(): TypedArg<Boolean?> = typed { it.lastOrNull()?.let(::toBoolean) }

  fun boolean(default: () -> Boolean): TypedArg<Boolean> = typed { it.lastOrNull()?.let(::toBoolean) ?: default() }

  fun fileOrNull(): TypedArg<Path?> = typed { it.lastOrNull()?.let { value -> Path.of(value) } }

  fun file(default: (() -> Path)? = null): TypedArg<Path> = typed { it.lastOrNull()?.let { value -> Path.of(value) } ?: default?.invoke() ?: missing() }

  private fun missing(): Nothing = throw IllegalArgumentException("Option --$name is required")

  private fun toBoolean(value: String): Boolean = value.toBooleanStrictOrNull()
                                                  ?: throw IllegalArgumentException("Option --$name expects true or false, got '$value'")

  private fun <T> typed(read: (List<String>) -> T): TypedArg<T> = TypedArg(this) {
    val values = parser.values(name)
    if (values.isNotEmpty() && deprecation != null) println("Option --$name is deprecated: $deprecation")
    read(values)
  }
}

class TypedArg<T> internal constructor(private val info: ArgInfo, read: () -> T) {
  init {
    info.last = this
  }

  internal val value: T by lazy(read)

  operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

  fun <Y> andMap(map: (T) -> Y): TypedArg<Y> = TypedArg(info) { map(value) }

  fun andApply(action: (T) -> Unit): TypedArg<T> = TypedArg(info) { value.also(action) }
}
