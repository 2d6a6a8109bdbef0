package com.jetbrains.rd.platform.codeWithMe.client.transport.connect

import com.jetbrains.rd.platform.codeWithMe.common.settings.SettingOption
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Socket settings: how long a socket connection may take to end when its lifetime ends.
 */
object ConnectionSettings {
  /**
   * Defaults to 5 seconds; reset() returns to that.
   */
  val timeout = SettingOption<Duration>("Socket close timeout", 5.seconds)
}
