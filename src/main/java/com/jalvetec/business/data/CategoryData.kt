/*
 * Ties a category to template and style identifiers; only the nested InnerCategory can be
 * reassigned after construction.
 */
package com.jalvetec.business.data

import java.io.Serializable

class CategoryData(
        val id: Int,
        val categoryId: Int,
        val templateId: Int,
        val styleId: Int,
        var category: InnerCategory
) : Serializable
