/*
 * Value holder for one tool entry; enable and isMedia default as shown.
 */
package com.jalvetec.business.creative

data class ToolsData(val id: Int, val resId: Pair<Int, Int>, val title: String, val enable: Boolean = true, val isMedia:Boolean = false)
