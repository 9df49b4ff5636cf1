/*
 * Holds the asset file name of the like animation as a shared constant.
 */
package com.jalvetec.laihuabase.utils

interface LottieName {
    companion object{
        val LIKE = "like.json"
    }
}
