/*
 * Extension helpers that read and flip pay, background, like, favorite and purchase state on a
 * template record. Toggles change the record in place and keep each counter in step with its
 * marker field.
 */
package com.jalvetec.business.data

import com.jalvetec.laihuabase.constants.ValueOf

/**
 * Any positive payType counts as VIP, while isFree needs exactly zero, so a negative payType is
 * neither.
 */
fun TemplateData.isVip() = payType > 0
fun TemplateData.isBackgroundType(): Boolean{
    return fileType == ValueOf.ElementFileType.BACKGROUND_VIDEO.type || fileType == ValueOf.ElementFileType.BACKGROUND_IMG.type
}

fun TemplateData.isVideoBackgroundType(): Boolean{
    return fileType == ValueOf.ElementFileType.BACKGROUND_VIDEO.type
}

fun TemplateData.isGreat() = this.great != null
/**
 * Clearing great decrements timesOfGreat and setting it increments, so repeated calls alternate.
 */
fun TemplateData.toggleGreat() {
    if (isGreat()) {
        this.great = null
        this.timesOfGreat -= 1
    } else {
        this.great = GreatData(this.id)
        this.timesOfGreat += 1
    }
}
fun TemplateData.isFree(): Boolean {
    return payType == 0
}
fun TemplateData.isCollection() = this.f != null

/**
 * The marker f is any non-null object, because isCollection checks only for null.
 */
fun TemplateData.toggleCollection() {
    if (isCollection()) {
        f = null
        timesOfFavorite -= 1
    } else {
        f = Any()
        timesOfFavorite += 1
    }
}
fun TemplateData.isBuyTemplate() = this.tt != null

/**
 * Any non-null tt, even an empty string, makes isBuyTemplate true.
 */
fun TemplateData.setTemplateBuy() {
    this.tt = ""
}

/**
 * Writes favorites, not f, so isCollection is unaffected.
 */
fun TemplateData.setCollection(isCollection: Boolean) {
    favorites = if (isCollection) 1 else null
}
