/*
 * Opens the preview screen for a video passed as a MediaFile extra. It checks the file, then
 * attaches or reuses the preview fragment and builds the presenter around it. It also wires the
 * direct-edit button, which is shown only for purpose 0.
 */
package cn.norvofen.bigcaption.activities.videopreview;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.activities.FragmentUtils;
import cn.norvofen.bigcaption.models.MediaFile;

import java.io.File;

public class VideoPreviewActivity extends BaseActivity {

  public static final String EXTRA_VIDEO_FILE = "video_file";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_preview);
    // The extra is read only when a fresh MediaFile has no URI. The parcelable must carry a URI
    // and a path naming an existing file. Otherwise a toast is shown and the activity finishes
    // before any fragment is attached.
    MediaFile file = new MediaFile();
    if (file.getUri() == null) {
      file = (MediaFile) getIntent().getExtras().getParcelable(EXTRA_VIDEO_FILE);

      if (file == null || file.getUri() == null) {
        Toast.makeText(this, getString(R.string.cannot_load_video), Toast.LENGTH_SHORT).show();
        finish();
        return;
      }
      File pathFile = new File(file.getPath());
      if (!pathFile.exists()) {
        Toast.makeText(this, getString(R.string.cannot_load_video), Toast.LENGTH_SHORT).show();
        finish();
        return;
      }
    }

    // After a configuration change the fragment manager restores the fragment, so one is added
    // only when contentFrame is empty. A new presenter is still built every time.
    VideoPreviewFragment fragment =
        (VideoPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);

    if (fragment == null)
    {
      fragment = VideoPreviewFragment.newInstance();
      FragmentUtils.addFragment(getSupportFragmentManager(), fragment, R.id.contentFrame);
    }

    // Purpose defaults to 0, and the fragment reads the same extra to pick its buttons.
    int purpose = getIntent().getIntExtra("EXTRA_PURPOSE", 0);
    VideoPreviewPresenter presenter =
        new VideoPreviewPresenter(fragment, file, purpose);

    if (purpose == 0) {
      findViewById(R.id.direct_edit).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.direct_edit).setVisibility(View.GONE);
    }
    findViewById(R.id.direct_edit).setOnClickListener(view -> {
      presenter.startDirectEdit(2);
    });

    // 预览的时候不许息屏
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Toolbar up navigation acts like the back button.
   */
  @Override public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }
}
