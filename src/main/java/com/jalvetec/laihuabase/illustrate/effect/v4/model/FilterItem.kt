package com.jalvetec.laihuabase.illustrate.effect.v4.model

/** A camera filter of illustrate/byte_filter_config.json: its name, icon (mipmap name) and resource. */
data class FilterItem(
    val title: String,
    val icon: String,
    val resource: String
)
