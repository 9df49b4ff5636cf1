package com.jalvetec.business.data

/**
 * The user's type for a given query type; 0 when the server has none.
 */
class UserTypeBean(var type: Int = 0)
