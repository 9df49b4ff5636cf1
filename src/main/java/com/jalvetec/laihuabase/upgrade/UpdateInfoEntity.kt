/*
 * Holds the update details from the server: version codes kept as strings, a description, a
 * download url, a force flag and a window value.
 */
package com.jalvetec.laihuabase.upgrade

data class UpdateInfoEntity(val versionCode: String,
                            var description: String,
                            var update: String,
                            var url: String,
                            var versionName: String,
                            var lastVersionCode: String,
                            var isForce: Boolean,
                            var window: Int) {

    /**
     * Parses lastVersionCode again on each read, so "12" gives 12, and text that is not a number
     * throws NumberFormatException.
     */
    val lastForceVersionCode: Int
        get() = Integer.valueOf(lastVersionCode)
}
