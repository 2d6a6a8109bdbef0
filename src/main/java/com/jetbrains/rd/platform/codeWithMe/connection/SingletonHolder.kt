/*
 * Creates one instance of the class with the companion object, and Java reads it as the static
 * field SingletonHolder.instance.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

class SingletonHolder private constructor() {
    companion object {
        @JvmField
        val instance = SingletonHolder()
    }
}
