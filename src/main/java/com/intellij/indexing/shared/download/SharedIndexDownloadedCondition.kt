/*
 * Blocks dumb-service initialization until the application-level SharedIndexDownloadService
 * reports that rescanning has calmed down; if the service is absent, a RuntimeException names its
 * class, classloader and current client.
 */
package com.intellij.indexing.shared.download

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbServiceInitializationCondition

class SharedIndexDownloadedCondition : DumbServiceInitializationCondition {
  override fun waitForInitialization() {
    val serviceClass = SharedIndexDownloadService::class.java
    val service = ApplicationManager.getApplication().getService(serviceClass)
                  ?: throw RuntimeException(
                    "Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")
    service.waitRescanningCalmDown()
  }
}
