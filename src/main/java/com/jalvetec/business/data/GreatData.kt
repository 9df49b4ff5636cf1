package com.jalvetec.business.data

import java.io.Serializable

/**
 * The current user's like on a template; its presence on TemplateData.great is the like flag.
 */
class GreatData(var id: String = "") : Serializable
