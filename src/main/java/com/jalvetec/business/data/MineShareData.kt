package com.jalvetec.business.data

/**
 * An id handed out by the server for sharing one of the user's works.
 */
class MineShareData(var uuid: String = "")
