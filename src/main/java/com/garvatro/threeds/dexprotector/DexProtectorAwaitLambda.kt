package com.garvatro.threeds.dexprotector

// Suspends until the holder's deferred result is completed.
suspend fun awaitDexProtector(holder: DexProtectorProtocol.DeferredResultHolder): Boolean = holder.deferred.await()
