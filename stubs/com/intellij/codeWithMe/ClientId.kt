// Stand-in for the IDE platform's id of a connected client.
package com.intellij.codeWithMe

data class ClientId(val value: String)
