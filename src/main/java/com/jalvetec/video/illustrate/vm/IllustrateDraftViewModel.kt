/*
 * Runs illustrate-draft requests through IllustrateDraftBusiness and IllustrateModelMgr, adding
 * every subscription to mCompositeDisposable, and hands results to the UI by setting the LiveData
 * fields below. Requests that show a loading state call setLoadingState first; their success and
 * error callbacks then close it with setDismissLoadingState, and errors pass along their message.
 * Saving also writes the returned draft id and title into IllustrateModelMgr. ByteDance effect
 * setup is guarded by the tryingByteDance flag, so only one init runs at a time.
 */
package com.jalvetec.video.illustrate.vm

import android.content.Context
import android.graphics.Bitmap
import android.view.View

import androidx.lifecycle.MutableLiveData

import com.jalvetec.business.data.illustrate.IllustrateDraftEntity
import com.jalvetec.business.illusrate.IllustrateDraftBusiness
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseViewModel
import com.jalvetec.laihuabase.illustrate.IllustrateModelMgr
import com.jalvetec.laihuabase.illustrate.effect.base.ByteDanceEffectProxy
import com.jalvetec.laihuabase.model.illustrate.IllustrateDraftModel
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class IllustrateDraftViewModel(private val mBusiness: IllustrateDraftBusiness) : BaseViewModel() {
    val mSaveAndCloseObserver = MutableLiveData<Boolean>()
    val mIllustrateDraftPlatformObserver = MutableLiveData<Int>(0)
    val mIllustrateDraftListObserver = MutableLiveData<MutableList<IllustrateDraftEntity>>()
    /**
     * The first element is the id passed to requestIllustrateDraftDetail, not a value taken from
     * the response.
     */
    val mIllustrateDraftModelObserver = MutableLiveData<Pair<String, IllustrateDraftModel>>()
    /**
     * The first element is a list position; a save with goPreview posts position 0.
     */
    val mIllustrateDraftTitleObserver = MutableLiveData<Pair<Int, String>>()
    val mRefreshObserver = MutableLiveData<Boolean>()
    val mIllustrateDraftDeletePositionObserver = MutableLiveData<Int>()
    val mSelectedSceneCover = MutableLiveData<Bitmap>()
    //资源下载完成的监听
    val mInitFinishIntoTypeObserver = MutableLiveData<Int>()
    val mIllDraftTotalNum = MutableLiveData<Int>()

    /**
     * The error callback is empty, so a failed page posts nothing and observers keep the last
     * list.
     */
    fun requestIllustrateDraftList(platform: Int, pageNum: Int, currentEndTime: Long) {
        mCompositeDisposable.add(mBusiness.requestIllustrateDraftList(platform, pageNum, currentEndTime)
            .subscribe(Consumer {
                mIllustrateDraftListObserver.value = it.data
            }, Consumer {

            })
        )
    }

    fun requestIllustrateDraftDetail(id: String, platform: Int) {
        setLoadingState()
        mCompositeDisposable.add(mBusiness.requestIllustrateDraftDetail(id, platform)
            .subscribe(Consumer {
                setDismissLoadingState()
                mIllustrateDraftModelObserver.value = Pair(id, it.data)
            }, Consumer {
                setDismissLoadingState(it.message)
            })
        )
    }

    /**
     * The progress callback defaults to a no-op and is passed straight to the business layer.
     */
    fun requestUploadIllustrateDraft(id: String, progress: (Int, Int) -> Unit = {p,s->}) {
        mCompositeDisposable.add(mBusiness.requestUploadIllustrateDraft(id, progress)
            .subscribe(Consumer {
                setDismissLoadingState()
                JalvetecLogger.d(TAG, "上传Soom草稿成功")
                // A successful upload only signals a refresh; the list is not patched in place.
                mRefreshObserver.value = true
            }, Consumer {
                setDismissLoadingState(it.message)
            })
        )
    }

    /**
     * draftId may be null; the saved draft's id comes back in the response and is stored in
     * IllustrateModelMgr.
     */
    fun requestSaveIllustrateDraft(draftId: String?, model: IllustrateDraftModel, close: Boolean = false, vCover: View? = null,goPreview:Boolean=false) {
        setLoadingState()
        mCompositeDisposable.add(mBusiness.requestSaveIllustrateDraft(draftId, model, vCover).subscribe(
            Consumer {
                setDismissLoadingState()
                if (goPreview){
                    mIllustrateDraftTitleObserver.value = Pair(0, it.data.title)
                }
                IllustrateModelMgr.setDraftId(it.data.id)
                IllustrateModelMgr.mDraftTitle = it.data.title
                // Posted last, so an observer reacting to it already sees the new id and title in
                // IllustrateModelMgr; false is still posted and still notifies.
                mSaveAndCloseObserver.value = close
            },
            Consumer {
                setDismissLoadingState(it.message)
            }))
    }

    fun requestDeleteIllustrateDraft(id: String, platform: Int, position: Int) {
        mCompositeDisposable.add(mBusiness.requestDeleteIllustrateDraft(id, platform)
            .subscribe(Consumer {
                // The position echoes the caller's argument, so the observer can remove that row
                // without reloading.
                mIllustrateDraftDeletePositionObserver.value = position
            }, Consumer {
                setDismissLoadingState(it.message)
            })
        )
    }

    fun requestModifyIllustrateDraftTitle(id: String, platform: Int, title: String, position: Int) {
        mCompositeDisposable.add(mBusiness.requestModifyIllustrateDraftTitle(id, platform, title)
            .subscribe(Consumer {
                // Posts the title the caller sent, since the success payload is not read.
                mIllustrateDraftTitleObserver.value = Pair(position, title)
            }, Consumer {
                setDismissLoadingState(it.message)
            })
        )
    }

    fun requestCopyIllustrateDraft(id: String, platform: Int) {
        mCompositeDisposable.add(mBusiness.requestCopyIllustrateDraft(id, platform)
            .subscribe(Consumer {
                mRefreshObserver.value = true
            }, Consumer {
                setDismissLoadingState(it.message)
            })
        )
    }

    fun requestDownloadInitDraftResource(intoType: Int) {
        setLoadingState(getS(R.string.resource_downloading))
        // The download progress is ignored; only completion or failure matters here.
        mCompositeDisposable.add(IllustrateModelMgr.downLoadRes { _, _ -> }
            .subscribe(Consumer {
                setDismissLoadingState()
                // Echoes intoType so the observer knows which entry flow the finished download was
                // for.
                mInitFinishIntoTypeObserver.value = intoType
            }, Consumer {
                setDismissLoadingState(it.message)
            }))
    }
    fun requestIllDraftTotalNum() {
        mCompositeDisposable.add(mBusiness.requestIllDraftTotal()
            .subscribe(Consumer {
                mIllDraftTotalNum.value = it.data
            }, Consumer {

            })
        )
    }

    /**
     * First element is the userAction flag of the call that started the init; second is whether
     * the init succeeded.
     */
    val mByteDanceInitObserver = MutableLiveData<Pair<Boolean,Boolean>>()
    private var tryingByteDance = false

    fun requestTryInitByteDance(context: Context, userAction: Boolean = false) {
        if (userAction) {
            toastS(R.string.creating_illustrate_need_resource)
            setLoadingState()
        }
        // The toast and loading come before this guard, so a user tap during a running init still
        // shows them. That running init's callbacks then dismiss the loading and post its own
        // userAction flag. For example, a call with false is running and a tap with true arrives:
        // the result is Pair(false, true).
        if (tryingByteDance) return
        tryingByteDance = true
        mCompositeDisposable.add(
                schedule(ByteDanceEffectProxy(context).tryInitProvider())
                        .subscribe(Action {
                            setDismissLoadingState()
                            // Cleared on both success and failure so a later call can try again.
                            tryingByteDance = false
                            mByteDanceInitObserver.value = Pair(userAction,true)
                        }, Consumer {
                            setDismissLoadingState()
                            tryingByteDance = false
                            mByteDanceInitObserver.value = Pair(userAction,false)
                        })
        )
    }
}
