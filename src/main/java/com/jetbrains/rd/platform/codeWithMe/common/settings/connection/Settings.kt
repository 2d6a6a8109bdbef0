package com.jetbrains.rd.platform.codeWithMe.common.settings.connection

import com.jetbrains.rd.platform.codeWithMe.common.settings.SettingOption
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Timeouts of transport racing: how long a race may take, and how long a transport check may take.
 */
object Settings {
  class Timeouts(val timeout: Duration)

  val raceTimeout = SettingOption("Transport race timeout", 30.seconds)
  val checkTimeout = SettingOption("Transport check timeout", 5.seconds)

  /**
   * Takes the value when called; a later change does not affect Timeouts already made.
   */
  fun current(): Timeouts = Timeouts(raceTimeout.value)

  /**
   * Takes the value when called; a later change does not affect Timeouts already made.
   */
  fun transportCheck(): Timeouts = Timeouts(checkTimeout.value)
}
