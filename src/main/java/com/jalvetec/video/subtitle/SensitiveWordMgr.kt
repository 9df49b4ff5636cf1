/*
 * Sends text to the server's sensitive-word check and reports through the callback whether the
 * text was flagged. When it was, a dialog lists the flagged words. A non-success result or a
 * request error both give false. disposable() cancels pending checks, and any check added to a
 * disposed CompositeDisposable is disposed at once.
 */
package com.jalvetec.video.subtitle

import androidx.fragment.app.FragmentManager

import com.jalvetec.business.data.WordItemData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.disposables.CompositeDisposable

class SensitiveWordMgr {

	private val mDisposable = CompositeDisposable()

	fun sensitiveCheck(fmg: FragmentManager,
		text: String,
		abuseCallback: (status: Boolean) -> Unit
	) {
		JalvetecLogger.d("进行敏感词检测 => $text")
		mDisposable.add(RetrofitMgr.getCommonRetrofit().create(JalveTecApi.CommonApi::class.java)
				.sensitivewordCheck(text)
				.schedule()
				.subscribe({ result ->
					if (result.isSuccess()) {
						if (result.data.abuse) {
							// The callback fires before the dialog is shown.
							abuseCallback(true)
							val words = result.data.senswords
							showDialog(fmg, words)
						} else
							abuseCallback(false)
					} else abuseCallback(false)
				}, {
					abuseCallback(false)
					it.printStackTrace()
				}))
	}

	private fun showDialog(fmg: FragmentManager, datas: ArrayList<WordItemData>) {
		val words = ArrayList<String>()
		// Flattens every entry's word list into one list, keeping order and duplicates.
		datas.forEach {
			it.words.forEach { s ->
				words.add(s)
			}
		}
		val dialog = getDialogInstance(words)
		dialog.show(fmg, "sensitive")
	}

	fun disposable() {
		if (!mDisposable.isDisposed) {
			mDisposable.dispose()
		}
	}
}
