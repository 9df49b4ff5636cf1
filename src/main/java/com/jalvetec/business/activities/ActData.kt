/*
 * Immutable record of a person's name, phone, company, job, code and id.
 */
package com.jalvetec.business.activities

data class ActData(val name: String,
                   val phone: String,
                   val company: String,
                   val job: String,
                   val code: String,
                   val id: String)
