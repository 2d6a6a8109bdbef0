/*
 * Converts socket addresses between the Java form and the protocol model form, and formats a port
 * state for display.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.utils

import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.rd.util.reactive.IScheduler
import java.net.InetSocketAddress

/**
 * With no socket address, trimming removes the trailing space and leaves only the state.
 */
fun RdPortState.readable(): String = "$state ${socketAddress?.let { "${it.host}:${it.port}" } ?: ""}".trim()

// The connection's signals reach their advisers on this scheduler.
fun RdConnection.setScheduler(scheduler: IScheduler) {
  this.scheduler = scheduler
}

/**
 * hostString avoids a reverse DNS lookup.
 */
fun InetSocketAddress.toRdSocketAddress(): RdSocketAddress = RdSocketAddress(hostString, port)

fun RdSocketAddress.toSocketAddress(): InetSocketAddress = InetSocketAddress(host, port)
