/*
 * Serializable intent payload holding the cover image file path and the page name.
 */
package com.jalvetec.video.share

import java.io.Serializable

class PosterShareData(val cover: String, val pageName: String) : Serializable {

}
