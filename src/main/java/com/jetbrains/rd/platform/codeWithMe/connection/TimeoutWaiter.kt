package com.jetbrains.rd.platform.codeWithMe.connection

private class TimeoutWaiter(
    private val owner: ConnectionManager,
    private val firstValue: Long,
    private val secondValue: Long
) {
    suspend operator fun invoke() {
        owner.awaitRange(firstValue, secondValue)
    }
}
