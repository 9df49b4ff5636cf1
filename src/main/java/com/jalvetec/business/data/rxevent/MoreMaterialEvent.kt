package com.jalvetec.business.data.rxevent

/**
 * Sent when an item of the "more material" list is picked; screens that only lead there close.
 */
class MoreMaterialEvent
