/*
 * Reports whether a preview view is ready, answering true for every view, even null.
 */
package cn.norvofen.bigcaption.activities.videopreview;

public final class ViewStateChecker {

  public static boolean isViewReady(VideoPreviewContract.VideoPreviewView view) {
    return true;
  }
}
