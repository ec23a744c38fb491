// Stand-in for the IDE platform's service container (base of the application and of each project).
// A service is created on first request: the class registered for it in plugin.xml
// (`<applicationService>`/`<projectService>` serviceInterface/serviceImplementation), else the
// requested class itself when it is a light @Service of this level. Constructors may take
// (), (Project), (CoroutineScope) or (Project, CoroutineScope); the scope is the service's own,
// cancelled with its container. Disposable services are disposed with the container.
package com.intellij.serviceContainer

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.impl.MessageBusImpl
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import java.lang.reflect.Constructor
import java.lang.reflect.Modifier

abstract class ComponentManagerImpl(private val level: Service.Level, parent: ComponentManagerImpl?) : UserDataHolderBase(), ComponentManager {
  private val services = HashMap<Class<*>, Any>()

  @Volatile
  private var disposed = false

  /** The container's scope; cancelled on dispose. */
  private val coroutineScope: CoroutineScope =
    CoroutineScope(SupervisorJob(parent?.coroutineScope?.coroutineContext?.job) + Dispatchers.Default + CoroutineName(javaClass.simpleName))

  private val bus = MessageBusImpl(this, parent?.messageBus as MessageBusImpl?)

  override fun getMessageBus(): MessageBus = bus

  override fun isDisposed(): Boolean = disposed

  override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = synchronized(services) { serviceClass.cast(services[serviceClass]) }

  override fun <T> getService(serviceClass: Class<T>): T? {
    getServiceIfCreated(serviceClass)?.let { return it }
    check(!disposed) { "$this is already disposed" }
    val implementation = registeredImplementation(serviceClass.name)?.let { ExtensionsAreaImpl.loadClass(it) }
                         ?: serviceClass.takeIf { isLightService(it) }
                         ?: return null
    synchronized(services) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      val instance = instantiateClass(implementation)
      services[serviceClass] = instance
      if (instance is Disposable) Disposer.register(this, instance)
      return serviceClass.cast(instance)
    }
  }

  private fun registeredImplementation(serviceName: String): String? {
    val ep = if (level == Service.Level.APP) "com.intellij.applicationService" else "com.intellij.projectService"
    return PluginManagerCore.getExtensionDescriptors(ep).firstOrNull {
      (it.attributes["serviceInterface"] ?: it.attributes["serviceImplementation"]) == serviceName
    }?.attributes?.get("serviceImplementation")
  }

  private fun isLightService(serviceClass: Class<*>): Boolean {
    val levels = serviceClass.getAnnotation(Service::class.java)?.value ?: return false
    return if (levels.isEmpty()) level == Service.Level.APP else level in levels
  }

  /**
   * Creates [cls]: a Kotlin object's INSTANCE, or the constructor with the most parameters that this
   * container can fill (Project for a project, a new CoroutineScope).
   */
  fun instantiateClass(cls: Class<*>): Any {
    runCatching { cls.getDeclaredField("INSTANCE") }.getOrNull()
      ?.takeIf { Modifier.isStatic(it.modifiers) && it.type == cls }
      ?.let { it.isAccessible = true; return it.get(null) }
    val constructor = cls.declaredConstructors.filter { !it.isSynthetic && it.parameterTypes.all(::canSupply) }.maxByOrNull { it.parameterCount }
                      ?: throw IllegalArgumentException("No constructor of ${cls.name} takes () / (Project) / (CoroutineScope) / (Project, CoroutineScope)")
    return create(constructor, cls.name)
  }

  private fun canSupply(type: Class<*>) = type == CoroutineScope::class.java || (type.isAssignableFrom(javaClass) && this is Project)

  private fun create(constructor: Constructor<*>, name: String): Any {
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map { type ->
      if (type == CoroutineScope::class.java) CoroutineScope(SupervisorJob(coroutineScope.coroutineContext.job) + Dispatchers.Default + CoroutineName(name))
      else this
    }
    try {
      return constructor.newInstance(*args.toTypedArray())
    }
    catch (e: java.lang.reflect.InvocationTargetException) {
      throw e.targetException
    }
  }

  override fun dispose() {
    disposed = true
    coroutineScope.cancel()
  }
}
