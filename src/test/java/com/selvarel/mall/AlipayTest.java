/*
 * Tests the Alipay path of the bridge with the Alipay package installed. The bridge runs PayTask
 * on its own executor, so setup pulls that ExecutorService out of the activity by reflection.
 * drain() waits on it and then idles the main looper, which makes replies posted back to the UI
 * thread visible. The tests cover how result statuses map to replies, order checks, one payment at
 * a time, a missing app and shutdown.
 */
package com.selvarel.mall;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import com.alipay.sdk.app.PayTask;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedConstruction;

public class AlipayTest extends ShopPageTest
{
  /**
   * A minimal order string. The tests edit its app_id, method and sign keys to build invalid
   * variants.
   */
  static final String ORDER="app_id=2021000000000000&method=alipay.trade.app.pay&biz_content=%7B%7D&sign=c2ln";

  static String alipay(String id,String orderInfo)
  {
    // Builds the page's message as single-quoted JSON, which the expected replies show the bridge
    // accepts.
    return "{'requestId':'"+id+"','method':'alipay','orderInfo':'"+orderInfo+"'}";
  }

  ExecutorService paymentThread;

  @Before
  public void installAlipay() throws Exception
  {
    install("com.eg.android.AlipayGphone");
    Field bridge=MainActivity.class.getDeclaredField("payments");
    bridge.setAccessible(true);
    Field executor=NativeAppPayments.class.getDeclaredField("executor");
    executor.setAccessible(true);
    paymentThread=(ExecutorService)executor.get(bridge.get(activity));
  }

  /** Waits for the payment thread, then runs what it handed to the UI thread. */
  void drain() throws Exception
  {
    // Blocks until an empty task on the payment executor has run, then runs the main-looper tasks
    // that the payment posted.
    paymentThread.submit(() -> {}).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void unpaidAnswerOfRealSdkFails() throws Exception
  {
    // With the unmocked PayTask under Robolectric, the attempt ends as fail with the not-completed
    // message.
    JavaScriptReplyProxy reply=post(alipay("request1",ORDER));
    drain();
    assertReply(reply,"request1","fail","支付宝未完成支付，请查询订单状态");
  }

  @Test
  public void mapsResultStatusOnPaymentThread() throws Exception
  {
    String[][] cases={
      {"9000","success",""},{"6001","cancel",""},{"8000","pending",""},{"6004","pending",""},
      {null,"fail","未能完成支付宝支付，请查询订单状态"}
    };
    // A one-element array, so the mock's answer reads the status that each loop pass sets.
    String[] resultStatus=new String[1];
    // Construction mocks hold on the thread that makes them, so this one is made on the payment
    // thread; a null status makes payV2 throw.
    MockedConstruction<PayTask> payTask=paymentThread.submit(() -> mockConstruction(
      PayTask.class,(task,context) -> when(task.payV2(anyString(),anyBoolean())).thenAnswer(
        call -> Map.of("resultStatus",resultStatus[0])))).get();
    for(String[] expected:cases)
    {
      resultStatus[0]=expected[0];
      // The request id includes the status, for example request9000, or requestnull in the
      // throwing case.
      JavaScriptReplyProxy reply=post(alipay("request"+expected[0],ORDER));
      drain();
      assertReply(reply,"request"+expected[0],expected[1],expected[2]);
    }
    // Closed on the same payment thread that created it.
    paymentThread.submit(payTask::close).get();
  }

  @Test
  public void refusesBadOrdersMissingAppAndSecondAttempt() throws Exception
  {
    String invalid="原生支付参数无效，请重新发起支付";
    assertReply(post(alipay("request1",ORDER.replace("app_id=","appid="))),"request1","fail",invalid);
    assertReply(post(alipay("request2",ORDER.replace("alipay.trade.app.pay","alipay.trade.pay"))),
      "request2","fail",invalid);
    assertReply(post(alipay("request3",ORDER.replace("&sign=","&signature="))),"request3","fail",invalid);
    // The first valid order stays open until drain(), so request5 is refused while it runs.
    JavaScriptReplyProxy first=post(alipay("request4",ORDER));
    assertReply(post(alipay("request5",ORDER)),"request5","fail","有一笔支付正在处理中，请先查询订单状态");
    drain();
    // Only after the busy refusal does the first attempt finish and post its own single reply.
    assertReply(first,"request4","fail","支付宝未完成支付，请查询订单状态");
    shadowOf(activity.getPackageManager()).removePackage("com.eg.android.AlipayGphone");
    assertReply(post(alipay("request6",ORDER)),"request6","fail","请先安装支付宝");
  }

  @Test
  public void closeDropsOpenAttemptAndListener() throws Exception
  {
    JavaScriptReplyProxy reply=post(alipay("request1",ORDER));
    // Destroying the activity calls close() while request1 may still be in PayTask.
    controller.pause().stop().destroy();
    // Waits up to ten seconds for the payment executor to finish after close.
    paymentThread.awaitTermination(10,TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    // Even after the main looper runs, the open attempt's reply receives nothing.
    verifyNoInteractions(reply);
    compat.verify(() -> WebViewCompat.removeWebMessageListener(any(),eq("SelvarelNativePayment")));
  }
}
