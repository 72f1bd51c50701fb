/*
 * Holds a pending Boolean verdict so it can be handed along and awaited later.
 */
package com.garvatro.threeds.dexprotector

import kotlinx.coroutines.Deferred

object DexProtectorProtocol {
    /** Carries the integrity check's verdict: true when the app was tampered with. */
    class DeferredResultHolder(val deferred: Deferred<Boolean>)
}
