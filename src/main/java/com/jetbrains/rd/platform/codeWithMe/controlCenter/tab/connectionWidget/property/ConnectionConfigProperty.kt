/*
 * Each property shows its option as text when it is created and then writes every text change that
 * parses back to the option. The duration kind also rewrites the setting when its unit changes.
 * Showing and writing both go through [value], so a flag holds writes off while a reset shows the
 * text again.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property

import com.jetbrains.rd.platform.codeWithMe.common.settings.SettingOption
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A setting shown in the connection tab: its value as text. A text that is a number that is not negative
 * is taken into the setting; [reset] puts the setting and the text back to the default.
 */
sealed class ConnectionConfigProperty<T>(val name: String, protected val option: SettingOption<T>) {
  val value = Property("")
  /**
   * While this is set, number() gives null, so showing cannot write a half-updated pair back.
   * Without it, setting the unit to milliseconds before the text would store a text of 5 meant in
   * seconds as 5 ms.
   */
  private var showing = false

  fun isDefault(): Boolean = option.value == option.default

  open fun subscribeOnChange(lifetime: Lifetime, action: (Property<String>) -> Unit) {
    value.advise(lifetime) { action(value) }
  }

  fun reset() {
    option.reset()
    showing = true
    try {
      show()
    } finally {
      showing = false
    }
  }

  protected abstract fun show()

  /**
   * Only non-negative text of Int size counts: 42 gives 42, while -3, 12a and 3000000000 give null
   * and leave the setting unchanged.
   */
  protected fun number(): Long? = if (showing) null else value.value.toIntOrNull()?.takeIf { it >= 0 }?.toLong()
}

class ConnectionConfigDurationProperty(name: String, option: SettingOption<Duration>) : ConnectionConfigProperty<Duration>(name, option) {
  val unit = Property(DurationUnit.MILLISECONDS)

  init {
    show()
    value.advise(Lifetime.Eternal) { apply(option) }
    unit.advise(Lifetime.Eternal) { apply(option) }
  }

  override fun subscribeOnChange(lifetime: Lifetime, action: (Property<String>) -> Unit) {
    super.subscribeOnChange(lifetime, action)
    unit.advise(lifetime) { action(value) }
  }

  private fun apply(option: SettingOption<Duration>) {
    number()?.let { option.value = it.toDuration(unit.value) }
  }

  override fun show() {
    unit.set(DurationUnit.MILLISECONDS)
    value.set(option.value.inWholeMilliseconds.toString())
  }
}

class ConnectionConfigIntProperty(name: String, val suffix: String, option: SettingOption<Long>) : ConnectionConfigProperty<Long>(name, option) {
  init {
    show()
    value.advise(Lifetime.Eternal) { number()?.let { option.value = it } }
  }

  override fun show() = value.set(option.value.toString())
}
