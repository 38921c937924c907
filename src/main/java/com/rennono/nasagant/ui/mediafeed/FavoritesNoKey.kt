package com.rennono.nasagant.ui.mediafeed

// Default content type: no item has one.
internal object FavoritesNoKey : Function1<Any?, Void?> {
    @Override
    public override fun invoke(p0: Any?): Void? {
        // A null result puts every item under one shared content type for reuse.
        return null
    }
}
