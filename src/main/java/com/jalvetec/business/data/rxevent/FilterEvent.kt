/*
 * Holds one TemplateData via BaseElementEvent, and its class alone marks which kind of element it
 * carries.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

class FilterEvent(data: TemplateData) : BaseElementEvent(data)
