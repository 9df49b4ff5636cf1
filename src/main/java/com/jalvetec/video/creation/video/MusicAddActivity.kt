/*
 * Screen for adding audio that shows either a single local-music page or two share pages, chosen
 * by the int extra stored under MUSIC_TYPE. initView sets up the immersive status bar and reads
 * the type. It then fills a ViewPager2 adapter with MusicAddReviewFragment instances. For share
 * audio it also binds a TabLayout whose page 0 is labelled music and page 1 record. The view model
 * is an EmptyViewModel from the injected factory, and initData and initObserve do nothing.
 */
package com.jalvetec.video.creation.video

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.video.R
import com.jalvetec.video.vm.Injection

class MusicAddActivity : BaseVMActivity<EmptyViewModel>() {

    override fun getLayoutResId(): Int = R.layout.activity_music_add

    override fun initVM(): EmptyViewModel {
        val factory = Injection.provideViewModelFactory()
        return ViewModelProvider(this, factory)[EmptyViewModel::class.java]
    }

    /**
     * Defaults to LOCAL_MUSIC when the intent lacks the extra. Any other value, e.g. ONLINE_MUSIC
     * = 2, matches neither branch below, so the pager never gets an adapter.
     */
    private var mMusicType: Int = LOCAL_MUSIC

    private lateinit var mViewPagerAdapter: ViewPagerFragmentStateAdapter

    override fun initView() {
        val bar = ImmersionBar.with(this)
        bar.titleBar(R.id.title_bar)
        bar.statusBarColor(R.color.black)
        bar.statusBarDarkFont(false)
        bar.init()
        intent?.let {
            mMusicType = it.getIntExtra(MUSIC_TYPE, LOCAL_MUSIC)
        }

        mViewPagerAdapter = ViewPagerFragmentStateAdapter(supportFragmentManager, lifecycle)

        // Local mode has one page, so the tabs are hidden because there is nothing to switch
        // between.
        if (mMusicType == LOCAL_MUSIC) {
            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.local_music)
            val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
            tabLayout.visibility = View.GONE
            mViewPagerAdapter.mData.add(MusicAddReviewFragment.getInstance(LOCAL_MUSIC))

            val viewPager = findViewById<ViewPager2>(R.id.vp)
            viewPager.adapter = mViewPagerAdapter
        } else if (mMusicType == SHARE_AUDIO) {
            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.share_audio)
            val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
            tabLayout.visibility = View.VISIBLE
            mViewPagerAdapter.mData.add(MusicAddReviewFragment.getInstance(SHARE_MUSIC))
            mViewPagerAdapter.mData.add(MusicAddReviewFragment.getInstance(SHARE_RECORD))

            val viewPager = findViewById<ViewPager2>(R.id.vp)
            viewPager.adapter = mViewPagerAdapter
            // With two pages, a limit of 2 keeps both share pages alive, so switching tabs does
            // not recreate them.
            viewPager.offscreenPageLimit = 2

            val tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager, object : TabLayoutMediator.TabConfigurationStrategy{
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                    // Tab labels follow mData order: position 0 holds the SHARE_MUSIC fragment and
                    // position 1 the SHARE_RECORD fragment.
                    tab.text = if(position == 0) getString(R.string.music) else getString(R.string.record)
                }
            })
            tabLayoutMediator.attach()
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
    }

    override fun initData() {
    }

    override fun initObserve() {
    }

    /**
     * Returns the prebuilt fragments held in mData. The list is filled before the adapter is set
     * on the pager, and nothing notifies the adapter of later changes.
     */
    class ViewPagerFragmentStateAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fragmentManager, lifecycle){

        var mData = mutableListOf<MusicAddReviewFragment>()

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun createFragment(position: Int): MusicAddReviewFragment {
            return mData[position]
        }
    }

    /**
     * MUSIC_TYPE values select the screen mode, while SHARE_MUSIC and SHARE_RECORD are the types
     * handed to each share page's fragment.
     */
    companion object{
        /** 本地音乐*/
        const val LOCAL_MUSIC = 1
        /** 在线音乐*/
        const val ONLINE_MUSIC = 2
        /** 分享音频*/
        const val SHARE_AUDIO = 3

        const val MUSIC_TYPE = "music_type"
        /** 分享音乐*/
        const val SHARE_MUSIC = 4
        /** 分享录音*/
        const val SHARE_RECORD = 5
    }
}
