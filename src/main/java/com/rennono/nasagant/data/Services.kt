package com.rennono.nasagant.data

object Services {
    class Service(val id: Int, val label: String)

    fun byId(id: Int): Service? = null

    fun targetUrl(id: Int, base: String): String? = null
}
