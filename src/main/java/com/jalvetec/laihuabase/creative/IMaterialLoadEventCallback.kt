/*
 * Both methods have empty default bodies, so implementers override only what they need.
 */
package com.jalvetec.laihuabase.creative

interface IMaterialLoadEventCallback {
    fun onProgress(progress: Int){}
    fun onEvent(
        event: CacheEvent,
        data: CacheEventData
    ){}
}
