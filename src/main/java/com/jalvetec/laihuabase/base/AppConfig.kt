package com.jalvetec.laihuabase.base

open class AppConfig {
    /**
     * When true, the activity is registered on RxBus in onCreate and unregistered in onDestroy.
     */
    var isApplyRxBus = true
    var isPermissions = false

    /** Other names callers use for the two flags above. */
    var applyRxBus: Boolean
        @JvmName("applyRxBusOf") get() = isApplyRxBus
        @JvmName("applyRxBusTo") set(value) { isApplyRxBus = value }
    var permissions: Boolean
        @JvmName("permissionsOf") get() = isPermissions
        @JvmName("permissionsTo") set(value) { isPermissions = value }

    @JvmName("putApplyRxBus")
    fun setApplyRxBus(value: Boolean) { isApplyRxBus = value }

    @JvmName("putPermissions")
    fun setPermissions(value: Boolean) { isPermissions = value }
}
