package com.jalvetec.laihuabase.creative

/** What happened to a material being cached. */
enum class CacheEvent {
    Start, Success, Failure
}

/** The material (url) an event is about, its local file and, on failure, why. */
data class CacheEventData(
    val url: String,
    val path: String? = null,
    val message: String? = null
)
