package com.jetbrains.rd.platform.codeWithMe.config.network

import com.jetbrains.rd.platform.codeWithMe.common.settings.SettingOption
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Network settings: the delay between the steps of an active TURN client.
 */
object ConnectionSettings {
  /**
   * Defaults to 1 second.
   */
  private val delay = SettingOption<Duration>("TURN client delay", 1.seconds)

  fun delayOption(): SettingOption<Duration> = delay
}
