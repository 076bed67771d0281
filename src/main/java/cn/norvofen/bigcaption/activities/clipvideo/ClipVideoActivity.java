/*
 * Hosts a ClipVideoFragment and, during caption recognition, a ClipRecognizeFragment added over it
 * under the tag "ClipRecognizeFragment". The toolbar title, export button and buy-VIP layout
 * switch between those two states. The fragment's callback startCaptionRecognize enters
 * recognition. Back presses, some activity results and new intents leave it: they remove the
 * recognize fragment, show the clip fragment again and schedule onCaptionsReady for the next
 * resume. VIP status is cached in isVip and updated through EventBus, with registration in
 * onCreate and unregistration in onDestroy. The order id extra is passed to the fragment as its
 * pending position and saved across recreation.
 */
package cn.norvofen.bigcaption.activities.clipvideo;

import androidx.annotation.NonNull;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ResultCallback;
import cn.norvofen.bigcaption.activities.videopreview.VideoPreviewPresenter;
import cn.norvofen.bigcaption.event.VipSuccessEvent;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.VipUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClipVideoActivity extends BaseActivity implements ClipVideoFragment.ClipVideoCallback {
    private static final String TAG = "ClipVideoActivity";
    /**
     * Intent and saved-state key for a long. It is used as the fragment's pending position, as the
     * recognize fragment's clip id, and in onSaveInstanceState.
     */
    public static final String VIDEO_ORDER_ID = "video_order_id";
    private ClipVideoFragment clipFragment;
    private LinearLayout buyVipLayout;
    private View exportButton;
    /**
     * Written only in onCreate, from VipUtil, and in onVipSuccess, which sets it true. It decides
     * whether the buy-VIP layout is shown.
     */
    private boolean isVip;
    private TextView titleView;

    private static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Logs the event, then leaves the export decision to the fragment's watermark check.
     */
    private void onExportClick(View view) {
        WindowUtils.ignoreIfEmpty("clickExportBtn");
        this.clipFragment.checkExportWatermark();
    }

    /**
     * Opens VipActivity and passes "editPageTOPBtn" as the source-page extra.
     */
    private void onBuyVipClick(View view) {
        WindowUtils.ignoreIfEmpty("clickBuyVipFromEditCaptionActivity");
        Intent intent = new Intent();
        intent.putExtra("extra_source_page", "editPageTOPBtn");
        intent.setClass(this, VipActivity.class);
        startActivity(intent);
    }

    /**
     * Returns true only when a "ClipRecognizeFragment" exists and is shown again. The observer
     * calls onCaptionsReady on the next ON_RESUME and then removes itself. A RuntimeException
     * at that step is logged with isFinishing() and returns false without showing the fragment.
     */
    private boolean tryResumeRecognizeFragment() {
        Fragment clipRecognizeFragment = getSupportFragmentManager().findFragmentByTag("ClipRecognizeFragment");
        if (clipRecognizeFragment == null) {
            return false;
        }
        try {
            // LifecycleRegistry moves a new observer up to the current state. If the activity is
            // already resumed, as in onBackPressed, onCaptionsReady runs at once, and the observer
            // removes itself after one call.
            getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                public void onResume() {
                    ClipVideoActivity.this.clipFragment.onCaptionsReady();
                    ClipVideoActivity.this.getLifecycle().removeObserver(this);
                }
            });
        } catch (RuntimeException e) {
            LogUtils.logThrowableWithMessage(TAG, e, "is finishing = " + isFinishing());
            return false;
        }
        showRecognizeFragment(clipRecognizeFragment);
        return true;
    }

    private void showRecognizeFragment(Fragment fragment) {
        // Undoes the toolbar changes of startCaptionRecognize: buy-VIP is shown only to non-VIP
        // users, export is shown, the title is hidden.
        this.buyVipLayout.setVisibility(this.isVip ? View.GONE : View.VISIBLE);
        this.exportButton.setVisibility(View.VISIBLE);
        this.titleView.setVisibility(View.GONE);
        try {
            getSupportFragmentManager().beginTransaction().remove(fragment).show(this.clipFragment).commit();
        } catch (IllegalStateException e) {
            // When the chain ending in commit() throws IllegalStateException, the same chain is
            // repeated ending in commitAllowingStateLoss().
            getSupportFragmentManager().beginTransaction().remove(fragment).show(this.clipFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onEnterFullScreen() {
        // The toolbar is given a top margin equal to the status bar height.
        final View toolbar = findViewById(R.id.layout_toolbar);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        layoutParams.topMargin = DisplayUtils.getStatusBarHeight(this);
        toolbar.setLayoutParams(layoutParams);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // The two layout flags are OR-ed onto the current flags. The status-bar-height top margin
        // set above offsets the toolbar for the transparent status bar.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // post queues the hide on the toolbar's message queue, so it runs after this method
        // returns and after the layout changes above.
        toolbar.post(new Runnable() {
            public final void run() {
                ClipVideoActivity.hideView(toolbar);
            }
        });
    }

    /**
     * Delivered on the main thread. The fragment is informed only if it exists, but the buy-VIP
     * layout is hidden either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipSuccess(VipSuccessEvent vipSuccessEvent) {
        this.isVip = true;
        if (this.clipFragment != null) {
            this.clipFragment.onVipSuccess(vipSuccessEvent);
        }
        this.buyVipLayout.setVisibility(View.GONE);
    }

    @Override
    public void startCaptionRecognize(MediaFile mediaFile, long clipBeginTime, ResultCallback resultCallback) {
        this.titleView.setText(R.string.label_add_caption);
        this.titleView.setVisibility(View.VISIBLE);
        this.buyVipLayout.setVisibility(View.GONE);
        this.exportButton.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(this.clipFragment);
        ClipRecognizeFragment clipRecognizeFragment = new ClipRecognizeFragment();
        clipRecognizeFragment.setClipBeginTime(clipBeginTime);
        clipRecognizeFragment.setClipId(getIntent().getLongExtra(VIDEO_ORDER_ID, -1L));
        clipRecognizeFragment.setViewModel(resultCallback);
        Bundle bundle = new Bundle();
        bundle.putParcelable(ClipRecognizeFragment.VIDEO_FILE_KEY, mediaFile);
        clipRecognizeFragment.setArguments(bundle);
        clipRecognizeFragment.setPresenter(new VideoPreviewPresenter(clipRecognizeFragment, mediaFile, 0));
        transaction.add(R.id.contentFrame, clipRecognizeFragment, "ClipRecognizeFragment");
        transaction.show(clipRecognizeFragment);
        transaction.commit();
        WindowUtils.ignoreIfEmpty("showAddCaptionPage");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results other than RESULT_OK are ignored, and if no clip fragment exists the activity
        // finishes.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (this.clipFragment == null) {
            finish();
            LogUtils.logMessage(TAG, "onActivityResult : mFragment == null");
            return;
        }
        // Request codes 1 and 6 only schedule onCaptionsReady. Codes 12 and 10 also remove the
        // recognize fragment if one exists.
        if (requestCode == 1 || requestCode == 6) {
            getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                public void onResume() {
                    ClipVideoActivity.this.clipFragment.onCaptionsReady();
                    ClipVideoActivity.this.getLifecycle().removeObserver(this);
                }
            });
        } else if (requestCode == 12 || requestCode == 10) {
            tryResumeRecognizeFragment();
        } else if (requestCode == 3) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 4) {
            // Forwarded to the fragment only when the intent carries an "ID" string extra.
            if (intent == null) {
                return;
            }
            if (intent.getStringExtra("ID") != null) {
                this.clipFragment.onActivityResult(requestCode, resultCode, intent);
            }
        } else if (requestCode == 9) {
            // The audio duration defaults to -1 when absent. Recognition starts only for a
            // non-empty path.
            String stringExtra = intent.getStringExtra("CHOOSE_AUDIO_PATH");
            long longExtra = intent.getLongExtra("CHOOSE_AUDIO_DURATION", -1L);
            if (!StringUtils2.isEmpty(stringExtra)) {
                this.clipFragment.startRecognize(stringExtra, longExtra);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Order of handling: first leave recognition if its fragment exists, then let the clip
        // fragment consume the press, and only then the default back behavior.
        if (!tryResumeRecognizeFragment()) {
            if (this.clipFragment != null) {
                if (!this.clipFragment.onBackPressedHandled()) {
                    super.onBackPressed();
                    return;
                }
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_edit_video);
        ClipRecognizeFragment clipRecognizeFragment = null;
        // Starts from the intent extra, defaulting to Long.MIN_VALUE. On recreation it is replaced
        // by the saved value, and Bundle.getLong gives 0 if the key is missing.
        long longExtra = getIntent().getLongExtra(VIDEO_ORDER_ID, Long.MIN_VALUE);
        if (bundle != null) {
            longExtra = bundle.getLong(VIDEO_ORDER_ID);
            // After recreation the FragmentManager restores the fragments. They are found again by
            // type, so no second clip fragment is added.
            for (Fragment next : getSupportFragmentManager().getFragments()) {
                if (next instanceof ClipVideoFragment) {
                    this.clipFragment = (ClipVideoFragment) next;
                } else if (next instanceof ClipRecognizeFragment) {
                    clipRecognizeFragment = (ClipRecognizeFragment) next;
                }
            }
        }
        // A new clip fragment is created only when none was restored, and it is committed with
        // commitAllowingStateLoss.
        if (this.clipFragment == null) {
            this.clipFragment = ClipVideoFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.contentFrame, this.clipFragment);
            transaction.commitAllowingStateLoss();
        }
        // Pending position and callback are set on both paths, the restored fragment and the new
        // one.
        this.clipFragment.setPendingPosition(longExtra);
        this.clipFragment.setCallback(this);
        this.titleView = (TextView) findViewById(R.id.toolbar_title);
        this.exportButton = findViewById(R.id.toolbar_export);
        this.exportButton.setOnClickListener(view -> onExportClick(view));
        this.buyVipLayout = (LinearLayout) findViewById(R.id.layout_buy_vip);
        this.buyVipLayout.setOnClickListener(view -> onBuyVipClick(view));
        EventBus.getDefault().register(this);
        this.isVip = VipUtil.isVip();
        WindowUtils.ignoreIfEmpty("showEditPage");
        // A restored recognize fragment is removed at once and the clip page shown; recognition
        // does not carry over recreation.
        if (clipRecognizeFragment != null) {
            showRecognizeFragment(clipRecognizeFragment);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents with the order-id extra act here. Without a recognize fragment,
        // onCaptionsReady is just scheduled for the next resume; otherwise recognition is left as
        // in tryResumeRecognizeFragment.
        if (intent.hasExtra(VIDEO_ORDER_ID)) {
            if (getSupportFragmentManager().findFragmentByTag("ClipRecognizeFragment") == null) {
                getLifecycle().addObserver(new LifecycleObserver() {
                    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                    public void onResume() {
                        ClipVideoActivity.this.clipFragment.onCaptionsReady();
                        ClipVideoActivity.this.getLifecycle().removeObserver(this);
                    }
                });
            } else {
                tryResumeRecognizeFragment();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while the recognize fragment exists, because startCaptionRecognize hides buy-VIP
        // during recognition.
        if (getSupportFragmentManager().findFragmentByTag("ClipRecognizeFragment") == null) {
            this.buyVipLayout.setVisibility(this.isVip ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        // Stores the intent's order id so that onCreate can read it back from the bundle on
        // recreation.
        bundle.putLong(VIDEO_ORDER_ID, getIntent().getLongExtra(VIDEO_ORDER_ID, Long.MIN_VALUE));
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onExitFullScreen() {
        findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
    }

    @Override
    public Rect getPlayerRect() {
        // The left and top of the returned Rect come from the toolbar's position in the window,
        // read through getLocationInWindow.
        int[] location = new int[2];
        View toolbar = findViewById(R.id.toolbar);
        toolbar.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + toolbar.getHeight(), location[1] + toolbar.getHeight());
    }
}
