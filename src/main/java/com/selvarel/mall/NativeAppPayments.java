/*
 * Receives payment requests that the web page posts over a WebView message listener, validates
 * their JSON, and starts either an Alipay pay task on a background thread or a WeChat Pay request
 * through its app API. Each accepted request becomes the single in-progress attempt held by the
 * NativePaymentSession. Every outcome reaches the page as a JSON reply with requestId, status and
 * message, posted through the reply proxy stored on that attempt. WeChat results arrive later
 * through the static onWechatResult, which finds this instance via the weak active reference. The
 * host must forward pause, resume and close calls so that a handed-off WeChat attempt can end as
 * pending and the listener is removed.
 */
package com.selvarel.mall;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the web page to the native Alipay and WeChat Pay SDKs
 * and translates their results back to the page.
 */
public final class NativeAppPayments
{
  private static final String BRIDGE = "SelvarelNativePayment";

  private static final String ORIGIN = "https://shop.example";
  private final Activity activity;
  private final WebView webView;
  /**
   * One thread runs the blocking Alipay calls in order, off the UI thread; their results are
   * posted back with runOnUiThread before finish touches the session.
   */
  private final ExecutorService executor=Executors.newSingleThreadExecutor();
  private final NativePaymentSession<JavaScriptReplyProxy> payments=new NativePaymentSession<>();
  /**
   * Set by close; once true, new messages, finish and respond all do nothing.
   */
  private boolean closed;

  /**
   * Weak handle the static WeChat callback uses to reach the latest instance, so it does not hold
   * that instance alive.
   */
  private static WeakReference<NativeAppPayments> active=new WeakReference<>(null);
  NativeAppPayments(Activity activity,WebView webView,BooleanSupplier appResumed)
  {
    this.activity=activity;
    this.webView=webView;
    // The most recently constructed instance replaces any earlier one as the target of
    // onWechatResult.
    active=new WeakReference<>(this);
    if(!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    WebViewCompat.addWebMessageListener(webView,BRIDGE,Collections.singleton(ORIGIN),
      (view,message,sourceOrigin,isMainFrame,reply)->{
      // Messages are dropped unless they come from the main frame of the accepted origin, while
      // the app reports itself resumed and this instance is open.
      if(!isMainFrame||!trustedOrigin(sourceOrigin)||!appResumed.getAsBoolean()||closed) return;
      try
      {
        begin(message.getData(),reply);
      }
      catch(IllegalStateException ignored)
      {
      }
    });
  }

  private static boolean trustedOrigin(Uri source)
  {
    return "https".equals(source.getScheme())&&
      "shop.example".equals(source.getHost())&&
      (source.getPort()==-1||source.getPort()==443);
  }

  private void begin(String body,JavaScriptReplyProxy reply)
  {
    // Null bodies or bodies over 40000 characters are dropped without a reply, because no
    // requestId is known yet.
    if(body==null||body.length()>40000) return;
    String requestId=null;
    try
    {
      JSONObject json=new JSONObject(body);
      requestId=text(json,"requestId",80);
      // A malformed id ends handling silently, since a reply needs a requestId of 8 to 80
      // characters matching this pattern.
      if(!requestId.matches("[A-Za-z0-9_-]{8,80}")) return;
      // Only one attempt may run at a time, so a second request gets a fail reply while the first
      // is unresolved.
      if(payments.current()!=null)
      {
        respond(reply,requestId,"fail","有一笔支付正在处理中，请先查询订单状态");
        return;
      }
      String method=text(json,"method",10);
      if("alipay".equals(method))
      {
        String orderInfo=text(json,"orderInfo",32768);
        // Shape check of the signed order string: app_id must be the first or a later parameter,
        // and the app pay method and a sign parameter must be present; a failure goes to the catch
        // below.
        if(!(orderInfo.startsWith("app_id=")||orderInfo.contains("&app_id="))||
          !orderInfo.contains("method=alipay.trade.app.pay")||
          !orderInfo.contains("&sign="))
          throw new JSONException("Invalid Alipay parameters");
        if(!installed("com.eg.android.AlipayGphone"))
        {
          respond(reply,requestId,"fail","请先安装支付宝");
          return;
        }
        // The attempt is recorded before the background task starts, so later requests are
        // rejected while it runs; Alipay has no prepay id.
        NativePaymentSession.Attempt attempt=payments.begin(requestId,method,null,reply);
        if(attempt==null)
        {
          respond(reply,requestId,"fail","有一笔支付正在处理中，请先查询订单状态");
          return;
        }
        executor.execute(() -> {
          try
          {
            Map<String,String> result=new PayTask(activity).payV2(orderInfo,true);
            String code=result.get("resultStatus");
            // Maps 9000 to success, 6001 to cancel, 8000 or 6004 to pending, and anything else,
            // including a missing value, to fail; only fail carries a message.
            String status="9000".equals(code)?"success":
              "6001".equals(code)?"cancel":
              ("8000".equals(code)||"6004".equals(code))?"pending":"fail";
            // If close ran in between, or the attempt was already taken, finish sends nothing.
            activity.runOnUiThread(() -> finish(
              attempt.requestId,
              status,
              "fail".equals(status)?"支付宝未完成支付，请查询订单状态":""
            ));
          }
          catch(RuntimeException ignored)
          {
            activity.runOnUiThread(() -> finish(
              attempt.requestId,
              "fail",
              "未能完成支付宝支付，请查询订单状态"
            ));
          }
        });
      }
      else if("wechat".equals(method))
      {
        // A missing or non-object orderInfo throws JSONException and is answered by the catch
        // below.
        startWechat(requestId,json.getJSONObject("orderInfo"),reply);
      }
      else
      {
        respond(reply,requestId,"fail","不支持的原生支付方式");
      }
    }
    catch(JSONException|IllegalArgumentException ignored)
    {
      // Parse and validation failures get a reply only when a well-formed requestId was read
      // before the failure.
      if(requestId!=null&&requestId.matches("[A-Za-z0-9_-]{8,80}"))
        respond(reply,requestId,"fail","原生支付参数无效，请重新发起支付");
    }
  }

  private void startWechat(
    String id,JSONObject order,JavaScriptReplyProxy reply
  )throws JSONException
  {
    PayReq request=new PayReq();
    request.appId=text(order,"appId",18);
    request.partnerId=text(order,"partnerId",32);
    request.prepayId=text(order,"prepayId",1024);
    request.nonceStr=text(order,"nonceStr",1024);
    request.timeStamp=text(order,"timeStamp",13);
    request.packageValue=text(order,"packageValue",32);
    request.sign=text(order,"sign",1024);
    // The page's requestId travels in extData so that the callback can be matched back to this
    // attempt.
    request.extData=id;
    // Accepted values: appId is wx plus 16 hex digits, partnerId is 6 to 32 digits, timeStamp is 9
    // to 13 digits, and packageValue is exactly Sign=WXPay.
    if(
      !request.appId.matches("wx[0-9a-fA-F]{16}")||
      !request.partnerId.matches("[0-9]{6,32}")||
      !request.timeStamp.matches("[0-9]{9,13}")||
      !"Sign=WXPay".equals(request.packageValue)
    )
      throw new JSONException("Invalid WeChat parameters");
    if(order.has("signType"))
    {
      request.signType=text(order,"signType",3);
      if(!"RSA".equals(request.signType)&&!"MD5".equals(request.signType))
        throw new JSONException("Invalid signature type");
    }
    if(!installed("com.tencent.mm"))
    {
      respond(reply,id,"fail","请先安装微信");
      return;
    }
    IWXAPI api=WXAPIFactory.createWXAPI(activity,request.appId,true);
    if(!api.isWXAppInstalled()||!api.registerApp(request.appId))
    {
      respond(reply,id,"fail","微信应用配置未完成，请联系商家");
      return;
    }
    // The app id is saved for lastWechatAppId before begin runs, so it is written even if begin
    // then rejects the request.
    activity.getSharedPreferences("native_payment",Context.MODE_PRIVATE).edit().
      putString("wechat_app_id",request.appId).apply();
    if(payments.begin(id,"wechat",request.prepayId,reply)==null)
    {
      respond(reply,id,"fail","有一笔支付正在处理中，请先查询订单状态");
      return;
    }
    try
    {
      // Handoff is marked only after sendReq succeeds, which lets a later pause and resume report
      // the attempt as pending.
      if(!api.sendReq(request))
        finish(id,"fail","未能唤起微信支付，请核对应用配置");
      else
        payments.markHandedOff(id);
    }
    catch(RuntimeException ignored)
    {
      finish(id,"fail","未能唤起微信支付，请核对应用配置");
    }
  }

  /**
   * Returns the app id saved by the last WeChat request that passed registration, or an empty
   * string.
   */
  public static String lastWechatAppId(Context context)
  {
    return context.getSharedPreferences(
      "native_payment",Context.MODE_PRIVATE
    ).getString("wechat_app_id","");
  }

  public static void onWechatResult(PayResp response)
  {
    NativeAppPayments current=active.get();
    if(current==null) return;
    current.activity.runOnUiThread(() -> {
      // Responses whose extData or prepayId do not match the current WeChat attempt are ignored.
      if(!current.payments.matchesWechatCallback(response.prepayId,response.extData)) return;
      NativePaymentSession.Attempt attempt=current.payments.current();
      // ERR_OK maps to success, user cancel maps to cancel, and every other code maps to fail.
      String status=response.errCode==BaseResp.ErrCode.ERR_OK?"success":
        response.errCode==BaseResp.ErrCode.ERR_USER_CANCEL?"cancel":"fail";
      current.finish(
        attempt.requestId,
        status,
        "fail".equals(status)?"微信未完成支付，请查询订单状态":""
      );
    });
  }

  private boolean installed(String packageName)
  {
    try
    {
      activity.getPackageManager().getPackageInfo(packageName,0);
      return true;
    }
    catch(PackageManager.NameNotFoundException ignored)
    {
      return false;
    }
  }

  /**
   * Absent or non-string values, empty strings, strings over maxLength, and strings with any ISO
   * control character all throw; for example, a 14-digit timeStamp exceeds its limit of 13.
   */
  private static String text(JSONObject json,String name,int maxLength)
    throws JSONException
  {
    Object value=json.opt(name);
    if(!(value instanceof String)) throw new JSONException("Invalid field");
    String result=(String)value;
    if(result.isEmpty()||result.length()>maxLength)
      throw new JSONException("Invalid field");
    for(int index=0;index<result.length();index++)
    {
      if(Character.isISOControl(result.charAt(index)))
        throw new JSONException("Invalid field");
    }
    return result;
  }

  /**
   * Takes the attempt from the session only on an id match, so stale or duplicate finishes send
   * nothing.
   */
  private void finish(String id,String status,String message)
  {
    if(closed)
      return;
    NativePaymentSession.Attempt<JavaScriptReplyProxy> attempt=payments.take(id);
    if(attempt!=null)
      respond(attempt.reply,id,status,message);
  }

  private void respond(
    JavaScriptReplyProxy reply,String id,String status,String message
  )
  {
    // Nothing is posted after close or while the activity is finishing or destroyed, and posting
    // failures are ignored.
    if(closed||activity.isFinishing()||activity.isDestroyed())
      return;
    try
    {
      reply.postMessage(new JSONObject()
        .put("requestId",id)
        .put("status",status)
        .put("message",message)
        .toString());
    }
    catch(JSONException|IllegalStateException ignored)
    {
    }
  }

  void onAppPaused()
  {
    payments.onPause();
  }

  void onAppResumed()
  {
    // A WeChat attempt that was handed off and then paused is cleared and reported as pending, so
    // a late onWechatResult finds no match.
    NativePaymentSession.Attempt<JavaScriptReplyProxy> attempt=payments.takeForResume();
    if(attempt!=null)
      respond(attempt.reply,attempt.requestId,"pending","");
  }

  /**
   * Replies stop first; the static reference is cleared only if it still points here, and shutdown
   * lets a running Alipay task finish.
   */
  void close()
  {
    closed=true;
    payments.clear();
    if(active.get()==this)
      active.clear();
    if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
      WebViewCompat.removeWebMessageListener(webView,BRIDGE);
    executor.shutdown();
  }
}
