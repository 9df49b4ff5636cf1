/*
 * Has the same fields as SplashAdEntity but is a separate type, so neither can be passed where the
 * other is expected.
 */
package com.jalvetec.business.data

class SplashEntity(var androidUrl:String,var startTime:String,var linkUrl:String?,var endTime:String,var duration:String)
