/*
 * Tests the WeChat path with the WeChat package installed. WXAPIFactory.createWXAPI returns one
 * mock IWXAPI that reports the app as present and registers and sends successfully. The mock's
 * handleIntent rebuilds a PayResp from the intent's extras and calls onResp, so answer() can act
 * as WeChat returning to WXPayEntryActivity. The tests check the PayReq fields sent, that only the
 * matching answer reaches the page and only once, that coming back without an answer gives
 * pending, and the refusals.
 */
package com.selvarel.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.webkit.JavaScriptReplyProxy;

import com.selvarel.mall.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;

/**
 * The WeChat app is stood in by a static mock of WXAPIFactory.createWXAPI.
 */
public class WechatTest extends ShopPageTest
{
  static final String APP_ID="wx0123456789abcdef";
  static final String PREPAY_ID="wx201410272009395522657a690389285100";

  IWXAPI wechat=mock(IWXAPI.class);
  MockedStatic<WXAPIFactory> factory;

  static String order(String id,String appId)
  {
    // orderInfo here is a nested object, unlike Alipay's string. appId is the field that the tests
    // vary.
    return "{'requestId':'"+id+"','method':'wechat','orderInfo':{'appId':'"+appId+
      "','partnerId':'1900000109','prepayId':'"+PREPAY_ID+"','nonceStr':'5K8264ILTKCH16CQ',"+
      "'timeStamp':'1412000000','packageValue':'Sign=WXPay','sign':'C380BEC2BFD727A4'}}";
  }

  @Before
  public void installWechat()
  {
    install("com.tencent.mm");
    factory=mockStatic(WXAPIFactory.class);
    // Every createWXAPI call, including the one in WXPayEntryActivity, returns this same mock.
    factory.when(() -> WXAPIFactory.createWXAPI(any(),anyString(),anyBoolean())).thenReturn(wechat);
    when(wechat.isWXAppInstalled()).thenReturn(true);
    when(wechat.registerApp(anyString())).thenReturn(true);
    when(wechat.sendReq(any())).thenReturn(true);
    // Turns the launch intent's extras back into a PayResp and hands it to the handler passed in,
    // which is the entry activity.
    when(wechat.handleIntent(any(),any())).thenAnswer(call -> {
      ((IWXAPIEventHandler)call.getArgument(1)).onResp(
        new PayResp(((Intent)call.getArgument(0)).getExtras()));
      return true;
    });
  }

  @After
  public void closeWechat()
  {
    factory.close();
  }

  /** WeChat opens WXPayEntryActivity with its answer. */
  WXPayEntryActivity answer(String id,int errCode)
  {
    PayResp response=new PayResp();
    response.errCode=errCode;
    // extData carries the request id, as handsOrderToWechat shows the bridge sets it when sending.
    response.extData=id;
    response.prepayId=PREPAY_ID;
    Bundle bundle=new Bundle();
    response.toBundle(bundle);
    // create() alone runs onCreate, which handles the intent and calls finish().
    return Robolectric.buildActivity(WXPayEntryActivity.class,new Intent().putExtras(bundle))
      .create().get();
  }

  @Test
  public void handsOrderToWechat()
  {
    JavaScriptReplyProxy reply=post(order("request1",APP_ID));
    ArgumentCaptor<PayReq> request=ArgumentCaptor.forClass(PayReq.class);
    verify(wechat).sendReq(request.capture());
    PayReq sent=request.getValue();
    assertEquals(
      List.of(APP_ID,"1900000109",PREPAY_ID,"5K8264ILTKCH16CQ","1412000000","Sign=WXPay",
        "C380BEC2BFD727A4","request1"),
      List.of(sent.appId,sent.partnerId,sent.prepayId,sent.nonceStr,sent.timeStamp,
        sent.packageValue,sent.sign,sent.extData));
    // Sending an order stores its appId, which WXPayEntryActivity reads later.
    assertEquals(APP_ID,NativeAppPayments.lastWechatAppId(activity));
    // No reply yet: the page hears back only when WeChat answers or the activity resumes.
    verifyNoInteractions(reply);
  }

  @Test
  public void answerReachesPageOnce()
  {
    Object[][] cases={{0,"success",""},{-2,"cancel",""},{-1,"fail","微信未完成支付，请查询订单状态"}};
    for(Object[] expected:cases)
    {
      JavaScriptReplyProxy reply=post(order("request1",APP_ID));
      // An answer with a different request id is ignored.
      answer("request2",0);
      verifyNoInteractions(reply);
      WXPayEntryActivity entry=answer("request1",(int)expected[0]);
      assertTrue(entry.isFinishing());
      // The entry activity built its API object with the app id stored by the last order.
      factory.verify(() -> WXAPIFactory.createWXAPI(entry,APP_ID,true));
      // A repeat answer for request1 is ignored, so assertReply still finds exactly one message.
      answer("request1",0);
      assertReply(reply,"request1",(String)expected[1],(String)expected[2]);
    }
  }

  @Test
  public void backFromWechatWithoutAnswerIsPending()
  {
    JavaScriptReplyProxy reply=post(order("request1",APP_ID));
    // Pausing and resuming with no answer gives pending, and the later answer adds nothing.
    controller.pause().resume();
    answer("request1",0);
    assertReply(reply,"request1","pending","");
  }

  @Test
  public void refusesBadAppIdFailedHandoffAndMissingWechat()
  {
    // A short appId is refused as invalid before any request is sent.
    assertReply(post(order("request1","wx0123")),"request1","fail","原生支付参数无效，请重新发起支付");
    // From here on, sendReq reports failure.
    when(wechat.sendReq(any())).thenReturn(false);
    assertReply(post(order("request2",APP_ID)),"request2","fail","未能唤起微信支付，请核对应用配置");
    shadowOf(activity.getPackageManager()).removePackage("com.tencent.mm");
    assertReply(post(order("request3",APP_ID)),"request3","fail","请先安装微信");
  }
}
