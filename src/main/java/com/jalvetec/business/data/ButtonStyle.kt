/*
 * Holds one button's visual style as mutable fields, kept as strings except for the integer border
 * and index.
 */
package com.jalvetec.business.data

import java.io.Serializable

/**
 * As a data class, its equality, hashCode and copy cover all eleven fields, and Serializable lets
 * it go through Java object serialization.
 */
data class ButtonStyle(    var width: String,
                           var height: String,
                           var lineHeight: String,
                           var textAlign: String,
                           var boxShadow: String,
                           var borderRadius: String,
                           var borderColor: String,
                           var border: Int,
                           var color: String,
                           var backgroundColor: String,
                           var index: Int) : Serializable
