// Stand-in for the platform's service base class whose lifetime ends when the service is disposed.
package com.jetbrains.rd.platform.util.idea

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedService {
  protected val serviceLifetime = LifetimeDefinition()

  open fun dispose() = serviceLifetime.terminate()
}
