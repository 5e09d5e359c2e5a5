/*
 * Base class for the bridge tests. Before each test it makes every WebViewFeature check return
 * true, mocks WebViewCompat statically, starts MainActivity and captures the listener the bridge
 * registers. post() then calls that listener as the page would, with a new mock reply proxy for
 * each message. assertReply checks that proxy's single JSON reply. Both static mocks are closed
 * after each test.
 */
package com.selvarel.mall;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity with a stand-in for the WebView provider that supports web messages, catches
 * the bridge's listener and posts the page's messages to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopPageTest
{
  MockedStatic<WebViewFeature> feature;
  MockedStatic<WebViewCompat> compat;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebViewCompat.WebMessageListener listener;

  @Before
  public void startApp()
  {
    feature=mockStatic(WebViewFeature.class);
    // Every feature name returns true, so any feature check the bridge makes passes.
    feature.when(() -> WebViewFeature.isFeatureSupported(anyString())).thenReturn(true);
    compat=mockStatic(WebViewCompat.class);
    // setup() runs create, start, postCreate, resume and visible, so onResume has already set
    // resumed before any post.
    controller=Robolectric.buildActivity(MainActivity.class).setup();
    activity=controller.get();
    ArgumentCaptor<WebViewCompat.WebMessageListener> captor=
      ArgumentCaptor.forClass(WebViewCompat.WebMessageListener.class);
    // Setup fails unless the listener was registered under exactly this name and this one-origin
    // set.
    compat.verify(() -> WebViewCompat.addWebMessageListener(
      any(),eq("SelvarelNativePayment"),eq(Set.of("https://shop.example")),captor.capture()));
    listener=captor.getValue();
  }

  @After
  public void closeStandIns()
  {
    compat.close();
    feature.close();
  }

  JavaScriptReplyProxy post(String body,String origin,boolean mainFrame)
  {
    JavaScriptReplyProxy reply=mock(JavaScriptReplyProxy.class);
    // The origin is parsed from the given string, so a port such as 8443 yields a different
    // origin. The WebView argument is null.
    listener.onPostMessage(null,new WebMessageCompat(body),Uri.parse(origin),mainFrame,reply);
    return reply;
  }

  JavaScriptReplyProxy post(String body)
  {
    return post(body,"https://shop.example",true);
  }

  void install(String packageName)
  {
    PackageInfo info=new PackageInfo();
    info.packageName=packageName;
    shadowOf(activity.getPackageManager()).installPackage(info);
  }

  /** The reply must be the only message posted to it. */
  static void assertReply(JavaScriptReplyProxy reply,String id,String status,String message)
  {
    // The expected JSON has keys in the order requestId, status, message, and an empty message
    // appears as "".
    verify(reply).postMessage(
      "{\"requestId\":\""+id+"\",\"status\":\""+status+"\",\"message\":\""+message+"\"}");
    // Any second message to the same proxy makes the assertion fail.
    verifyNoMoreInteractions(reply);
  }
}
