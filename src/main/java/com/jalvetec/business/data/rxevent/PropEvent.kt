/*
 * BaseElementEvent subtype that adds no state beyond the inherited TemplateData.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

class PropEvent(data: TemplateData) : BaseElementEvent(data)
