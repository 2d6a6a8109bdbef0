/*
 * Declares a class that has no callable constructor, so it cannot be instantiated outside its own
 * body.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

class NonInstantiable private constructor()
