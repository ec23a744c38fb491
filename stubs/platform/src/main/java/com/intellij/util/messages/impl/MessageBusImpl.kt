// Stand-in for the IDE platform's message bus implementation. syncPublisher calls, in order, the
// listeners that plugin.xml registers for the topic's listener class (`<applicationListeners>` on the
// application bus, `<projectListeners>` on a project's bus; created once per bus), the handlers of
// live connections, and, for what is published on the application bus, the project buses.
package com.intellij.util.messages.impl

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MessageBusImpl(private val owner: ComponentManagerImpl, parent: MessageBusImpl?) : MessageBus {
  private val connections = CopyOnWriteArrayList<Connection>()
  private val children = CopyOnWriteArrayList<MessageBusImpl>()
  private val declaredListeners = ConcurrentHashMap<Class<*>, List<Any>>()

  init {
    parent?.children?.add(this)
  }

  /**
   * Each call here builds a new proxy, while the platform's message bus keeps one publisher per
   * topic and hands back that same publisher on later calls.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <L> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "toString" -> if (method.parameterCount == 0) "Publisher($topic)" else publish(topic, method, args)
        "hashCode" -> if (method.parameterCount == 0) System.identityHashCode(proxy) else publish(topic, method, args)
        "equals" -> if (method.parameterCount == 1 && method.declaringClass == Any::class.java) proxy === args!![0] else publish(topic, method, args)
        else -> publish(topic, method, args)
      }
    } as L

  private fun publish(topic: Topic<*>, method: Method, args: Array<Any?>?): Any? {
    for (handler in handlers(topic)) {
      try {
        method.invoke(handler, *(args ?: emptyArray()))
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    return null
  }

  private fun handlers(topic: Topic<*>): List<Any> {
    val result = ArrayList(declaredListeners(topic.listenerClass))
    connections.forEach { result.addAll(it.handlers(topic)) }
    children.forEach { if (!it.owner.isDisposed) result.addAll(it.handlers(topic)) }
    return result
  }

  private fun declaredListeners(listenerClass: Class<*>): List<Any> = declaredListeners.getOrPut(listenerClass) {
    val descriptors = PluginManagerCore.plugins.flatMap { if (owner is Project) it.projectListeners else it.applicationListeners }
    descriptors.filter { it.topicClassName == listenerClass.name }.mapNotNull {
      try {
        owner.instantiateClass(ExtensionsAreaImpl.loadClass(it.className))
      }
      catch (t: Throwable) {
        if (t is VirtualMachineError) throw t
        Logger.getInstance(MessageBusImpl::class.java).warn("Cannot create listener ${it.className}: $t")
        null
      }
    }
  }

  override fun connect(): MessageBusConnection = Connection().also { connections.add(it) }

  override fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

  private inner class Connection : MessageBusConnection {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    override fun <L> subscribe(topic: Topic<L>, handler: L) {
      subscriptions.add(topic to handler as Any)
    }

    fun handlers(topic: Topic<*>): List<Any> = subscriptions.filter { it.first == topic }.map { it.second }

    override fun dispose() {
      connections.remove(this)
    }
  }
}
