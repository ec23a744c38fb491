// Stand-in for the IDE platform's Kotlin service accessors.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()

inline fun <reified T : Any> serviceIfCreated(): T? = ApplicationManager.getApplication().getServiceIfCreated(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("Cannot find service ${T::class.java.name} in $this")
