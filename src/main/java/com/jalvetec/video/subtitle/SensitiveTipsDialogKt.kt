/*
 * Builds a SensitiveTipsDialog with the words stored under the "Datas" key that its init reads.
 */
@file:JvmName("SensitiveTipsDialogKt")

package com.jalvetec.video.subtitle

import android.os.Bundle

fun getDialogInstance(words: ArrayList<String>): SensitiveTipsDialog {
	val bundle = Bundle()
	bundle.putStringArrayList("Datas", words)
	return SensitiveTipsDialog().apply { arguments = bundle }
}
