package com.jalvetec.laihuabase.model

import java.io.Serializable

/** Template size in pixels. */
data class Resolution(var width: Float, var height: Float) : Serializable
