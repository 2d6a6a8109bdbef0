package com.jetbrains.rd.platform.codeWithMe.settings.connection

import com.jetbrains.rd.platform.codeWithMe.common.settings.SettingOption
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Session settings: how long a session's sender may take to end when its lifetime ends.
 */
object ConnectionSettings {
  /**
   * Only one instance exists, reached through getInstance; the private constructor keeps any other
   * from being made.
   */
  class Settings private constructor() {
    val option = SettingOption<Duration>("Session join timeout", 5.seconds)

    fun value(): Duration = option.value

    companion object {
      private val instance = Settings()

      fun getInstance(): Settings = instance
    }
  }
}
