package com.jalvetec.linx.mediakit

/** The same frame reader as com.linx.mediakit.VideoKit; the render decorator imports it by this name. */
typealias VideoKit = com.linx.mediakit.VideoKit
