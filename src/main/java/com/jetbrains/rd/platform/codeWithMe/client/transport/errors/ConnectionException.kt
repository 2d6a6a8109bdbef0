/*
 * An exception carrying only a message, for transport connection errors.
 */
package com.jetbrains.rd.platform.codeWithMe.client.transport.errors

class ConnectionException(message: String) : Exception(message)
