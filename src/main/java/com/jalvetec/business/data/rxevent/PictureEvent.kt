/*
 * Carries a TemplateData through BaseElementEvent, and this type carries no extra fields.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

class PictureEvent(data: TemplateData) : BaseElementEvent(data)
