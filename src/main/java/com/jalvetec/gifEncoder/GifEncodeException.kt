package com.jalvetec.gifEncoder

/** A frame could not be encoded into the GIF (bad size, closed encoder ...). */
class GifEncodeException(message: String, cause: Throwable? = null) : Exception(message, cause)
