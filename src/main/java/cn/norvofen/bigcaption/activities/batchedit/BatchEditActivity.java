/*
 * Hosts a batch caption editor: it turns a JSON caption list from the launching Intent into one
 * editable row per caption and returns the edited list, along with a time value, as the activity
 * result. onCreate parses the list, installs the presenter, wires the player, speed and
 * split/merge controls, and asks the presenter to prepare audio. The rows are built only when the
 * presenter later calls onAudioLoaded or onAudioPrepareFailed. Focus and selection listeners on
 * each row fill selectedCaption and selectedCursorPosition, which the split and merge buttons
 * read. Rows and captionItems must stay in the same order, because views are found with
 * findViewWithTag(item) and inserted by list index.
 */
package cn.norvofen.bigcaption.activities.batchedit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.activities.clipvideo.ClipRecognizeFragment;
import cn.norvofen.bigcaption.extendview.EditTextWithClear;
import cn.norvofen.bigcaption.extendview.TextDrawableView;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.TimeUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the presenter's view callbacks; the presenter does the audio, translation and saving
 * work and reports back through the overridden methods.
 */
public class BatchEditActivity extends BaseActivity implements BatchEditContract.View2 {
  private static final String TAG = BatchEditActivity.class.getSimpleName();
  /**
   * Carries the caption list as a Gson JSON array; it is read in onCreate and written back under
   * the same key in onSaveFinished.
   */
  public static final String EXTRA_CAPTION_LIST = "captionListStr";
  public static final String EXTRA_IS_SINGLE_LINE = "isSingleLine";
  public static final String EXTRA_IS_SINGLE_LANGUAGE = "isSingleLanguage";
  public static final String EXTRA_CAPTION_SRC_LANGUAGE = "captionSrcLanguage";
  /**
   * Read as the start position in onCreate and returned with the result, so callers get back a
   * value in the same units they sent.
   */
  public static final String EXTRA_CURRENT_TIME = "currentTime";
  public static final String EXTRA_ORDER_ID = "BatchEditingExtraOrderId";
  private BatchEditContract.Presenter presenter;
  private long orderId;
  private List<CaptionItem> captionItems;
  private boolean singleLine;
  /**
   * Values of 0 or below take the single-language setup and hide the translation field; values
   * above 0 show it and allow translation requests.
   */
  private int languageMode;
  private CheckBox autoTranslateCheckBox;
  /**
   * Set in onAudioLoaded before any row is built; buildCaptionItemView reads it to decide whether
   * a row's own play button works.
   */
  private boolean singleCaptionPlayMode;
  private int srcLanguage;
  private Handler handler = new Handler();
  /**
   * Text of the caption at the moment its original field gained focus; on focus loss it is
   * compared with the current text to decide whether to translate again.
   */
  private String selectedText;
  private CaptionItem selectedCaption;
  /**
   * Cursor offset inside selectedCaption's text; split needs it above 0, and merge-next needs it
   * below the text length.
   */
  private int selectedCursorPosition;
  private TextDrawableView mergeNextButton;
  private TextDrawableView divideTwoButton;
  private TextDrawableView mergeLastButton;
  private LinearLayout captionListLayout;
  private LinearLayout mediaPlayerLayout;
  private ImageView playPauseButton;
  private TextView playerTimeText;
  private TextView playerDurationText;
  private SeekBar progressSeekBar;
  private TextDrawableView autoPlayView;
  private LinearLayout audioPlayerLayout;
  private TextView oneSpeedText;
  private TextView onePointTwoSpeedText;
  private TextView onePointFiveSpeedText;
  private ImageView speedArrowImage;
  /**
   * Filled in initSpeedSelector as 1.0, 1.2, 1.5; the single-language speed buttons use indexes 0,
   * 1 and 2 directly, so this order must not change.
   */
  public List<Float> speeds = new ArrayList<Float>();

  private PopupWindow speedPopupWindow;
  private View speedPopupView;
  private ListView speedListView;
  private SpeedAdapter speedAdapter;
  private LinearLayout speedSelectLayout;
  private Dialog loadingDialog;
  /**
   * A non-negative value is the playback position the screen was opened at; once a row gains focus
   * it holds minus that caption's start time, and saveCaptions negates it again.
   */
  private int currentTime;

  /**
   * Polls the presenter for the play position and reposts itself every 100 ms; it runs until
   * onDestroy removes every handler callback.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // The seek bar max is the duration in the same unit (set in onPlayerPrepared), so the
      // position can be used as progress directly.
      progressSeekBar.setProgress(presenter.getCurrentPosition());
      updateTimeText();
      handler.postDelayed(this, 100);
    }
  };

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_batch_edit_2);

    String captionStr = getIntent().getStringExtra(EXTRA_CAPTION_LIST);
    // The TypeToken keeps the generic element type, so Gson builds CaptionItem objects rather than
    // maps.
    captionItems = new Gson().fromJson(captionStr, new TypeToken<List<CaptionItem>>() {
    }.getType());
    // A missing extra makes Gson return null; the activity closes before a presenter exists, so
    // none of the setup below runs.
    if (captionItems == null) {
      Logger.debug(TAG, "error , want to get CaptionList from json, but get null");
      finish();
      return;
    }
    // The presenter must be set before initSpeedSelector, which hands it to the speed adapter.
    setPresenter(new BatchEditPresenter(this));
    presenter.start();

    orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, 0);
    languageMode = getIntent().getIntExtra(EXTRA_IS_SINGLE_LANGUAGE, 0);
    singleLine = getIntent().getBooleanExtra(EXTRA_IS_SINGLE_LINE, false);
    srcLanguage = getIntent().getIntExtra(EXTRA_CAPTION_SRC_LANGUAGE, 0);
    currentTime = getIntent().getIntExtra(EXTRA_CURRENT_TIME, 0) ;
    // Keeps the keyboard hidden at first; it is switched to unspecified when a row gains focus or
    // when there is no caption to focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // Must run before initSingleLanguageViews, which uses mediaPlayerLayout and audioPlayerLayout
    // and may replace autoPlayView.
    initMediaPlayer();
    initLoadingDialog();
    initTextActions();
    captionListLayout = findViewById(R.id.layout_batch_caption_list);
    autoTranslateCheckBox = findViewById(R.id.cb_edit_auto_translate);
    // The box's state is read with isChecked where translations are requested, so nothing is
    // needed on change.
    autoTranslateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      }
    });

    initSingleLanguageViews();
    initSpeedSelector();

    // The selected state marks the selector as closed; it is cleared while the popup is open and
    // restored on dismiss.
    speedSelectLayout.setSelected(true);
    speedSelectLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A new popup is built on each click because its width comes from the selector's measured
        // width, which is 0 before layout.
        initSpeedPopup();
        if((speedPopupWindow != null) && (!speedPopupWindow.isShowing())) {
          animateSpeedArrow(false);
          speedPopupWindow.showAsDropDown(speedSelectLayout, 0, 10);
          speedSelectLayout.setSelected(false);
        }
      }
    });

    findViewById(R.id.toolbar_save).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveCaptions();
      }
    });
    MediaFile mediaFile = getIntent().getParcelableExtra(ClipRecognizeFragment.VIDEO_FILE_KEY);
    // Playback starts only after the presenter reports back; -1 is the default when no video id
    // was passed.
    presenter.prepareAudioFile(mediaFile, getIntent().getLongExtra("extra_video_id", -1));

    // The presenter receives the same list object the rows edit, so edits made here are in that
    // list when it is saved.
    presenter.startAutoSave(orderId, captionItems);

    handler.post(progressRunnable);
  }

  private boolean isMarshmallowOrLater() {
    return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  /**
   * Builds the multi-language speed selector; the popup's content view and adapter are created
   * once and reused by every popup that initSpeedPopup builds.
   */
  private void initSpeedSelector() {
    speedSelectLayout = findViewById(R.id.layout_select_speed_for_double_langs);
    // The selector is shown only on API level 23 (Marshmallow) or later; on older levels it is
    // hidden.
    if(isMarshmallowOrLater()) {
      speedSelectLayout.setVisibility(View.VISIBLE);
    } else {
      speedSelectLayout.setVisibility(View.GONE);
    }
    speedArrowImage = findViewById(R.id.iv_select_speed_arrow);
    final TextView playSpeedText = findViewById(R.id.tv_play_speed);
    /*
     * 对列表初始化
     * */
    speeds.add(1.0f);
    speeds.add(1.2f);
    speeds.add(1.5f);
    speedPopupView = LayoutInflater.from(BatchEditActivity.this).inflate(R.layout.speed_select_list_view, null);
    speedListView = speedPopupView.findViewById(R.id.lv_speed_list_view);
    speedAdapter = new SpeedAdapter(BatchEditActivity.this,
        R.layout.select_speed_item, speeds);
    speedAdapter.setPresenter(presenter);
    speedListView.setAdapter(speedAdapter);
    // 选中某个速度那么弹出窗消失，并且将其显示出来
    speedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(speedPopupWindow.isShowing()) {
          speedSelectLayout.setSelected(false);
        } else {
          speedSelectLayout.setSelected(true);
        }
        // setSpeed stores the value that getView uses for the highlight and also passes it to the
        // presenter.
        speedAdapter.setSpeed((float) speeds.get(position));
        /*先显示当前的项*/
        String displayText = speeds.get(position) + "X";
        playSpeedText.setText(displayText);
        // Clears the backgrounds of all visible speed rows first, so only the clicked row is
        // highlighted afterwards.
        clearSpeedItemBackgrounds(speedListView);
        speedAdapter.highlightSpeedItem(view, position);

        // With auto-play off, picking a speed also starts playback; with it on, only the speed
        // changes.
        if(autoPlayView.isSelected()) {
          presenter.setPlaybackSpeed((float) speeds.get(position));
        } else {
          presenter.setPlaybackSpeed((float) speeds.get(position));
          presenter.play();
        }
        speedPopupWindow.dismiss();
        speedArrowImage.setSelected(true);
      }
    });
  }

  /**
   * Builds a popup as wide as the selector; because it is focusable and touchable outside, a tap
   * outside dismisses it, and the dismiss listener restores the selector and turns the arrow back.
   */
  private void initSpeedPopup() {
    // 构造窗口要用的 layout resource
    // 弹出窗要使用的 width
    speedPopupWindow = new PopupWindow(speedPopupView, speedSelectLayout.getWidth(),
        ViewGroup.LayoutParams.WRAP_CONTENT, true);
    Drawable drawable = ContextCompat.getDrawable(this, R.drawable.shape_rectangle_select_speed_bg);
    speedPopupWindow.setBackgroundDrawable(drawable);
    speedPopupWindow.setFocusable(true);
    speedPopupWindow.setOutsideTouchable(true);
    speedPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      // 关闭弹出窗监听事件
      @Override
      public void onDismiss() {
        speedPopupWindow.dismiss();
        speedSelectLayout.setSelected(true);
        animateSpeedArrow(true);
      }
    });
  }

  /**
   * Passing true loads the to-bottom animation (popup closed) and false the to-top one; fillAfter
   * keeps the arrow at its final angle after the animation ends.
   */
  public void animateSpeedArrow(boolean collapse) {
    Animation animation = null;
    if(collapse) {
      animation = AnimationUtils.loadAnimation(BatchEditActivity.this, R.anim.anim_arrow_to_bottom);
    } else {
      animation = AnimationUtils.loadAnimation(BatchEditActivity.this, R.anim.ainm_arrow_to_top);
    }
    animation.setFillAfter(true);
    LinearInterpolator linearInterpolator = new LinearInterpolator();
    animation.setInterpolator(linearInterpolator);
    speedArrowImage.setAnimation(animation);
    speedArrowImage.startAnimation(animation);
  }

  /**
   * All three buttons start disabled; they are enabled only after a caption's original field gains
   * focus or its cursor moves.
   */
  private void initTextActions() {
    divideTwoButton = findViewById(R.id.tv_divide_two_sentence);
    mergeLastButton = findViewById(R.id.tv_merge_last);
    mergeNextButton = findViewById(R.id.tv_merge_next);
    divideTwoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WindowUtils.ignoreIfEmpty("clickBreakUpTwo");
        presenter.stopAudio();
        // Splitting at offset 0 would leave one side empty, so it needs a selected caption and a
        // cursor after the first character.
        if (selectedCaption == null || selectedCursorPosition <= 0) {
          return;
        }
        presenter.splitItem(selectedCaption, selectedCursorPosition);
      }
    });
    divideTwoButton.setEnabled(false);

    mergeLastButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WindowUtils.ignoreIfEmpty("clickTopTogether");
        presenter.stopAudio();
        // Merging into the previous caption needs a cursor inside the text, and a caption before
        // this one.
        if (selectedCaption == null || selectedCursorPosition <= 0) {
          return;
        }
        if (selectedCaption.getS() == null
            || selectedCaption.getS().length() < selectedCursorPosition) {
          return;
        }

        int index = captionItems.indexOf(selectedCaption);
        // indexOf returns 0 for the first caption and -1 for one not in the list; both have no
        // previous caption.
        if (index <= 0) {
          return;
        }
        CaptionItem lastItem = captionItems.get(index - 1);

        presenter.mergeIntoPrevious(lastItem, selectedCaption, selectedCursorPosition);
      }
    });
    mergeLastButton.setEnabled(false);

    mergeNextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WindowUtils.ignoreIfEmpty("clickBottomTogether");
        presenter.stopAudio();
        // A cursor at the end of the text leaves nothing to move into the next caption.
        if (selectedCaption == null
            || selectedCursorPosition == selectedCaption.getS().length()) {
          return;
        }

        int index = captionItems.indexOf(selectedCaption);
        // -1 means the caption is not in the list, and the last index has no next caption.
        if (index < 0 || index == captionItems.size() - 1) {
          return;
        }
        CaptionItem nextItem = captionItems.get(index + 1);

        presenter.mergeIntoNext(nextItem, selectedCaption, selectedCursorPosition);
      }
    });
    mergeNextButton.setEnabled(false);
  }

  /**
   * The dialog cannot be cancelled by back or an outside touch, so it stays up until hideLoading
   * runs after a save.
   */
  private void initLoadingDialog() {
    loadingDialog = new Dialog(this);
    loadingDialog.setContentView(R.layout.dialog_loading);
    Window dialogWindow = loadingDialog.getWindow();
    dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    loadingDialog.setCanceledOnTouchOutside(false);
    loadingDialog.setCancelable(false);
  }

  /**
   * Wires the shared player controls; the manual player row starts hidden, and its visibility then
   * follows the auto-play toggle.
   */
  private void initMediaPlayer() {
    mediaPlayerLayout = findViewById(R.id.layout_media_player);
    audioPlayerLayout = mediaPlayerLayout.findViewById(R.id.layout_audio_player);
    audioPlayerLayout.setVisibility(View.GONE);
    playPauseButton = mediaPlayerLayout.findViewById(R.id.iv_play_pause);
    playerTimeText = mediaPlayerLayout.findViewById(R.id.tv_player_time);
    playerDurationText = mediaPlayerLayout.findViewById(R.id.tv_player_duration);
    progressSeekBar = mediaPlayerLayout.findViewById(R.id.sb_media_player);
    progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; the 100 ms poll also sets progress, but with fromUser
        // false, so it does not seek again.
        if (fromUser) {
          presenter.seekTo(progress);
          updateTimeText();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
    playPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.setSelected(!v.isSelected());
        if (v.isSelected()) {
          WindowUtils.ignoreIfEmpty("clickPlayWholeAudio");
          // Playback is requested only while the manual player row is shown; the poll loop is
          // posted in either case.
          if (audioPlayerLayout.getVisibility() == View.VISIBLE) {
            presenter.play();
          }
          // Posting again starts another self-repeating loop next to the one begun in onCreate.
          handler.post(progressRunnable);
        } else {
          presenter.pause();
          updateTimeText();
        }
      }
    });
    // In bilingual mode this is the toolbar toggle; initSingleLanguageViews may replace it with
    // the toggle inside the player layout.
    autoPlayView = findViewById(R.id.cb_auto_play);
     audioPlayerLayout.setVisibility(autoPlayView.isSelected() ? View.GONE: View.VISIBLE);

    autoPlayView.setOnClickListener(view -> toggleAutoPlay(view));
  }

  /**
   * Turning auto-play on hides the manual player, resets its button and pauses; turning it off
   * only shows the player again.
   */
  private void toggleAutoPlay(View view) {
    autoPlayView.setSelected(!autoPlayView.isSelected());
    if (autoPlayView.isSelected()) {
      WindowUtils.ignoreIfEmpty("checkAutoPlayBtn");
      audioPlayerLayout.setVisibility(View.GONE);
      playPauseButton.setSelected(false);
      presenter.pause();
    } else {
      WindowUtils.ignoreIfEmpty("checkCloseAutoPlayBtn");
      audioPlayerLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Runs only when languageMode is 0 or below; it swaps in the player's own auto-play toggle,
   * preselected, and wires three mutually exclusive speed buttons.
   */
  private void initSingleLanguageViews() {
    if(languageMode > 0) {
      return;
    }
    autoPlayView = mediaPlayerLayout.findViewById(R.id.cb_auto_play_current);
    // Preselecting auto-play means the manual player row is hidden by the visibility line at the
    // end of this method.
    autoPlayView.setSelected(true);

    findViewById(R.id.layout_speed_shrink).setVisibility(View.GONE);
    mediaPlayerLayout.findViewById(R.id.expand_multi_speed_layout).setVisibility(View.VISIBLE);
    /*
     * 当前版本大于等于 23 才显示
     * */
    if(isMarshmallowOrLater()) {
      mediaPlayerLayout.findViewById(R.id.layout_select_speed_for_single_lang).setVisibility(View.VISIBLE);
    } else {
      mediaPlayerLayout.findViewById(R.id.layout_select_speed_for_single_lang).setVisibility(View.GONE);
    }

    oneSpeedText = mediaPlayerLayout.findViewById(R.id.tv_speed_up_1);
    /* 首先将其设为选中状态 */
    oneSpeedText.setSelected(true);
    oneSpeedText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WindowUtils.ignoreIfEmpty("clickOneSpeed");
        oneSpeedText.setSelected(true);
        onePointTwoSpeedText.setSelected(false);
        onePointFiveSpeedText.setSelected(false);
        // As in the popup, a speed change starts playback only when auto-play is off.
        if(autoPlayView.isSelected()) {
          presenter.setPlaybackSpeed(speeds.get(0));
        } else {
          presenter.setPlaybackSpeed(speeds.get(0));
          presenter.play();
        }
      }
    });
    onePointTwoSpeedText = mediaPlayerLayout.findViewById(R.id.tv_speed_up_2);
    onePointTwoSpeedText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WindowUtils.ignoreIfEmpty("clickOnePointTwoSpeed");
        oneSpeedText.setSelected(false);
        onePointTwoSpeedText.setSelected(true);
        onePointFiveSpeedText.setSelected(false);
        if(autoPlayView.isSelected()) {
          presenter.setPlaybackSpeed(speeds.get(1));
        } else {
          presenter.setPlaybackSpeed(speeds.get(1));
          presenter.play();
        }
      }
    });
    onePointFiveSpeedText = mediaPlayerLayout.findViewById(R.id.tv_speed_up_3);
    onePointFiveSpeedText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WindowUtils.ignoreIfEmpty("clickOnePointFiveSpeed");
        oneSpeedText.setSelected(false);
        onePointTwoSpeedText.setSelected(false);
        onePointFiveSpeedText.setSelected(true);
        if(autoPlayView.isSelected()) {
          presenter.setPlaybackSpeed(speeds.get(2));
        } else {
          presenter.setPlaybackSpeed(speeds.get(2));
          presenter.play();
        }
      }
    });
    audioPlayerLayout.setVisibility(autoPlayView.isSelected() ? View.GONE: View.VISIBLE);
    autoPlayView.setOnClickListener(view -> toggleSingleAutoPlay(view));
  }

  /*
   * 切换单一语言的自动播放
   * */
  private void toggleSingleAutoPlay(View view) {
    autoPlayView.setSelected(!autoPlayView.isSelected());
    if (autoPlayView.isSelected()) {
      WindowUtils.ignoreIfEmpty("checkAutoPlayBtn");
      audioPlayerLayout.setVisibility(View.GONE);
      playPauseButton.setSelected(false);
      presenter.pause();
    } else {
      WindowUtils.ignoreIfEmpty("checkCloseAutoPlayBtn");
      audioPlayerLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The presenter gives the position in milliseconds; dividing by 1000 gives the whole seconds
   * that formatTime expects.
   */
  public void updateTimeText() {
    long pos = presenter.getCurrentPosition();
    playerTimeText.setText(formatTime(pos / 1000));
  }

  /**
   * Splits seconds into h:m:s; for example 3725 gives s = 5, then 62 minutes gives m = 2 and h =
   * 1, so the result is "01:02:05". Hours are not wrapped, so 100 hours prints as "100".
   */
  private String formatTime(long time) {
    long s = time % 60;
    time /= 60;
    long m = time % 60;
    time /= 60;
    long h = time;
    return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
  }

  /**
   * @param item         原本的 CaptionItem
   * @param captionItems 需要添加到列表或刷新的 CaptionItem
   * @param isAdd        是否要将 captionItems 添加到列表中
   */
  @Override
  public void onItemsUpdated(CaptionItem item, CaptionItem captionItems, boolean isAdd) {
    refreshCaptionItem(item);
    if (isAdd) {
      boolean added = false;
      // Inserts before the first caption starting at or after the new one's end, which keeps both
      // the list and the layout in time order. For example, with starts 0, 5000 and 9000 and a new
      // end of 6000, it is inserted at index 2.
      for (int i = 0; i < this.captionItems.size(); i++) {
        CaptionItem test = this.captionItems.get(i);
        if (test.getStartTime() < captionItems.getEndTime()) {
          continue;
        }
        this.captionItems.add(i, captionItems);
        View itemView = inflateCaptionItemView(captionItems);
        // Uses the same index as the list, relying on the layout's children being in list order.
        captionListLayout.addView(itemView, i);
        added = true;
        break;
      }
      // No later caption was found, so the new one goes at the end of both the list and the
      // layout.
      if (!added) {
        this.captionItems.add(captionItems);
        View itemView = inflateCaptionItemView(captionItems);
        captionListLayout.addView(itemView);
      }
    } else {
      refreshCaptionItem(captionItems);
    }

    if (autoTranslateCheckBox.isChecked() && languageMode > 0) {
      presenter.requestTranslation(captionItems, orderId, srcLanguage, languageMode,
          new String[]{captionItems.getS()});
      // Calling with isLast false switches the row to its loading look until the real translation
      // arrives.
      onTranslated(captionItems, "", false);
    }
  }

  /**
   * Although declared over String, its count and rows come from the Float list passed in, not from
   * ArrayAdapter's own storage.
   */
  public static class SpeedAdapter extends ArrayAdapter<String> {

    private final int itemLayoutRes;
    private BatchEditContract.Presenter presenter;
    private float speed = 1.0f;
    private List<Float> speeds;

    public SpeedAdapter(@NonNull Context context, int layoutRes,
                        List<Float> speedList) {
      super(context, layoutRes);
      itemLayoutRes = layoutRes;
      this.speeds = speedList;
    }

    /**
     * Only positions 0 to 2 get a highlight drawable; any other position is left unchanged.
     */
    public void highlightSpeedItem(View view, int pos) {
      if(pos == 0) {
        WindowUtils.ignoreIfEmpty("clickOneSpeed");
        view.setBackgroundResource(R.drawable.shape_rectangle_speed_1_pink);
      } else if(pos == 1) {
        WindowUtils.ignoreIfEmpty("clickOnePointTwoSpeed");
        view.setBackgroundResource(R.drawable.shape_rectangle_speed_2_pink);
      } else if(pos == 2) {
        WindowUtils.ignoreIfEmpty("clickOnePointFiveSpeed");
        view.setBackgroundResource(R.drawable.shape_rectangle_speed_3_pink);
      }
    }

    /**
     * Resource id 0 removes the background.
     */
    public void clearItemBackground(View view) {
      view.setBackgroundResource(0);
    }

    public void setPresenter(BatchEditContract.Presenter presenter) {
      this.presenter = presenter;
    }

    public void setSpeed(float speed) {
      this.speed = speed;
      presenter.setPlaybackSpeed(speed);
    }

    @Override
    public int getCount() {
      return speeds.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A fresh row is inflated on every call; convertView is not reused.
      View view = LayoutInflater.from(getContext()).inflate(itemLayoutRes, parent, false);
      TextView textView = view.findViewById(R.id.tv_speed_text);
      String speedText = speeds.get(position) + "X";
      textView.setText(speedText);
      /* 为当前选中的项设置一定的背景颜色 */
      if(position == speeds.indexOf(speed)) {
        highlightSpeedItem(view, position);
      }
      return view;
    }
  }

  /**
   * Only a successful save puts the list and currentTime into the result; the activity finishes
   * either way, so a failed save returns no data.
   */
  @Override
  public void onSaveFinished(boolean saveSuccess) {
    if (saveSuccess) {
      String json = new Gson().toJson(captionItems);
      Intent capData = new Intent().putExtra(EXTRA_CAPTION_LIST, json);
      capData.putExtra(EXTRA_CURRENT_TIME, currentTime);
      setResult(RESULT_OK, capData);
    }
    finish();
    hideLoading();
  }


  @Override
  public void setPresenter(BatchEditContract.Presenter presenter) {
    this.presenter = presenter;
  }

  /**
   * Finds the first row whose play button is enabled and visible and puts back its start-time
   * label. The text comes from selectedCaption, which the focus listeners update only after
   * calling this, so it still names the previously focused caption.
   */
  public void resetEditingItem() {
    for (int i = 0; i < captionItems.size(); i++) {
      CaptionItem item = captionItems.get(i);
      View itemView = captionListLayout.findViewWithTag(item);
      if (itemView == null) {
        continue;
      }
      TextView startTimeText = itemView.findViewById(R.id.tv_item_caption_start_time);
      ImageView playPause = itemView.findViewById(R.id.iv_single_line_play_pause);
      if (playPause.isEnabled() && (playPause.getVisibility() == View.VISIBLE)) {
        if(selectedCaption != null) {
          startTimeText.setText(TimeUtils.formatShortTime(selectedCaption.getStartTime() / 1000));
        }
        startTimeText.setVisibility(View.VISIBLE);
        playPause.setVisibility(View.GONE);
        break;
      }
    }
  }

  /**
   * Runs after the cursor rules and only disables: the first caption cannot merge into a previous
   * one, and the last cannot merge into a next one. A single caption has both buttons disabled.
   */
  private void updateCaptionButtons(CaptionItem item) {
    int current = captionItems.indexOf(item);
    if (current == 0) {
      mergeLastButton.setTextColor(getResources()
          .getColor(R.color.colorLabelCaptionStyle));
      mergeLastButton.setEnabled(false);
    }
    if (current == captionItems.size() - 1) {
      mergeNextButton.setTextColor(getResources()
          .getColor(R.color.colorLabelCaptionStyle));
      mergeNextButton.setEnabled(false);
    }
  }

  @Override
  public void showLoading() {
    // Skips showing the dialog once the activity is closing.
    if (isFinishing()) {
      return;
    }
    loadingDialog.show();
  }

  @Override
  public void hideLoading() {
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
  }

  /**
   * Builds the rows without per-row playback, then hides the player and the speed area that
   * onAudioLoaded(false) would otherwise show.
   */
  @Override
  public void onAudioPrepareFailed() {
    onAudioLoaded(false);
    audioPlayerLayout.setVisibility(View.GONE);
    mediaPlayerLayout.findViewById(R.id.expand_multi_speed_layout).setVisibility(View.GONE);
  }

  @Override
  public void onPlayerPrepared(long duration) {
    // The duration in milliseconds becomes the seek bar range, matching the positions the poll
    // loop sets.
    progressSeekBar.setMax((int) duration);
    playerDurationText.setText(formatTime(duration / 1000));
    updateTimeText();
  }

  /**
   * Back does not call super; leaving the screen goes through saveCaptions instead.
   */
  @Override
  public void onBackPressed() {
    saveCaptions();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    saveCaptions();
    if (presenter != null) {
      presenter.release();
    }
  }

  @Override
  public void onStop() {
    // Saving also runs on every stop; each call negates currentTime again.
    saveCaptions();
    super.onStop();
  }

  @Override
  public void showToast(String msg) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
  }

  /**
   * Finds the row by its tag; if the caption's text is empty, the row and the caption are both
   * removed, otherwise the text, the cursor (at the end) and the start time are refreshed.
   */
  private void refreshCaptionItem(CaptionItem captionItem) {
    View itemView = captionListLayout.findViewWithTag(captionItem);
    EditTextWithClear originalText = itemView.findViewById(R.id.et_caption_original_text);
    originalText.requestFocus();
    if (StringUtils2.isEmpty(captionItem.getS())) {
      captionListLayout.removeView(itemView);
      captionItems.remove(captionItem);
    } else {
      originalText.setText(captionItem.getS());
      originalText.setSelection(captionItem.getS().length());
      TextView startTimeText = itemView.findViewById(R.id.tv_item_caption_start_time);
      int startTime = captionItem.getStartTime();
      startTimeText.setText(TimeUtils.formatShortTime(startTime / 1000));
    }
  }

  /**
   * Drops captions whose original and translated texts are both empty; it only changes the list,
   * not the rows.
   */
  private void removeEmptyCaptions() {
    if (captionItems == null) {
      return;
    }
    for (int i = 0; i < captionItems.size(); i++) {
      CaptionItem item = captionItems.get(i);
      boolean originalEmpty = item.getS().isEmpty();
      boolean translateEmpty = item.getT().isEmpty();
      if (originalEmpty && translateEmpty) {
        captionItems.remove(item);
        // The removal shifts the next caption into index i, so i is stepped back to check it. For
        // example, two empty captions in a row at index 3 are both removed.
        i--;
      }
    }
  }

  private void enableEditButtons() {
    setEditButtonsEnabled(true);
  }

  /**
   * White means enabled; the label color marks the disabled state.
   */
  private void setEditButtonsEnabled(boolean enabled) {
    int color = enabled ? Color.WHITE :
        ContextCompat.getColor(this, R.color.colorLabelCaptionStyle);

    mergeNextButton.setTextColor(color);
    divideTwoButton.setTextColor(color);
    mergeLastButton.setTextColor(color);

    mergeNextButton.setEnabled(enabled);
    divideTwoButton.setEnabled(enabled);
    mergeLastButton.setEnabled(enabled);
  }

  /**
   * Called from back, stop and destroy; the presenter is expected to report through
   * onSaveFinished, which finishes the activity.
   */
  private void saveCaptions() {
    showLoading();
    removeEmptyCaptions();
    // Focus handlers store minus the caption's start time, so negating returns a positive
    // position. For example, -12000 becomes 12000; a value never changed by focus, such as 5000,
    // becomes -5000.
    currentTime = -currentTime;
    if (captionItems == null || captionItems.size() == 0) {
      // -1 tells the caller that no caption was left.
      currentTime = -1;
    }
    if (presenter != null) {
      presenter.stopAutoSave(orderId, captionItems);
    } else {
      String json = new Gson().toJson(captionItems);
      LogUtils.logMessage(TAG, "save caption in batch, presenter == null, captionJson = " + json);
      // Without a presenter the list is only logged and the activity finishes with no result.
      onSaveFinished(false);
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * getChildAt indexes only the rows currently laid out; with three speeds they all fit in the
   * popup.
   */
  private void clearSpeedItemBackgrounds(ListView speedListView) {
    for (int i = 0; i < speedListView.getCount(); i++) {
      View view = speedListView.getChildAt(i);
      speedAdapter.clearItemBackground(view);
    }
  }

  @Override
  public void onTranslated(CaptionItem item, String translate, boolean isLast) {
    View itemView = captionListLayout.findViewWithTag(item);
    if (itemView == null) {
      return;
    }
    EditTextWithClear translateText = itemView.findViewById(R.id.et_caption_translate_text);
    ImageView loadingView = itemView.findViewById(R.id.iv_translate_loading);
    // Pivots on the loader's centre and turns once per 1000 ms, repeating with no end until
    // clearAnimation.
    RotateAnimation rotateAnimation = new RotateAnimation(0, 359,
        loadingView.getWidth() / 2, loadingView.getHeight() / 2);
    rotateAnimation.setRepeatMode(Animation.RESTART);
    rotateAnimation.setRepeatCount(Animation.INFINITE);
    rotateAnimation.setFillAfter(true);
    rotateAnimation.setDuration(1000);
    rotateAnimation.setInterpolator(new LinearInterpolator());
    if (isLast) {
      translateText.setEnabled(true);
      translateText
          .setBackground(getResources().getDrawable(R.drawable.shape_rectangle_dark_grey_corner_small));
      translateText.showTranFinishImage();

      loadingView.clearAnimation();
      loadingView.setVisibility(View.INVISIBLE);

      // The finish mark added by showTranFinishImage stays for 3 seconds before the clear button
      // is hidden.
      translateText.postDelayed(new Runnable() {
        @Override
        public void run() {
          translateText.hideClearButton();
        }
      }, 3000);

      translateText.setText(translate);
      translateText.setTextColor(Color.WHITE);
      translateText.setClickable(false);
    } else {
      translateText.setEnabled(false);
      loadingView.setVisibility(View.VISIBLE);
      loadingView.startAnimation(rotateAnimation);
      translateText
          .setBackground(getResources().getDrawable(R.drawable.shape_rectangle_watermark_edit_disable));
      translateText.setTextColor(getResources().getColor(R.color.colorDarkTextHint));
      translateText.hideClearButton();
    }
  }

  @Override
  public void onAudioLoaded(boolean singleLanguageMode) {
    singleCaptionPlayMode = singleLanguageMode;
    if (singleLanguageMode) {
      audioPlayerLayout.setVisibility(View.GONE);
      autoPlayView.setVisibility(View.VISIBLE);
    } else {
      audioPlayerLayout.setVisibility(View.VISIBLE);
      autoPlayView.setVisibility(View.GONE);
    }

    /*
     * 将所有字幕项添加到 captionListLayout 中，每个 item 的 View 以对应的 CaptionItem 作为 tag，
     * 之后可以通过 tag 直接找到对应的 View
     * */
    int focus = -1;
    // 字幕当前选中要播放的 item
    CaptionItem target = null;
    for (int i = 0; captionItems != null && i < captionItems.size(); i++) {
      CaptionItem item = captionItems.get(i);
      int startTime = item.getStartTime();
      int endTime = item.getEndTime();
      /*
       * 遍历列表，找到现在的播放位置遇到的第一个字幕
       * */
      if (focus < 0
          && (endTime > currentTime
          || startTime <= currentTime && endTime >= currentTime
          || i == captionItems.size() - 1)) {
        focus = i;
        /*
         * target 只要是作为 View 中 LinearLayout 中的 tag 属性相匹配的标识
         * */
        target = item;
      }
      boolean currentFocus = focus == i;
      // Only the chosen row is built in its focused look, with the play button in place of the
      // time.
      View itemView = buildCaptionItemView(item, currentFocus);
      captionListLayout.addView(itemView);
    }

    final CaptionItem tar = target;
    // Posted so it runs after layout, when getBottom is valid.
    captionListLayout.post(new Runnable() {
      @Override
      public void run() {
       View view = captionListLayout.findViewWithTag(tar);
       if(view != null) {
         int bottom = view.getBottom();
         EditTextWithClear originalText = view.findViewById(R.id.et_caption_original_text);
         originalText.requestFocus();
         // scrollView 要滚动的位置，该位置是 view.bottom - scrollView.getHeight()
         ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view_batch);
         // Scrolls so the row's bottom meets the view's bottom; for example, bottom 1800 in a
         // 1200-high view scrolls by 600.
         if(bottom  > scrollView.getHeight()) {
           scrollView.scrollTo(0, bottom - scrollView.getHeight());
         }
       } else {
         // No row was found, for example with an empty list, so the keyboard is no longer forced
         // hidden.
         getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
       }
      }
    });
  }

  /**
   * Rows added after the first build always start in the unfocused look.
   */
  private View inflateCaptionItemView(CaptionItem captionItem) {
    return buildCaptionItemView(captionItem, false);
  }

  /**
   * The second flag chooses the focused look, with the play button shown and the time hidden. The
   * row is tagged with its caption at the end, and that tag is what every findViewWithTag lookup
   * uses.
   */
  private View buildCaptionItemView(final CaptionItem item,
                                    final boolean singleLineMode) {
    final View itemView = LayoutInflater.from(this)
        .inflate(R.layout.item_batch_bilingual_caption, null);
    ImageView loadingView = itemView.findViewById(R.id.iv_translate_loading);
    loadingView.setVisibility(View.INVISIBLE);
    final TextView startTimeText = itemView.findViewById(R.id.tv_item_caption_start_time);
    final int startTime = item.getStartTime();
    String timeTxt = TimeUtils.formatShortTime(startTime / 1000);
    startTimeText.setText(timeTxt);
    /*
     * 设置单句播放按钮的初始状态
     * */
    final ImageView singleLinePlayPause = itemView.findViewById(R.id.iv_single_line_play_pause);
    // The per-row play button works only if audio loaded in single-caption mode before this row
    // was built.
    if (this.singleCaptionPlayMode) {
      singleLinePlayPause.setEnabled(true);
      singleLinePlayPause.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          v.setSelected(!v.isSelected());
          if (v.isSelected()) {
            WindowUtils.ignoreIfEmpty("clickPlaySingleCap");
            presenter.playCaption(item);
          } else {
            presenter.stopAudio();
          }
        }
      });
    } else {
      singleLinePlayPause.setEnabled(false);
      singleLinePlayPause.setOnClickListener(null);
    }
    final EditTextWithClear originalText = itemView.findViewById(R.id.et_caption_original_text);
    final EditTextWithClear translateText = itemView.findViewById(R.id.et_caption_translate_text);
    // Puts both fields in one-line or multi-line mode from the singleLine flag read in onCreate.
    if (this.singleLine) {
      originalText.setSingleLine(true);
      translateText.setSingleLine(true);
    } else {
      // setSingleLine() 会同时调用 setMaxLines() 方法
      originalText.setMaxLines(Integer.MAX_VALUE);
      translateText.setMaxLines(Integer.MAX_VALUE);
    }

    if (singleLineMode) {
      startTimeText.setVisibility(View.INVISIBLE);
      singleLinePlayPause.setVisibility(View.VISIBLE);
    } else {
      startTimeText.setVisibility(View.VISIBLE);
      singleLinePlayPause.setVisibility(View.GONE);
    }
    originalText.setText(item.getS());
    originalText.setSelection(item.getS().length());
    originalText.setHorizontallyScrolling(false);
    originalText.setMaxLines(Integer.MAX_VALUE);
    originalText.hideClearButton();
    originalText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
      }

      @Override
      public void afterTextChanged(Editable s) {
        // A real change, or previously empty text, clears the word timings, and the field's text
        // is always written back to the caption.
        boolean txtChanged = StringUtils2.isEmpty(item.getS())
            || !item.getS().equals(s.toString());
        if (txtChanged) {
          item.getWordsDuration().clear();
        }
        item.setS(s.toString());
      }
    });
    originalText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          // A value of 0 or more still means the screen came from a playback position; after the
          // first focus it holds minus a start time, which stays 0 only for a caption starting at
          // 0.
          if (currentTime >= 0) {
            // 表示从播放位置处来浏览这些字幕的
            singleLinePlayPause.setSelected(false);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
          } else {
            // 表示从时间戳处来浏览这些字幕的
            resetEditingItem();
            if (singleLinePlayPause.isEnabled()) {
              if (autoPlayView.isSelected()) {
                WindowUtils.ignoreIfEmpty("autoPlaySingleCap");
                singleLinePlayPause.setSelected(true);
                presenter.playCaption(item);
              } else {
                singleLinePlayPause.setSelected(false);
              }
              singleLinePlayPause.setVisibility(View.VISIBLE);
              startTimeText.setVisibility(View.INVISIBLE);
            }
          }
          // Stores the focused caption's start time, negated, for saveCaptions to turn back into a
          // position.
          currentTime = -startTime;
          selectedText = item.getS();
          selectedCaption = item;
          selectedCursorPosition = originalText.getSelectionStart();
          enableEditButtons();
          // Order matters: the first call enables all buttons, the cursor rules then disable some,
          // and the first/last rules disable more.
          updateCursorStyle(originalText.getSelectionStart(), originalText);
          updateCaptionButtons(item);
        } else {
          // 文本改变后，在开启自动翻译时重新请求翻译
          if (!selectedText.equals(item.getS())
              && !StringUtils2.isEmpty(originalText.getText().toString())
              && languageMode > 0) {
            // Newlines are removed before translating, and a text made only of newlines is not
            // sent.
            String text = item.getS().replace("\n", "");
            if (autoTranslateCheckBox.isChecked() && !StringUtils2.isEmpty(text)) {
              presenter.requestTranslation(item, orderId, srcLanguage, languageMode,
                  new String[]{text});
              onTranslated(item, "", false);
            }
          }
          startTimeText.setVisibility(View.VISIBLE);
          if (singleLinePlayPause.isEnabled()) {
            singleLinePlayPause.setVisibility(View.GONE);
            singleLinePlayPause.setSelected(false);
          }
        }
      }
    });
    originalText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // In single-line mode the Enter key press is consumed, so no line break is typed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (singleLine) {
              return true;
            }
          }
        }
        return false;
      }
    });
    originalText.setTextSelectChangeListener(new EditTextWithClear.TextSelectChangeLister() {
      @Override
      public void getCurrentPosition(int position) {
        enableEditButtons();
        updateCursorStyle(position, originalText);
        updateCaptionButtons(item);
        selectedCaption = item;
        selectedCursorPosition = position;
      }
    });

    if (languageMode > 0) {
      translateText.setVisibility(View.VISIBLE);
    } else {
      translateText.setVisibility(View.GONE);
    }
    // The translated text is filled even when the field is hidden in single-language mode.
    translateText.setText(item.getT());
    translateText.setSelection(item.getT().length());
    translateText.setHorizontallyScrolling(false);
    translateText.setMaxLines(Integer.MAX_VALUE);
    translateText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Mirrors every edit into the caption, like the original field does.
        item.setT(s.toString());
      }
    });
    translateText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (singleLine) {
              return true;
            }
          }
        }
        return false;
      }
    });
    translateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          resetEditingItem();
          selectedCaption = item;
          if (singleLinePlayPause.isEnabled()) {
            if (autoPlayView.isSelected()) {
              // With auto-play on, playback starts only if the row is not already playing, so
              // moving focus within a row does not restart it.
              if (!singleLinePlayPause.isSelected()) {
                singleLinePlayPause.setVisibility(View.VISIBLE);
                singleLinePlayPause.setSelected(true);
                presenter.playCaption(item);
              }
            } else {
              singleLinePlayPause.setVisibility(View.VISIBLE);
              singleLinePlayPause.setSelected(false);
            }
          }
          currentTime = -startTime;
          startTimeText.setVisibility(View.INVISIBLE);
          // Split and merge work on the original text, so focus in the translation disables all
          // three buttons.
          updateCursorStyle(-1, null);
        } else {
          startTimeText.setVisibility(View.VISIBLE);
          if (singleLinePlayPause.isEnabled()) {
            singleLinePlayPause.setVisibility(View.GONE);
            singleLinePlayPause.setSelected(false);
          }
        }
      }
    });
    translateText.hideClearButton();
    itemView.setTag(item);
    return itemView;
  }

  /**
   * Decides button states from the cursor. For example, in "hello" (length 5), cursor 0 disables
   * merge-last and split, cursor 5 disables merge-next and split, and cursor 2 enables all three.
   * For empty text, cursor 0 takes the first rule.
   */
  private void updateCursorStyle(int currentCursorPos,
                                 EditText originalText) {
    if (originalText == null || currentCursorPos < 0) {
      setEditButtonsEnabled(false);
    } else if (currentCursorPos == 0) {
      mergeLastButton.setTextColor(getResources().getColor(R.color.colorLabelCaptionStyle));
      divideTwoButton.setTextColor(getResources().getColor(R.color.colorLabelCaptionStyle));
      mergeLastButton.setEnabled(false);
      divideTwoButton.setEnabled(false);
    } else if (currentCursorPos
        == originalText.getText().length()) {
      mergeNextButton.setTextColor(getResources().getColor(R.color.colorLabelCaptionStyle));
      divideTwoButton.setTextColor(getResources().getColor(R.color.colorLabelCaptionStyle));
      mergeNextButton.setEnabled(false);
      divideTwoButton.setEnabled(false);
    } else {
      enableEditButtons();
    }
  }

  @Override
  public void onPlayStateChanged(boolean isPlaying) {
    // Keeps the main play button in step with the presenter's state.
    playPauseButton.setSelected(isPlaying);
  }

  /**
   * Updates the finished caption's own play button; nothing happens if the rows are not built or
   * the caption has no row.
   */
  @Override
  public void onPlaybackFinished(CaptionItem caption, boolean isPlaying) {
    if (captionListLayout == null) {
      return;
    }
    View itemView = captionListLayout.findViewWithTag(caption);
    if (itemView == null) {
      return;
    }
    final ImageView playPauseView = itemView.findViewById(R.id.iv_single_line_play_pause);

    if (playPauseView.isEnabled()) {
      if (playPauseView.isSelected() != isPlaying) {
        // The change is posted to the UI thread, whichever thread the presenter calls from.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            playPauseView.setSelected(isPlaying);
          }
        });
      }
    }
  }
}
