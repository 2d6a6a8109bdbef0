// Stand-in for the IDE platform's telemetry scope of the remote development connection.
package com.intellij.remoteDev.tracing

import com.intellij.platform.diagnostic.telemetry.Scope

val RDCT = Scope("rdct")
