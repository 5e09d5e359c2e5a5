/*
 * Receives WeChat's payment answer. onCreate builds an API object with the app id that
 * NativeAppPayments last stored, lets it read the launching intent and call back onResp, then
 * finishes at once. Only PayResp answers go on to NativeAppPayments, and requests are ignored.
 */
package com.selvarel.mall.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.selvarel.mall.NativeAppPayments;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this activity, under the name its SDK fixes, with the payment's answer.
 */
public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    WXAPIFactory.createWXAPI(this,NativeAppPayments.lastWechatAppId(this),true).
      handleIntent(getIntent(),this);
    finish();
  }

  @Override
  public void onReq(BaseReq request)
  {
  }

  @Override
  public void onResp(BaseResp response)
  {
    if(response instanceof PayResp)
      NativeAppPayments.onWechatResult((PayResp)response);
  }
}
