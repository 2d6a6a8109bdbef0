// Stand-in for the IDE platform's component managers (application, project, client session):
// a registry of service instances, each handed out as it was registered.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

open class ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> registerService(type: Class<T>, instance: T) {
    services[type] = instance
  }

  fun <T : Any> getService(type: Class<T>): T? = type.cast(services[type])
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: error("Service is not registered: " + T::class.java.name)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()
