/*
 * Immutable value pairing a draft id with a project id, and equality compares both strings.
 */
package com.jalvetec.business.data.ppt

data class PPTDraftBean(val draftId: String, val projectId: String)
