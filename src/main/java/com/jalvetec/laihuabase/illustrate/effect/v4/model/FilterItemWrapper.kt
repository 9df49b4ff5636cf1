/*
 * Gson target for the filter config JSON, holding its filter array.
 */
package com.jalvetec.laihuabase.illustrate.effect.v4.model

data class FilterItemWrapper(val filter: ArrayList<FilterItem>)
