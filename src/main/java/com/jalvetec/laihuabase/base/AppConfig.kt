/*
 * Shared flags: event bus registration on by default, permissions off.
 */
package com.jalvetec.laihuabase.base

open class AppConfig {
    var isApplyRxBus = true
    var isPermissions = false
}
