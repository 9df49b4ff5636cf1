package com.jalvetec.video.subtitle.widgets

/**
 * Button type code for play. Each type code must stay distinct from the others.
 */
const val BTN_TYPE_PLAY = 1
const val BTN_TYPE_EDIT = 2
