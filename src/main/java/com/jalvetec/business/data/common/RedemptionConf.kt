package com.jalvetec.business.data.common

/**
 * Configuration of the redemption-code page (config type 14): the page to open.
 */
class RedemptionConf(var exchangeUrl: String? = null)
