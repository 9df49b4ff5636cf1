/*
 * Adds no members to BaseElementEvent, so the class type is the only thing distinguishing it.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

class PhotoFrameEvent(data: TemplateData) : BaseElementEvent(data)
