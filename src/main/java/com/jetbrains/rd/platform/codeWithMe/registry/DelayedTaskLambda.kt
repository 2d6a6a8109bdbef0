package com.jetbrains.rd.platform.codeWithMe.registry

import kotlinx.coroutines.CoroutineScope

// Coroutine body that starts the registry's reaper with its lifetime and interval.
internal class DelayedTaskLambda(private val registry: ClientEntryRegistry) {
    suspend operator fun invoke(scope: CoroutineScope) {
        registry.startReaper(registry.lifetime, registry.resolvedInterval)
    }
}
