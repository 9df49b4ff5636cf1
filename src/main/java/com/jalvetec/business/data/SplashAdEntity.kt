/*
 * Holds splash ad fields as mutable strings, with linkUrl the only nullable one; it is not a data
 * class, so instances compare by reference.
 */
package com.jalvetec.business.data

class SplashAdEntity(var androidUrl:String,var startTime:String,var linkUrl:String?,var endTime:String,var duration:String) {
}
