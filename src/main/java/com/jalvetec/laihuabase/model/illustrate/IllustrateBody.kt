/*
 * Groups a template id and name with its ordered list of steps.
 */
package com.jalvetec.laihuabase.model.illustrate

import java.util.ArrayList

data class IllustrateBody(
    var templateId: String?,
    var templateName: String,
    val pathSteps: ArrayList<IllustrateStep>
)
