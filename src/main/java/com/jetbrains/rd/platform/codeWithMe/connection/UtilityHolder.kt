/*
 * The private constructor stops this class from being created outside itself.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

class UtilityHolder private constructor()
