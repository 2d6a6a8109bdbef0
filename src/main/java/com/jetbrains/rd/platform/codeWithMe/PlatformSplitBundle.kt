package com.jetbrains.rd.platform.codeWithMe

import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Messages of the split platform, from the `messages.PlatformSplitBundle` resource bundle; a key that the
 * bundle lacks is given as it is.
 */
object PlatformSplitBundle {
  private const val BUNDLE = "messages.PlatformSplitBundle"

  /**
   * Looked up once; if the bundle is missing, every message is its key.
   */
  private val bundle: ResourceBundle? by lazy {
    try {
      ResourceBundle.getBundle(BUNDLE)
    } catch (e: MissingResourceException) {
      null
    }
  }

  @JvmStatic
  fun message(key: String): String = bundle?.takeIf { it.containsKey(key) }?.getString(key) ?: key
}
