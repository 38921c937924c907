package com.rennono.nasagant.ui.mediafeed

// Default content type: no item has one.
internal object FavoritesNoContentType : Function1<Any?, Void?> {
    override fun invoke(p0: Any?): Void? {
        // A null result puts every item under one shared content type for reuse.
        return null
    }
}
