/*
 * Subclass that adds nothing to BaseElementEvent, so only its class tells it apart from its
 * sibling events.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

class ArtTextEvent(data: TemplateData) : BaseElementEvent(data)
