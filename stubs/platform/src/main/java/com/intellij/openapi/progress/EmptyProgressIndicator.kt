// Stand-in for the IDE platform's EmptyProgressIndicator: an indicator nobody watches.
package com.intellij.openapi.progress

import com.intellij.openapi.progress.util.ProgressIndicatorBase

open class EmptyProgressIndicator : ProgressIndicatorBase()
