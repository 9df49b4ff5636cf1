// Stand-in for the Meiqia chat SDK's Glide 4 image loader. Plain: the chat screen shows no images.
package com.meiqia.meiqiasdk.imageloader;

public class MQGlideImageLoader4 extends MQImageLoader {
}
