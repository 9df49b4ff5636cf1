/*
 * Holds one page of results with its total count.
 */
package com.jalvetec.laihuabase.model

data class Page<T>(
        val total: Int,
        val data: List<T>
)
