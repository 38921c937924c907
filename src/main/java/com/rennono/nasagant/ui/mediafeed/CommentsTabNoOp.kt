/*
 * A shared no-argument action whose invocation has no effect.
 */
package com.rennono.nasagant.ui.mediafeed

internal object CommentsTabNoOp : Function0<Unit> {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
