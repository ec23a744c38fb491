// Stand-in for the IDE platform's OpenProjectTask: options of opening a project.
package com.intellij.ide.impl

data class OpenProjectTask(
  val isNewProject: Boolean = false,
  val projectName: String? = null,
  val runConfigurators: Boolean = false,
)

class OpenProjectTaskBuilder {
  var isNewProject: Boolean = false
  var projectName: String? = null
  var runConfigurators: Boolean = false
}

fun OpenProjectTask(buildAction: OpenProjectTaskBuilder.() -> Unit): OpenProjectTask =
  OpenProjectTaskBuilder().apply(buildAction).let { OpenProjectTask(it.isNewProject, it.projectName, it.runConfigurators) }
