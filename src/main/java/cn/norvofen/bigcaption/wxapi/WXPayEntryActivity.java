/*
 * Passes each intent that opens this page to the WeChat SDK and sends payment results back to the
 * page that started the payment. The extData string chooses which page receives them. Results
 * whose type is not a WeChat payment, or whose extData matches neither value, are dropped, and
 * every response ends with this page closing.
 */
package cn.norvofen.bigcaption.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.norvofen.bigcaption.activities.PayActivity;
import cn.norvofen.bigcaption.activities.VipActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调页面。按 PayReq 的 extData 把结果交回发起支付的页面：
 * "payForAsr" → PayActivity，"payForVip" → VipActivity，
 * 通过 onNewIntent 带上 responseType（5 = 微信支付）和 responseErrCode（0 成功，-1 错误，-2 取消）。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate and reused by onNewIntent for later callbacks.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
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
        // Requests started by WeChat are not handled; the page just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only payment responses are forwarded; any other type only closes the page.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // extData is read only from a PayResp; anything else gives null, so there is no
            // target.
            String extData = resp instanceof PayResp ? ((PayResp) resp).extData : null;
            Class<?> target = null;
            if ("payForAsr".equals(extData)) {
                target = PayActivity.class;
            } else if ("payForVip".equals(extData)) {
                target = VipActivity.class;
            }
            if (target != null) {
                // 回到已打开的支付页，由它的 onNewIntent 处理结果
                Intent intent = new Intent(this, target);
                // With both flags, the activities above an open target are cleared and the
                // existing instance receives the intent instead of a new one being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Inside this branch the type is always COMMAND_PAY_BY_WX.
                intent.putExtra("responseType", resp.getType());
                intent.putExtra("responseErrCode", resp.errCode);
                startActivity(intent);
            }
        }
        finish();
    }
}
