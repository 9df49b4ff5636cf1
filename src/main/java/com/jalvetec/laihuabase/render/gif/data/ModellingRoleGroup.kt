/*
 * Pairs a male and a female ModellingPartGroup, both reassignable.
 */
package com.jalvetec.laihuabase.render.gif.data

data class ModellingRoleGroup(
    var male:ModellingPartGroup,
    var female:ModellingPartGroup
)
