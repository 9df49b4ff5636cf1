/*
 * Wraps a single template file as its only field.
 */
package com.jalvetec.laihuabase.model.illustrate

data class IllustrateField(
    val templateFile: IllustrateFile
){

}
