/*
 * Checks the theme, the launcher icon, the WebView's JavaScript setting and the start URL. It then
 * checks that the bridge refuses an unknown method and ignores, with no reply at all, messages
 * from a sub-frame, from another port and while the activity is paused.
 */
package com.selvarel.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AdaptiveIconDrawable;
import android.webkit.WebView;

import org.junit.Test;

public class MainActivityTest extends ShopPageTest
{
  @Test
  public void opensShopPageInAppTheme()
  {
    assertEquals(R.style.AppTheme,(int)shadowOf(activity).callGetThemeResId());
    assertEquals(R.mipmap.ic_launcher,activity.getApplicationInfo().icon);
    assertTrue(activity.getDrawable(R.mipmap.ic_launcher) instanceof AdaptiveIconDrawable);
    WebView webView=(WebView)shadowOf(activity).getContentView();
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertEquals("https://shop.example/",shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void refusesUnknownMethodAndDropsUntrustedMessages()
  {
    String body="{'requestId':'request1','method':'paypal'}";
    assertReply(post(body),"request1","fail","不支持的原生支付方式");
    // mainFrame is false here, so the message gets no reply at all.
    verifyNoInteractions(post(body,"https://shop.example",false));
    // Same host but with port 8443, which is a different origin from the registered one.
    verifyNoInteractions(post(body,"https://shop.example:8443",true));
    controller.pause();
    // After pause the resumed flag is false, and the message is ignored.
    verifyNoInteractions(post(body));
  }
}
