// Stand-in for the IDE platform's OpenProjectTask: options of opening a project.
package com.intellij.ide.impl

class OpenProjectTask(val isNewProject: Boolean = false, val projectName: String? = null)

class OpenProjectTaskBuilder {
  var isNewProject: Boolean = false
  var projectName: String? = null

  /** Accepted; the stand-in host has no project configurators to run. */
  var runConfigurators: Boolean = false
}

fun OpenProjectTask(buildAction: OpenProjectTaskBuilder.() -> Unit): OpenProjectTask =
  OpenProjectTaskBuilder().apply(buildAction).let { OpenProjectTask(it.isNewProject, it.projectName) }
