/*
 * Gson target for a push's sf_data JSON; customized may be null and sf_strategy_unit_id accepts
 * any JSON type.
 */
package com.jalvetec.business.sensors

data class SensorReceiveBean(
        val customized: Customized?,
        val sf_audience_id: String,
        val sf_landing_type: String,
        val sf_msg_id: String,
        val sf_plan_id: String,
        val sf_plan_strategy_id: String,
        val sf_plan_type: String,
        val sf_strategy_unit_id: Any
)
