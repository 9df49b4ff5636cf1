/*
 * Element event subtype whose only payload is the TemplateData inherited from BaseElementEvent.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

class PersonEvent(data: TemplateData) : BaseElementEvent(data)
