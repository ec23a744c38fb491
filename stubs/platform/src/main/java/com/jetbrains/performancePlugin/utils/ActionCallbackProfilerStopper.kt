// Stand-in for the Performance Testing plugin's ActionCallbackProfilerStopper: the callback of a command (the
// stand-in runs no profiler to stop).
package com.jetbrains.performancePlugin.utils

import com.intellij.openapi.util.ActionCallback

class ActionCallbackProfilerStopper : ActionCallback()
