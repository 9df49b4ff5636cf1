// Stand-in for the Meiqia chat SDK's image loader type.
package com.meiqia.meiqiasdk.imageloader;

public abstract class MQImageLoader {
}
