package com.jalvetec.business.data.template

/**
 * Result of preparing a template for use: isSimple for a simple (replace-only) template, and
 * needAddFont when fonts must be checked or added before editing.
 */
class TemplateUseBean(
    val isSimple: Boolean,
    val needAddFont: Boolean
)
