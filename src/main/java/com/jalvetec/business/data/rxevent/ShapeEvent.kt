/*
 * Another payload-free subtype of BaseElementEvent that is told apart only by its class.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

class ShapeEvent(data: TemplateData): BaseElementEvent(data)
