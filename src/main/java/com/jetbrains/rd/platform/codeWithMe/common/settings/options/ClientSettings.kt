package com.jetbrains.rd.platform.codeWithMe.common.settings.options

import com.jetbrains.rd.platform.codeWithMe.common.settings.SettingOption
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Settings of the client registry: how often entries are checked, and the memory an entry may use.
 */
object ClientSettings {
  private val checkInterval = SettingOption<Duration>("Client check interval", 1.minutes)
  /**
   * 512 MiB, that is 536,870,912 bytes; the L makes the option a Long.
   */
  private val memoryLimit = SettingOption("Client memory limit", 512L * 1024 * 1024)

  fun checkInterval(): SettingOption<Duration> = checkInterval

  fun memoryLimit(): SettingOption<Long> = memoryLimit
}
