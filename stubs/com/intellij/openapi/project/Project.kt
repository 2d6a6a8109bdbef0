// Stand-in for an IDE project: its services, its client app sessions and the lifetime it is open for.
package com.intellij.openapi.project

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

open class Project(val name: String) : ComponentManager() {
  val lifetimeDefinition = LifetimeDefinition()
  val appSessions = mutableListOf<ClientAppSession>()
}

interface DumbAware
