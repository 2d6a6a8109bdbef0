package com.jetbrains.rd.platform.codeWithMe.registry

import kotlinx.coroutines.CoroutineScope

// Coroutine body that starts the registry's evaluator with its lifetime and interval.
internal class RetryTaskLambda(private val registry: ClientEntryRegistry) {
    suspend operator fun invoke(scope: CoroutineScope) {
        registry.startEvaluator(registry.lifetime, registry.resolvedInterval)
    }
}
