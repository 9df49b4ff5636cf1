/*
 * Another BaseElementEvent subtype that carries a TemplateData and keeps no state of its own.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

class GifEvent(data: TemplateData) : BaseElementEvent(data)
