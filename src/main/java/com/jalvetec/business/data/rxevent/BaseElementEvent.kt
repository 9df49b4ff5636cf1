/*
 * Open base holding one read-only TemplateData, which each subclass here passes through unchanged
 * without adding fields.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

open class BaseElementEvent(val data: TemplateData)
