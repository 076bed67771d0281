/*
 * Shows the launch screen, copies bundled assets when the installed version code is higher than
 * the stored one, and then opens the main screen. Navigation waits for two things: the preload
 * task must finish its work, and jumpRequested must become true. That flag is raised by the
 * 3-second timeout, the end of the ad countdown, a tap on the countdown or the ad, or onStop. The
 * worker thread polls the flag every 100 ms and then calls jumpToMain on the UI thread, and the
 * navigated flag stops the competing paths from each starting a new screen.
 */
package cn.norvofen.bigcaption.activities.splash;

import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.main.MainActivity;
import cn.norvofen.bigcaption.activities.webview.BannerWebViewActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.AppVersionUtils;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.TemplateManager;
import cn.norvofen.bigcaption.utils.TemplateFiles;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.WatermarkUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends Activity {
  public static final String TAG = SplashActivity.class.getSimpleName();

  /**
   * Its only effect in the handler is to raise jumpRequested; scheduleJump sends it after 3 s, and
   * a tap on the countdown sends it at once.
   */
  private static final int MSG_TIMEOUT = 3;

  /**
   * Start value of the ad countdown, in seconds; showSplashAd resets countdown to it.
   */
  private final int COUNTDOWN_SECONDS = 4;
  /**
   * Seconds left on the ad countdown shown in countdownView; only showSplashAd and the handler
   * change it, both on the main thread.
   */
  private int countdown;

  /**
   * Message code of countdown.
   */
  private static final int MSG_COUNTDOWN = 2;

  /**
   * Message code of skip handle.
   */
  private static final int MSG_SKIP = 3;

  /**
   * Jump flag.
   */
  private volatile boolean jumpRequested;

  /**
   * Jumped flag.
   */
  private volatile boolean navigated;

  /**
   * Need update flag.
   */
  private boolean needsUpdate;

  private TextView countdownView;

  /**
   * Built with the no-argument constructor during field initialisation on the main thread, so its
   * messages are handled there; onStop removes every pending message.
   */
  @SuppressLint("HandlerLeak")
  private final Handler handler =
      new Handler() {
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
            case MSG_TIMEOUT:
              jumpRequested = true;
              break;
            case MSG_COUNTDOWN:
              countdown--;
              countdownView.setText(getString(R.string.time_text, countdown));
              // The timer re-posts itself each second while the count is above zero: starting at 4
              // it shows 3, 2, 1 and 0, and on reaching 0 it stops and raises jumpRequested.
              if (countdown > 0) {
                this.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
              } else {
                jumpRequested = true;
              }
              break;
          }
        }
      };

  /**
   * Prepares assets on a worker thread and then holds that thread until a jump is requested, so
   * onPostExecute runs only after both the work and the splash delay are done.
   */
  public class PreloadTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Preload full resources.
     */
    private final boolean fullPreload;

    /**
     * Set when the full preload threw.
     */
    private boolean preloadFailed;

    public PreloadTask(boolean fullPreload) {
      this.fullPreload = fullPreload;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    public Integer doInBackground(Void... voids) {
      // Preload or initialize files.
      if (fullPreload) {
        // An exception stops the remaining copies and loads at that point, so a failed template
        // unpack also skips the watermark copy.
        try {
          FileUtil.copyAssetDir(getApplicationContext(), "effect/musical_dance", false);
          FileUtil.copyAssetDir(getApplicationContext(), "effect/dynamic_lyric", false);
          FileUtil.copyAssetDir(getApplicationContext(), "font", false);
          FileUtil.copyAssetFile(getApplicationContext(), "template", "0.bpcts");
          // Unpacks from the copy just written under the files directory, so the copy must come
          // first.
          TemplateFiles.unpackTemplate(
              getApplicationContext().getFilesDir() + "/template/0.bpcts");
          TemplateManager.getInstance().loadTemplates();

          FileUtil.copyAssetDir(getApplicationContext(), "watermark", false);
          WatermarkUtil.loadWatermark(getApplicationContext().getFilesDir() + "/watermark/normal.bpwts");
          WatermarkUtil.loadWatermark(getApplicationContext().getFilesDir() + "/watermark/vip.bpwts");
        } catch (Exception exception) {
          exception.printStackTrace();
          preloadFailed = true;
        }
      } else {
        // No assets are copied on this path; only the template list is loaded from what is already
        // on disk.
        TemplateManager.getInstance().loadTemplates();
      }

      // Reports only on launches whose version code is above the stored one.
      SplashActivity.this.reportCoverInstall(SplashActivity.this.isUpdateNeeded());

      // Ends when the timeout, the countdown, a tap or onStop sets jumpRequested, or when the
      // sleep throws and the break below leaves the loop.
      while (!SplashActivity.this.isJumpRequested()) {
        try {
          Thread.sleep(100);
        } catch (Exception exception) {
          exception.printStackTrace();

          break;
        }
      }

      return 0;
    }

    @Override
    public void onPostExecute(Integer integer) {
      // No-op if navigation already happened. The version code is stored only when the full
      // preload did not throw, so a failed copy is repeated on the next launch.
      SplashActivity.this.forceJumpToMain();
      if (!preloadFailed) {
        AppPreferences.getInstance(getApplicationContext())
            .setCurrentVersionCode(AppVersionUtils.getVersionCode());
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code 5 with RESULT_OK leads to the main screen; any other result leaves the splash
    // as it is.
    if (requestCode == 5) {
      if (resultCode == Activity.RESULT_OK) {
        SplashActivity.this.jumpToMain();
      }
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When this activity is not the root of its task and came from the launcher's MAIN intent, it
    // finishes at once, so the existing task is shown without starting a timer or a preload task.
    if (!isTaskRoot()) {
      final Intent intent = getIntent();
      if (intent != null) {
        final String action = intent.getAction();

        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && Intent.ACTION_MAIN.equals(action)) {
          finish();

          return;
        }
      }
    }

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_splash);

    // Both flags are cleared before the timer and the preload task that read them are started.
    jumpRequested = false;
    navigated = false;

    String userToken = AppPreferences.getInstance(this).getUserToken();

    boolean hasToken = !StringUtils2.isEmpty(userToken);

    // Auto jump on timeout.
    scheduleJump();

    int lastVersion = AppPreferences.getInstance(getApplicationContext()).getCurrentVersionCode();
    // True only when the installed code is higher than the stored one, for example installed 12
    // and stored 11; this selects the full asset copy and the install report.
    needsUpdate = AppVersionUtils.getVersionCode() > lastVersion;

    // Started after needsUpdate is set, because the task reads it through isUpdateNeeded.
    new PreloadTask(needsUpdate).execute();
  }

  @Override
  public void onDestroy() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onDestroy();
  }

  @Override
  public void onResume() {
    // After onStop both flags are true and onPostExecute may already have done nothing; resetting
    // navigated lets the main screen open on return instead of leaving the user on the splash.
    if (isJumpRequested()) {
      navigated = false;
      jumpToMain();
    }

    super.onResume();
  }

  @Override
  public void onStop() {
    // Dropping the pending messages and setting both flags ends the preload loop, and its
    // jumpToMain then does nothing while the activity is stopped.
    handler.removeCallbacksAndMessages(null);
    jumpRequested = true;
    navigated = true;

    super.onStop();
  }

  /**
   * Shows the ad layout with the given image, makes the image tappable only when jumpUrl is
   * non-empty, and starts the one-second countdown on the handler.
   */
  private void showSplashAd(String jumpUrl, Bitmap splashBitmap) {
    ViewGroup layoutSplash = findViewById(R.id.layout_splash);
    layoutSplash.setVisibility(View.VISIBLE);

    ImageView splashAdImageView = layoutSplash.findViewById(R.id.iv_splash_ad);
    splashAdImageView.setImageBitmap(splashBitmap);

    if (!StringUtils2.isEmpty(jumpUrl)) {
      splashAdImageView.setOnClickListener(view -> this.onAdClick(jumpUrl, view));
    }

    countdown = COUNTDOWN_SECONDS;
    countdownView = layoutSplash.findViewById(R.id.tv_time);
    countdownView.setText(getString(R.string.time_text, countdown));
    countdownView.setOnClickListener(view -> SplashActivity.this.onCountdownClick(view));
    handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
  }

  private void scheduleJump() {
    handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 3000);
  }

  /**
   * Starts both screens in one call, passing the link under the "URL" extra, and then finishes the
   * splash.
   */
  private void openBannerPage(String url) {
    Intent mainIntent = new Intent(this, MainActivity.class);
    Intent advIntent = new Intent(this, BannerWebViewActivity.class);
    advIntent.putExtra("URL", url);
    // Main page goes below the banner page in the back stack.
    Intent allIntent[] = new Intent[] {mainIntent, advIntent};
    startActivities(allIntent);
    finish();
  }

  private void onAdClick(String jumpUrl, View view) {
    // Raising jumpRequested lets the preload loop end; the navigated check stops its later
    // jumpToMain from opening a second screen.
    jumpRequested = true;

    if (!navigated) {
      navigated = true;
      openBannerPage(jumpUrl);
    }
  }

  private void onCountdownClick(View view) {
    // Skipping reuses the timeout message, so the jump happens on the preload task's next poll,
    // once its work is done.
    handler.sendEmptyMessage(MSG_TIMEOUT);
  }

  private void jumpToMain() {
    // The navigated check means calls from onPostExecute, onResume and onActivityResult start the
    // main screen once until the flag is reset.
    if (!navigated) {
      navigated = true;
      Intent intent = new Intent(SplashActivity.this, MainActivity.class);
      startActivity(intent);
      finish();
    }
  }

  private boolean isJumpRequested() {
    return jumpRequested;
  }

  private void forceJumpToMain() {
    jumpToMain();
  }

  private boolean isUpdateNeeded() {
    return needsUpdate;
  }

  private void reportCoverInstall(boolean notify) {
    // Sends the report with the stored user token through an asynchronous call; the response is
    // ignored and a failure is only logged.
    if (notify) {
      String userToken = AppPreferences.getInstance(this).getUserToken();

      NorvoFenApiClient.getInstanceForSpecial(this)
          .coverInstall(userToken)
          .enqueue(
              new Callback<ResponseBody>() {
                @Override
                public void onResponse(
                    Call<ResponseBody> call, Response<ResponseBody> response) {}

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                  Logger.error(TAG, t.getMessage());
                }
              });
    }
  }
}
