// Stand-in for the IDE platform's AnActionEvent: the context an action is performed in (its project).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val project: Project?)
