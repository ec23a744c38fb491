// Stand-in for the Git plugin's GitLineHandlerListener: gets each output line of a git command.
package git4idea.commands

import com.intellij.openapi.util.Key

interface GitLineHandlerListener {
  fun onLineAvailable(line: String?, outputType: Key<*>?)
}
