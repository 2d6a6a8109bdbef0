/*
 * Wraps a ConnectionManager range wait as a callable object and passes both stored bounds through
 * unchanged.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

private class TimeoutWaiter(
    private val owner: ConnectionManager,
    private val from: Long,
    private val to: Long
) {
    suspend operator fun invoke() {
        owner.awaitRange(from, to)
    }
}
