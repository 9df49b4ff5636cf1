/*
 * Holds its own TemplateData rather than extending BaseElementEvent, so checks against
 * BaseElementEvent do not match it.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

class ModellingEvent(val data: TemplateData)
