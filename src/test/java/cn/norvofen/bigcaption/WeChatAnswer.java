package cn.norvofen.bigcaption;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** The intent the WeChat app starts the app's entry activity with to answer a request. */
public final class WeChatAnswer {

    private WeChatAnswer() {
    }

    /** The response (its bundle also names the command), WeChat's token, the message and its checksum. */
    public static Intent intent(Context from, Class<?> entry, BaseResp resp, String content, int sdkVersion) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        return new Intent(from, entry).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, "com.tencent.mm"));
    }
}
