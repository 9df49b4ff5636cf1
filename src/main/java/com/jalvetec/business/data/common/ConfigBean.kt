/*
 * Immutable data holder carrying one nullable string, displayFlowPage, with generated equality.
 */
package com.jalvetec.business.data.common

data class ConfigBean(val displayFlowPage: String?)
