/*
 * Passes each intent that opens this page to the WeChat SDK and turns a successful authorization
 * response into a pending login event. onResp stores the event in a field and onDestroy posts it,
 * so the finish() call on each path both closes the page and triggers delivery. Failed, cancelled
 * or non-authorization responses close the page without posting anything.
 */
package cn.norvofen.bigcaption.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.norvofen.bigcaption.event.WxLoginEvent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信回调页面（授权登录）。微信带着 SendAuth.Resp 打开本页，授权成功时把 code/lang/state
 * 作为 WxLoginEvent 交给 LoginActivity，然后关闭本页。
 * LoginActivity 只在 onResume 到 onStop 之间注册 EventBus，所以事件在本页销毁时才发出，
 * 那时 LoginActivity 已回到前台。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent.
     */
    private IWXAPI api;

    /**
     * Set only by a successful authorization and cleared once posted, so it is posted at most
     * once.
     */
    private WxLoginEvent loginEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // An intent the SDK does not recognise closes the page straight away.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the latest intent as well.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started by WeChat are not handled here; the page just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Errors, cancellations and other response types leave the event null.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            loginEvent = new WxLoginEvent(authResp.code, authResp.lang, authResp.state);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginEvent != null) {
            EventBus.getDefault().post(loginEvent);
            loginEvent = null;
        }
    }
}
