/*
 * Hosts the shop page in a WebView with JavaScript on and passes that WebView to
 * NativeAppPayments, then tells the bridge when the activity resumes, pauses and is destroyed. The
 * bridge reads the resumed flag through a lambda, so it always sees the flag's current value.
 */
package com.selvarel.mall;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the shop page and joins it to the native payment bridge.
 */
public final class MainActivity extends Activity
{
  private NativeAppPayments payments;
  private boolean resumed;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    WebView webView=new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    // Keeps the shop's pages in this WebView instead of handing them to a browser.
    webView.setWebViewClient(new WebViewClient());
    setContentView(webView);
    payments=new NativeAppPayments(this,webView,() -> resumed);
    webView.loadUrl("https://shop.example/");
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    resumed=true;
    payments.onAppResumed();
  }

  @Override
  protected void onPause()
  {
    // Cleared before the bridge hears of the pause, so the bridge's own work during onAppPaused
    // already sees the activity as not resumed.
    resumed=false;
    payments.onAppPaused();
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    payments.close();
    super.onDestroy();
  }
}
