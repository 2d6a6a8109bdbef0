// Stand-in for the reactive library's printing helper.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
