package com.jalvetec.business.core

/**
 * Common root of the business interfaces (data and server calls behind the screens).
 */
interface IJalveTecBusiness
