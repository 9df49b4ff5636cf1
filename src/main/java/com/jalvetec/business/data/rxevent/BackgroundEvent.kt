/*
 * Carries one TemplateData through BaseElementEvent, and only the class type separates it from the
 * other element events.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

class BackgroundEvent(data: TemplateData) : BaseElementEvent(data)
