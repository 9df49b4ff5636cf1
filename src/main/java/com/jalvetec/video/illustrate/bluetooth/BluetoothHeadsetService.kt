/*
 * Tracks Bluetooth headset connection changes for bound clients. onCreate registers a receiver for
 * headset connection-state broadcasts, and onDestroy unregisters it. On each broadcast, the
 * receiver reads the HEADSET profile state from the default adapter and forwards it to the
 * listener held by the binder. onBind returns that binder, so a bound client can poll
 * isConnectedBluetoothHeadset or set a listener. Broadcasts that arrive before a listener is set
 * are only logged.
 */
package com.jalvetec.video.illustrate.bluetooth

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder

import com.jalvetec.xlog.JalvetecLogger

class BluetoothHeadsetService : Service() {

    private val mBinder = BluetoothHeadsetBinder()

    private val mBluetoothHeadsetStatusBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            JalvetecLogger.d(TAG, intent?.toString())
            when (intent?.action) {
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    // The state is read from the adapter rather than from the intent extras, so
                    // the listener always gets the current profile-wide state, not one device's
                    // transition.
                    val state = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET)
                    // A safe call is used, so nothing is delivered while no listener has been set.
                    mBinder.listener?.onConnectionState(state)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(mBluetoothHeadsetStatusBroadcastReceiver, IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
    }

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    interface IConnectionStateListener {
        /**
         * 适时调用 BluetoothProfile.STATE_CONNECTED  STATE_CONNECTING STATE_DISCONNECTED STATE_DISCONNECTING 判断蓝牙连接状态
         */
        fun onConnectionState(state: Int)
    }

    /**
     * 调用方可以单独使用的方法
     * 判断设备连接状态 {@link #isConnectedBluetoothHeadset()}
     */
    class BluetoothHeadsetBinder : Binder() {

        /**
         * Only one listener is held; each setConnectionStateListener call replaces the previous
         * one.
         */
        var listener: IConnectionStateListener? = null

        fun isConnectedBluetoothHeadset(): Boolean {
            // With no default adapter, the check reports false instead of querying.
            var bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            // The result is true only when the adapter is enabled and the HEADSET profile reports
            // STATE_CONNECTED; STATE_CONNECTING counts as false.
            return bluetoothAdapter.isEnabled && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
        }

        fun setConnectionStateListener(listener: IConnectionStateListener) {
            this.listener = listener
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mBluetoothHeadsetStatusBroadcastReceiver)
    }

    companion object {
        private const val TAG = "BluetoothHeadsetService"
    }
}
