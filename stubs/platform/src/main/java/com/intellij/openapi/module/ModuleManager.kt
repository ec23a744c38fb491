// Stand-in for the IDE platform's ModuleManager. A project opened by the stand-in host has one module,
// named after the project, holding the project directory and the module libraries added to it.
package com.intellij.openapi.module

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

abstract class ModuleManager {
  abstract val modules: Array<Module>

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.service<ModuleManagerImpl>()
  }
}

@Service(Service.Level.PROJECT)
class ModuleManagerImpl(project: Project) : ModuleManager() {
  override val modules: Array<Module> = arrayOf(ModuleImpl(project))
}

/** A library of a module: its name and class roots (archive roots or directories). */
class ModuleLibrary(val name: String?, val classRoots: List<VirtualFile>)

class ModuleImpl(private val project: Project) : Module {
  val libraries: MutableList<ModuleLibrary> = CopyOnWriteArrayList()

  override fun toString() = "Module(${project.name})"
}
