// Stand-in for the platform's service base class; the connection layer calls none of its members.
package com.jetbrains.rd.platform.util.idea

abstract class LifetimedService
