/*
 * Holds at most one payment attempt with its reply handle; the reply type is generic, so the class
 * carries no Android types. begin claims the slot, and take or takeForResume release it for an
 * exact requestId. The two flags record a WeChat handoff followed by a pause.
 */
package com.selvarel.mall;

/**
 * Tracks one same-device payment attempt independently from Android framework and WebView objects.
 */
final class NativePaymentSession<R>
{
  static final class Attempt<R>
  {
    final String requestId;
    final String method;
    final String prepayId;
    final R reply;
    /**
     * Set by markHandedOff once the external app has launched; onPause flags only attempts that
     * have this set.
     */
    boolean handedOff;
    boolean pausedAfterHandoff;

    Attempt(String requestId,String method,String prepayId,R reply)
    {
      this.requestId=requestId;
      this.method=method;
      this.prepayId=prepayId;
      this.reply=reply;
    }
  }

  private Attempt<R> current;

  Attempt<R> current()
  {
    return current;
  }

  /** Returns null when another attempt is still in progress. */
  Attempt<R> begin(String requestId,String method,String prepayId,R reply)
  {
    if(current!=null) return null;
    return current=new Attempt<>(requestId,method,prepayId,reply);
  }

  void markHandedOff(String requestId)
  {
    if(current!=null&&current.requestId.equals(requestId)) current.handedOff=true;
  }

  void onPause()
  {
    if(current!=null&&current.handedOff) current.pausedAfterHandoff=true;
  }

  Attempt<R> takeForResume()
  {
    if(
      current==null||
      !"wechat".equals(current.method)||
      !current.handedOff||
      !current.pausedAfterHandoff
    )
      return null;
    return take(current.requestId);
  }

  boolean matchesWechatCallback(String prepayId,String requestId)
  {
    // A callback with no prepayId matches on method and requestId alone.
    return current!=null&&
      "wechat".equals(current.method)&&
      current.requestId.equals(requestId)&&
      (prepayId==null||current.prepayId.equals(prepayId));
  }

  Attempt<R> take(String requestId)
  {
    // A mismatched id returns null, so only the first of several finishes for one id gets the
    // attempt.
    if(current==null||!current.requestId.equals(requestId)) return null;
    Attempt<R> found=current;
    current=null;
    return found;
  }

  void clear()
  {
    current=null;
  }
}
