// Stand-in for the IDE platform's text formatting of durations.
package com.intellij.openapi.util.text

import java.time.Duration

object Formats {
  @JvmStatic
  fun formatDuration(duration: Duration): String = kotlin.time.Duration.parseIsoString(duration.toString()).toString()
}
