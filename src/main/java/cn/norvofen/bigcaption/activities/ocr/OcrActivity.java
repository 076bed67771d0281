/*
 * Shows the caption-recognition screen. It colours the status bar and places an OcrFragment, built
 * from the MediaFile passed under EXTRA_VIDEO_FILE, into the content frame. It opens a web page
 * with the course link when the course row is tapped.
 */
package cn.norvofen.bigcaption.activities.ocr;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.activities.FragmentUtils;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

/**
 * 图片识别字幕
 */
public class OcrActivity extends BaseActivity {
  public static final String EXTRA_VIDEO_FILE = "video_file";

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ocr);

    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorBackground));
    // Clears only the light-status-bar bit by ANDing the current flags with its complement, so the
    // other system UI flags stay as they were.
    getWindow().getDecorView().setSystemUiVisibility(~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR &
        getWindow().getDecorView().getSystemUiVisibility());
    OcrFragment ocrFragment = (OcrFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    MediaFile mediaFile = getIntent().getParcelableExtra(EXTRA_VIDEO_FILE);
    // A fragment restored by the fragment manager after recreation is reused, so a new one is only
    // added when the frame is empty.
    if (ocrFragment == null) {
      ocrFragment = OcrFragment.newInstance(mediaFile);
      FragmentUtils.addFragment(getSupportFragmentManager(), ocrFragment, R.id.contentFrame);
    }
    findViewById(R.id.layout_video_course).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(OcrActivity.this, WebViewActivity.class);
        intent.putExtra("URL", WebUrlBuilder.getOcrCourseUrl());
        startActivity(intent);
      }
    });
  }
}
