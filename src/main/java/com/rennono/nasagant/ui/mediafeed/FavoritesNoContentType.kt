package com.rennono.nasagant.ui.mediafeed

// Default content type: no item has one.
internal object FavoritesNoContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        // A null result puts every item under one shared content type for reuse.
        return null
    }
}
