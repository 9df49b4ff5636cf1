// Stand-in for Tencent QQ connect's UserInfo. Plain: it holds nothing.
package com.tencent.connect;


public class UserInfo {
}
