// Stand-in for the WeChat open SDK's request base.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
    public String openId;

    public boolean checkArgs() {
        return true;
    }
}
