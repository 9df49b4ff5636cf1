/*
 * Pairs a category identifier with a CategoryData, and both fields stay reassignable.
 */
package com.jalvetec.business.data

data class CategoryWrapperData(var categoryId: Int, var category: CategoryData)
