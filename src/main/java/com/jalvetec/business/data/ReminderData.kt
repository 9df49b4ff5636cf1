/*
 * Pairs an ask string with its answer string as an immutable value.
 */
package com.jalvetec.business.data

data class ReminderData(val ask:String,val answer:String){
}
