/*
 * Drives the caption-editing overlay of the clip editor: three panels (text, template, effect) are
 * built once in onActivityCreated from the CaptionModel of a ClipVideoViewModel shared with the
 * parent fragment, and showTab switches which one is visible. Every user choice is written into
 * one reused ProgressHolder and sent through viewModel.applyCommand. When a translation, font
 * download or template load finishes, the Observer attached to that holder brings adapters and
 * views back in line with the model. Keyboard height is reported through KeyboardHeightPopup to
 * onSizeChanged, debounced by KeyboardHeightHandler and saved to preferences so the edit panel can
 * size itself before the keyboard opens. VIP-only choices are parked in VipActionState and
 * replayed by refreshTranslationState, and closing any panel hides this fragment and fires the
 * ResultCallback.
 */
package cn.norvofen.bigcaption.activities.clipvideo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.clipvideo.vm.CaptionModel;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ClipVideoViewModel;
import cn.norvofen.bigcaption.activities.clipvideo.vm.PlayerViewModel;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ResultCallback;
import cn.norvofen.bigcaption.activities.clipvideo.vm.VideoLayout;
import cn.norvofen.bigcaption.activities.webview.TemplateWebViewActivity;
import cn.norvofen.bigcaption.adapters.LanguageAdapter;
import cn.norvofen.bigcaption.extendview.ListenBackEditText;
import cn.norvofen.bigcaption.extendview.MusicalTextColorView;
import cn.norvofen.bigcaption.extendview.PreviewEffectDialog;
import cn.norvofen.bigcaption.extendview.ProgressSeekBar;
import cn.norvofen.bigcaption.extendview.TipsDialog;
import cn.norvofen.bigcaption.models.CaptionConfigEntity;
import cn.norvofen.bigcaption.models.RemoteTemplatePackage;
import cn.norvofen.bigcaption.models.TemplatePackage;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.models.item.DynamicLyricItem;
import cn.norvofen.bigcaption.models.item.FontItem;
import cn.norvofen.bigcaption.models.item.KaraokeItem;
import cn.norvofen.bigcaption.models.item.MusicalDanceElementItem;
import cn.norvofen.bigcaption.models.item.MusicalTextColorItem;
import cn.norvofen.bigcaption.models.item.TemplateItem;
import cn.norvofen.bigcaption.models.style.DstLang;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.DelayedTaskScheduler;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.DynamicLyricUtil;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.KeyboardHeightPopup;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.OnSizeChangedListener;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.VipUtil;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import com.androidnetworking.widget.ANImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

import rx.Observer;

/**
 * Fragment for editing video clip captions.
 *
 * <p>Provides a tabbed UI with three sections:
 * <ul>
 *   <li>Text editing — source and translated caption text, font size, and font family.</li>
 *   <li>Template selection — choosing caption templates for source and translation.</li>
 *   <li>Effect configuration — applying subtitle effects (karaoke, musical, dynamic lyrics).</li>
 * </ul>
 * The fragment shares state with the parent fragment through a {@link ClipVideoViewModel}
 * scoped to the parent fragment.</p>
 */
public class ClipEditCaptionFragment extends Fragment implements OnSizeChangedListener {

    /**
     * Log tag passed to LogUtils when updateSubtitle throws IllegalStateException inside the text
     * watchers.
     */
    public static final String TAG = "ClipEditCaptionFragment";

    /**
     * Tab identifier for the caption text editing panel.
     */
    public static final int TAB_TEXT = 1;

    /**
     * Tab identifier for the caption template selection panel.
     */
    public static final int TAB_TEMPLATE = 2;

    /**
     * Tab identifier for the subtitle effects panel.
     */
    public static final int TAB_EFFECT = 3;

    /**
     * Set in onCreateView; initLayoutHelper looks up layout_parent inside it to anchor the
     * keyboard height popup.
     */
    private View rootView;

    /**
     * Text panel; applyKeyboardHeight pins its height, and closeEditPanel checks its visibility to
     * decide whether to hide the keyboard.
     */
    private View editPanel;

    /**
     * One of three sub-layouts of editPanel toggled by onEditModeChanged; it holds the target
     * language grid, the full translation button and the translation input.
     */
    private LinearLayout textPanelBilingualLayout;
    private RadioGroup editModeGroup;
    private RadioGroup styleLangGroup;
    private TextView bilingualCaptionText;
    private TextView translateAllButton;
    private RelativeLayout textStyleLayout;
    private ListenBackEditText captionEditText;
    private ListenBackEditText translationEditText;
    /**
     * Three-way show mode selector (bilingual, original, translation); applyShowMode hides it when
     * no translation language exists.
     */
    private RadioGroup bilingualGroup;
    private RelativeLayout translationLayout;
    private GridView srcFontGrid;
    private GridView dstFontGrid;
    private FontAdapter srcFontAdapter;
    private RelativeLayout srcTextSizeLayout;
    private RelativeLayout dstTextSizeLayout;
    private FontAdapter dstFontAdapter;

    /**
     * Template panel, shown only by showTemplatePanel; its two grids are swapped by
     * onTemplateLangChanged or both shown in bilingual mode.
     */
    private View templatePanel;

    /**
     * applyShowMode keeps exactly one of templateTopBar and templateLangRow visible: the language
     * row when both languages show, the top bar otherwise.
     */
    private RelativeLayout templateTopBar;
    private RelativeLayout templateLangRow;
    private RadioGroup templateLangGroup;
    private GridView srcTemplateGrid;
    private GridView dstTemplateGrid;

    /**
     * Horizontal strip of local and remote template packages; its selected id decides which
     * package downloadTemplate fetches.
     */
    private TemplatePackageAdapter templatePackageAdapter;
    /**
     * Created on the first remote package click and reused afterwards; it only previews icon URLs.
     */
    private RemoteTemplateAdapter remoteTemplateAdapter;
    /**
     * Visible only while a remote package preview fills the grid; loadTemplateItems and local
     * package clicks hide it again.
     */
    private LinearLayout downloadTemplateButton;
    private TemplateItemAdapter srcTemplateAdapter;

    private View effectPanel;

    /**
     * Each effect adapter keeps a selected item id where 0 means the "none" entry, which is what
     * sendEffectChange and selectTemplate reset them to.
     */
    private KaraokeAdapter karaokeAdapter;
    private MusicalElementAdapter musicalElementAdapter;
    private MusicalTextColorAdapter textColorAdapter;
    private MusicalTextColorAdapter downColorAdapter;
    private DynamicLyricAdapter dynamicLyricAdapter;

    /**
     * Invoked at the end of every closeEditPanel call; may be null if setEditCallback was never
     * called.
     */
    private ResultCallback editCallback;
    /**
     * Popup that reports keyboard height to onSizeChanged; released in onDestroy or by
     * KeyboardHeightHandler five seconds after a height is applied.
     */
    private KeyboardHeightPopup layoutHelper;
    @SuppressLint("HandlerLeak")
    private final Handler layoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ViewGroup.LayoutParams panelParams = editPanel.getLayoutParams();
            ViewGroup.LayoutParams tipsParams = editPanel.findViewById(R.id.layout_tips)
                    .getLayoutParams();

            // Panel height is the keyboard height less the tips row height, e.g. 900 − 120 = 780
            // px; the layout params object is changed in place.
            panelParams.height = keyboardHeight - tipsParams.height;

            super.handleMessage(msg);
        }
    };

    /**
     * Obtained from the parent fragment's ViewModelProvider, so the parent and this fragment read
     * and write the same editing state.
     */
    private ClipVideoViewModel viewModel;
    /**
     * Caption model taken from viewModel; every init method and click handler reads current
     * languages, fonts, templates and effects from it.
     */
    private CaptionModel captionData;
    /**
     * Single command holder reused for every applyCommand call; senders call clear() or overwrite
     * each field they rely on, so a listener from an earlier command does not fire for a later
     * one.
     */
    private ClipVideoViewModel.ProgressHolder pendingEvent;
    /**
     * Last height passed in by onSizeChanged; 0 until the first report, and while it is not
     * positive the keyboard popup is created and re-shown.
     */
    private int keyboardHeight;
    /**
     * Debounces keyboard height changes; created in onCreateView and emptied in onDestroy.
     */
    private KeyboardHeightHandler messageHandler;

    /**
     * Remembers the VIP-gated choice (dynamic lyric or target language) so refreshTranslationState
     * can apply it later.
     */
    private VipActionState vipActionState;

    /**
     * Same list object given to dstLangAdapter, so adapter positions index directly into it.
     */
    private List<DstLang> dstLangList;
    private LanguageAdapter dstLangAdapter;
    private TemplateItemAdapter dstTemplateAdapter;
    /**
     * Built on the first translation request and reused for later ones.
     */
    private Dialog loadingDialog;
    /**
     * Only created for non-VIP users in initPreviewDialog; lifecycle callbacks null-check it for
     * that reason.
     */
    private PreviewEffectDialog previewDialog;

    /**
     * Media of the clip, passed to the preview dialog the first time a dynamic lyric is previewed.
     */
    private Uri mediaUri;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        rootView = inflater.inflate(
                R.layout.fragment_clip_edit_caption,
                container,
                false
        );

        editPanel = rootView.findViewById(R.id.container_layout_edit_caption);
        templatePanel = rootView.findViewById(R.id.container_layout_caption_tmpl);
        effectPanel = rootView.findViewById(R.id.container_layout_caption_effect);
        // Both helpers are created here, so onDestroy's call on messageHandler relies on
        // onCreateView having run.
        messageHandler = new KeyboardHeightHandler();
        vipActionState = new VipActionState();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stays -1 when the view model was already set or no parent fragment exists;
        // initPreviewDialog applies a duration only when it is positive.
        long videoDurationMillis = -1;
        // The init calls below dereference captionData, so they need the model set here or by an
        // earlier pass through this block.
        if (getActivity() != null && viewModel == null && getParentFragment() != null) {
            // initialize shared editing view model
            ViewModelProvider provider = new ViewModelProvider(getParentFragment());
            viewModel = provider.get(ClipVideoViewModel.class);
            // Observing with the view's lifecycle owner stops the callback when the view is
            // destroyed, even though the fragment itself lives on.
            viewModel.observeFlag(getViewLifecycleOwner(), this::onEditVisibilityChanged);
            captionData = viewModel.getCaptionModel();
            PlayerViewModel playerModel = new ViewModelProvider(getParentFragment())
                    .get(PlayerViewModel.class);
            videoDurationMillis = playerModel.getDuration();
            mediaUri = playerModel.getMediaFile().getUri();
        }
        // A fresh holder per activity creation; all commands from this view share it.
        pendingEvent = new ClipVideoViewModel.ProgressHolder();
        // Order matters: initTextPanel builds styleLangGroup and the translation widgets,
        // initTemplatePanel builds the grids and templateLangRow, and applyShowMode below touches
        // all of them.
        initTextPanel();
        initTemplatePanel();
        initEffectPanel();
        initLayoutHelper();
        initPreviewDialog(videoDurationMillis);

        // applyShowMode runs only when a translation language exists; otherwise the widgets keep
        // the state set during initialisation.
        if (captionData.getLangOf(true) != -1) {
            applyShowMode(captionData.isTransShown(), captionData.isSrcShown());
        }
    }

    /**
     * Triggered by the view model flag; true closes the panel and false does nothing.
     */
    private void onEditVisibilityChanged(Boolean visible) {
        if (visible) {
            closeEditPanel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is the one onMoreTemplateClick uses to open the template store; the "ID"
        // extra carries the chosen package id.
        if (requestCode == 4 && data != null) {
            String templatePackageId = data.getStringExtra("ID");
            if (!StringUtils2.isEmpty(templatePackageId)) {
                // A package that is already selected keeps its grid column count, but its items
                // are still reloaded below.
                if (!templatePackageId.equals(TemplatePackageAdapter.getSelectedIdOf(templatePackageAdapter))) {
                    templatePackageAdapter.setSelectedId(templatePackageId);

                    for (int i = 0; i < captionData.getLocalPackages().size(); i++) {
                        if (captionData.getLocalPackages().get(i).getId()
                                .equals(templatePackageId)) {
                            // change num of column
                            GridView targetGrid = captionData.isTransShown()
                                    ? dstTemplateGrid
                                    : srcTemplateGrid;
                            targetGrid.setNumColumns(captionData
                                    .getLocalPackages()
                                    .get(i)
                                    .getNumColumns());
                            break;
                        }
                    }
                }
                // Runs for any non-empty id, selected or not, so a package downloaded in the store
                // gets its items shown.
                loadTemplateItems(templatePackageId);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The preview player and keyboard popup are released first; pending keyboard messages are
        // then removed so a delayed APPLY_WHAT, which calls layoutHelper.release(), cannot fire
        // after layoutHelper was nulled here.
        if (previewDialog != null) {
            previewDialog.release();
        }
        if (layoutHelper != null) {
            layoutHelper.release();
            layoutHelper = null;
        }
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The popup is shown again only while no keyboard height has been measured yet.
        if (layoutHelper != null && keyboardHeight <= 0) {
            layoutHelper.show();
        }
        if (previewDialog != null) {
            // stopOrRecoverPlayer(false) on resume pairs with stopOrRecoverPlayer(true) in onPause
            // around the preview player.
            previewDialog.stopOrRecoverPlayer(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (previewDialog != null) {
                previewDialog.stopOrRecoverPlayer(true);
        }
    }

    /**
     * Builds the text panel: the caption input, the bilingual sub-panel via initTranslationPanel,
     * the source font size and font grid, and finally the style sub-panel via initStylePanel,
     * which must exist before applyShowMode runs.
     */
    private void initTextPanel() {
        LinearLayout captionEditingLayout = (LinearLayout) editPanel
                .findViewById(R.id.layout_caption_editing_text);
        textPanelBilingualLayout = (LinearLayout) editPanel
                .findViewById(R.id.layout_caption_editing_bilingual);
        textStyleLayout = (RelativeLayout) editPanel.findViewById(R.id.layout_caption_editing_style);

        // Saving closes the overlay and reports the source font id.
        editPanel.findViewById(R.id.button_save).setOnClickListener(v -> onSaveClick(v));

        editModeGroup = (RadioGroup) editPanel.findViewById(R.id.radio_group_edit_caption);
        editModeGroup.setOnCheckedChangeListener(
                (radioGroup, checkedId) -> onEditModeChanged(
                        captionEditingLayout,
                        radioGroup,
                        checkedId
                )
        );

        captionEditText = (ListenBackEditText) captionEditingLayout.findViewById(R.id.et_caption);
        captionEditText.setKeyImeChangeListener((keyCode, event)
                -> onEditKeyBack(keyCode, event)
        );
        // Every change, including programmatic setText in showTextPanel and clearCaption, reaches
        // updateSubtitle for the source text; an IllegalStateException from it is logged and
        // swallowed so editing continues.
        captionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable is treated as empty text.
                String inputText = s == null ? "" : s.toString();
                try {
                    viewModel.updateSubtitle(inputText, false);
                } catch (IllegalStateException e) {
                    LogUtils.logThrowableWithMessage(TAG, e, "isTran = false");
                }
            }
        });

        captionEditingLayout.findViewById(R.id.ib_clear_input)
                .setOnClickListener(v -> clearCaption(v));

        translateAllButton = (TextView) textPanelBilingualLayout
                .findViewById(R.id.tv_full_translation_btn);

        dstLangList = captionData.getDstLangs();
        dstLangAdapter = new LanguageAdapter(dstLangList);
        // Worked cases for the preselected id: for 5 a non-VIP user gets no selection (position
        // -1) and an unlit translate button, while a VIP user gets selectById(5) and a lit button;
        // for 1 the adapter selects id 2 instead; for 2 only updateLanguages applies.
        final int selectedDstLangId = captionData.getNormalizedSrcLang();
        // 个人版免费可用语言和全文翻译的按钮亮起
        translateAllButton.setSelected(!(selectedDstLangId > 2 && selectedDstLangId != 999) ||
                VipUtil.isVip());
        dstLangAdapter.updateLanguages(dstLangList, selectedDstLangId);
        if (selectedDstLangId > 2) {
            // 个人版VIP功能置灰
            if (!VipUtil.isVip()) {
                dstLangAdapter.setSelectedPos(-1);
                translateAllButton.setSelected(false);
            }
            else {
                dstLangAdapter.selectById(selectedDstLangId);
            }
        }
        else if (selectedDstLangId == 1) {
            dstLangAdapter.selectById(2);
        }

        // Clicks go to onDstLangClick, which may divert to the VIP flow instead of selecting.
        GridView dstLangGrid = textPanelBilingualLayout.findViewById(R.id.gridview_language_list);
        dstLangGrid.setAdapter(dstLangAdapter);
        dstLangGrid.setOnItemClickListener(
                (parent, view, position, id)
                -> onDstLangClick(parent, view, position, id));

        translateAllButton.setOnClickListener(v -> onTranslateAllClick(v));

        initTranslationPanel();

        // The bar runs from 0 to max − min font size, so progress is an offset from the minimum;
        // e.g. min 12 and max 60 give a range of 0–48, and progress 10 means size 22.
        ProgressSeekBar seekbarFontSize = (ProgressSeekBar) textStyleLayout.findViewById(
                R.id.seekbar_caption_text_size
        );
        seekbarFontSize.setStyle(this::formatTextSize);
        seekbarFontSize.setMax(captionData.getMaxFontSize() - captionData.getMinFontSize());
        seekbarFontSize.setProgress(captionData.getFontSizeIndex(false));
        // The listener is attached after setProgress, so the initial position sends nothing; each
        // later change sends a type 3 command with the raw offset and isTrans false.
        seekbarFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pendingEvent.clear();
                pendingEvent.isTrans = false;
                pendingEvent.type = 3;
                pendingEvent.value = progress;
                viewModel.applyCommand(pendingEvent);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The adapter starts with the model's current source font selected.
        srcFontAdapter = new FontAdapter(captionData.getFonts(false));
        FontAdapter.setSelectedIdOf(srcFontAdapter, captionData.getFontId(false));
        srcFontGrid = (GridView) textStyleLayout.findViewById(R.id.gridview_font_family);
        srcFontGrid.setAdapter(srcFontAdapter);
        srcFontGrid.setOnItemClickListener(
                (parent, view, position, id)
                -> onFontFamilyClick(parent, view, position, id)
        );

        // A positive height saved by applyKeyboardHeight sizes the panel before the keyboard is
        // measured again; the default -1 skips this. applyKeyboardHeight does not change the
        // keyboardHeight field.
        int savedInputHeight = (int) AppPreferences.getInstance(getContext())
                .getLongValueOrDefault(
                        "HEIGHT_INPUT_METHOD",
                        -1L
                );
        if (savedInputHeight > 0) {
            applyKeyboardHeight(savedInputHeight);
        }

        initStylePanel();
    }

    /**
     * Builds the translation input and the show-mode radio group; it runs from initTextPanel
     * before initStylePanel.
     */
    private void initTranslationPanel() {
        translationLayout = textPanelBilingualLayout.findViewById(R.id.et_caption_translation_layout);
        translationEditText = (ListenBackEditText)
                textPanelBilingualLayout.findViewById(R.id.et_caption_translation);
        translationEditText.setKeyImeChangeListener((keyCode, event)
                -> onTranslationKeyBack(keyCode, event)
        );
        // Same as the source watcher but with isTrans true, so programmatic setText after a
        // translation also reaches the view model.
        translationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = s == null ? "" : s.toString();
                try {
                    viewModel.updateSubtitle(inputText, true);
                } catch (IllegalStateException e) {
                    LogUtils.logThrowableWithMessage(TAG, e, "isTran = true");
                }
            }
        });

        textPanelBilingualLayout.findViewById(R.id.ib_clear_translation_input)
                .setOnClickListener(v -> clearTranslationInput(v));

        bilingualCaptionText = (TextView) textPanelBilingualLayout.findViewById(
                R.id.tv_bilingual_caption
        );
        bilingualGroup = (RadioGroup) textPanelBilingualLayout.findViewById(R.id.rg_show_bilingual);

        // The initial check is made before the listener below is attached, so restoring the saved
        // mode sends no commands.
        if (captionData.isTransShown() && captionData.isSrcShown()) {
            bilingualGroup.check(R.id.rb_show_bilingual);
        }
        else if (captionData.isTransShown()) {
            bilingualGroup.check(R.id.rb_show_translation);
        }
        else {
            bilingualGroup.check(R.id.rb_show_original);
        }

        // Each mode sends two type 10 commands, translation first, then source, carrying VISIBLE
        // or GONE, and then updates the widgets through applyShowMode.
        bilingualGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                pendingEvent.clear();
                if (checkedId == R.id.rb_show_bilingual) {
                    setPendingState(true, true);
                    setPendingState(false, true);
                    applyShowMode(true, true);
                } else if (checkedId == R.id.rb_show_original) {
                    setPendingState(true, false);
                    setPendingState(false, true);
                    applyShowMode(false, true);
                } else if (checkedId == R.id.rb_show_translation) {
                    setPendingState(true, true);
                    setPendingState(false, false);
                    applyShowMode(true, false);
                }
            }

            // Called twice per change without clear() in between; type, value and isTrans are
            // overwritten, and the listener stays null from the clear() in onCheckedChanged.
            private void setPendingState(boolean showTranslation, boolean state) {
                pendingEvent.type = 10;
                pendingEvent.value = state ? ViewGroup.VISIBLE : ViewGroup.GONE;
                pendingEvent.isTrans = showTranslation;
                viewModel.applyCommand(pendingEvent);
            }
        });
    }

    /**
     * Syncs every language-dependent widget with a show mode: translation widgets, bilingual
     * radio, style language tabs and the template layout. It throws IllegalStateException through
     * checkShowState for an empty mode or a translation mode without a translation.
     */
    private void applyShowMode(boolean showTranslation, boolean showSource) {
        boolean hasTranslation = captionData.getLangOf(true) != -1;

        checkShowState(showTranslation, showSource, hasTranslation);

        translationLayout.setVisibility(hasTranslation ? View.VISIBLE : View.GONE);
        bilingualCaptionText.setVisibility(hasTranslation ? View.VISIBLE : View.GONE);
        bilingualGroup.setVisibility(hasTranslation ? View.VISIBLE : View.GONE);

        // The non-short-circuit & gives the same result as && here, since both operands are plain
        // booleans.
        if (showSource & showTranslation) {
            bilingualGroup.check(R.id.rb_show_bilingual);
        }
        else if (showTranslation) {
            bilingualGroup.check(R.id.rb_show_translation);
        }
        else {
            bilingualGroup.check(R.id.rb_show_original);
        }

        // Style language tabs are visible only in bilingual mode; otherwise they are hidden but
        // checked to the shown language so onStyleLangChanged reveals the matching font and size
        // controls.
        if (showTranslation & showSource) {
            styleLangGroup.setVisibility(View.VISIBLE);
            styleLangGroup.check(R.id.style_radio_src_lang);
        }
        else {
            styleLangGroup.setVisibility(View.GONE);
            styleLangGroup.check(showSource
                    ? R.id.style_radio_src_lang
                    : R.id.style_radio_trans_lang);
        }

        // In bilingual mode both grids are filled from their own packages, and spacing is always
        // applied here, unlike the init methods, which apply it only for package "0".
        if (showSource & showTranslation) {
            templateLangRow.setVisibility(View.VISIBLE);
            templateTopBar.setVisibility(View.GONE);
            String groupIdOfSrc = captionData.getPackageId(false);
            String groupIdOfDst = captionData.getPackageId(true);
            srcTemplateAdapter.setItems(captionData.getTemplateItems(groupIdOfSrc));
            dstTemplateAdapter.setItems(captionData.getTemplateItems(groupIdOfDst));
            // Package id "0" switches items to the button-style background in
            // TemplateItemAdapter.getView.
            srcTemplateAdapter.setUseButtonStyle("0".equals(groupIdOfSrc));
            dstTemplateAdapter.setUseButtonStyle("0".equals(groupIdOfDst));

            srcTemplateGrid.setNumColumns(captionData.getNumColumns(false));
            srcTemplateGrid.setHorizontalSpacing(getResources()
                    .getDimensionPixelSize(
                            R.dimen.template_item_horizontal_spacing
                    ));
            srcTemplateGrid.setVerticalSpacing(getResources().getDimensionPixelSize(
                    R.dimen.template_item_horizontal_spacing));
            dstTemplateGrid.setNumColumns(captionData.getNumColumns(true));
            dstTemplateGrid.setHorizontalSpacing(getResources()
                    .getDimensionPixelSize(
                            R.dimen.template_item_horizontal_spacing
                    ));
            dstTemplateGrid.setVerticalSpacing(getResources()
                    .getDimensionPixelSize(R.dimen.template_item_horizontal_spacing));

            // The package strip is pointed at "0" while both languages are shown.
            templatePackageAdapter.setSelectedId("0");
        }
        else {
            templateLangRow.setVisibility(View.GONE);
            templateTopBar.setVisibility(View.VISIBLE);

            // Checking the template language group lets onTemplateLangChanged show the grid of the
            // visible language.
            templateLangGroup.check(showSource
                    ? R.id.template_radio_src_lang
                    : R.id.template_radio_trans_lang);
        }
    }

    /**
     * Rules for show modes: (false, false) always throws; (true, any) throws when hasTranslation
     * is false; every other combination passes.
     */
    private void checkShowState(boolean showTranslation, boolean showSource, boolean hasTranslation) {
        if (!showTranslation && !showSource) {
            throw new IllegalStateException("cannot show nothing, you must choose whether show tran or src");
        }

        if (showTranslation && !hasTranslation) {
            throw new IllegalStateException("cannot show tran when the captions have not been translated");
        }
    }

    /**
     * Builds the language tabs, translation font grid and translation size bar; it must run before
     * applyShowMode because that method drives styleLangGroup.
     */
    private void initStylePanel() {
        styleLangGroup = textStyleLayout.findViewById(R.id.style_radio_group_lang);
        dstFontGrid = textStyleLayout.findViewById(R.id.gridview_dstLang_font_family);
        srcTextSizeLayout = textStyleLayout.findViewById(R.id.layout_srcLang_text_size);
        dstTextSizeLayout = textStyleLayout.findViewById(R.id.layout_dstLang_text_size);

        styleLangGroup.setOnCheckedChangeListener(
                (radioGroup, checkedId) -> onStyleLangChanged(radioGroup, checkedId)
        );

        // The translation font list is refreshed by translateCaption once a new translation
        // arrives.
        dstFontAdapter = new FontAdapter(captionData.getFonts(true));
        FontAdapter.setSelectedIdOf(dstFontAdapter, captionData.getFontId(true));
        dstFontGrid.setAdapter(dstFontAdapter);
        dstFontGrid.setOnItemClickListener(
                (parent, view, position, id) -> onDstFontClick(
                        parent,
                        view,
                        position,
                        id
                ));

        ProgressSeekBar dstSeekBar = textStyleLayout.findViewById(
                R.id.seekbar_caption_dstLang_text_size
        );
        dstSeekBar.setStyle(this::formatDstTextSize);
        dstSeekBar.setMax(captionData.getMaxFontSize() - captionData.getMinFontSize());
        dstSeekBar.setProgress(captionData.getFontSizeIndex(true));
        // Mirrors the source size bar with isTrans true; here too the listener is attached after
        // setProgress.
        dstSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pendingEvent.clear();
                pendingEvent.isTrans = true;
                pendingEvent.type = 3;
                pendingEvent.value = progress;
                viewModel.applyCommand(pendingEvent);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Builds the source template grid, package strip and download controls, then
     * initTemplateLangRow for the translation grid.
     */
    private void initTemplatePanel() {
        templateTopBar = templatePanel.findViewById(R.id.container_tmpl_panel_top_bar);

        srcTemplateGrid = (GridView) templatePanel.findViewById(R.id.gridview_theme_list);
        dstTemplateGrid = templatePanel.findViewById(R.id.gridview_dstLang_theme_list);

        String groupId;

        srcTemplateAdapter = new TemplateItemAdapter(
                captionData.getTemplateItems(captionData.getPackageId(false))
        );
        srcTemplateAdapter.setSelectedId(
                String.valueOf(captionData.getThemeIdOf(false))
        );
        srcTemplateGrid.setAdapter(srcTemplateAdapter);
        srcTemplateGrid.setOnItemClickListener(
                (parent, view, position, id) -> onSrcTemplateClick(
                        parent,
                        view,
                        position,
                        id
                )
        );
        srcTemplateGrid.setNumColumns(captionData.getNumColumns(false));
        groupId = captionData.getPackageId(false);
        // Only package "0" gets item spacing; all other packages pack their items with 0 px.
        srcTemplateGrid.setHorizontalSpacing("0".equals(groupId)
                ? getResources().getDimensionPixelSize(R.dimen.template_item_horizontal_spacing)
                : 0);
        srcTemplateGrid.setVerticalSpacing("0".equals(groupId)
                ? getResources().getDimensionPixelSize(R.dimen.template_item_horizontal_spacing)
                : 0);

        srcTemplateAdapter.setUseButtonStyle("0".equals(groupId));

        downloadTemplateButton = (LinearLayout) templatePanel.findViewById(R.id.btn_download_template);
        downloadTemplateButton.setOnClickListener(v -> onDownloadTemplateClick(v));
        // 点击图标，跳转到webview
        templatePanel.findViewById(R.id.iv_tmpl_repo)
                .setOnClickListener(v -> onMoreTemplateClick(v));

        templatePanel.findViewById(R.id.btn_caption_tmpl_save)
                .setOnClickListener(v -> onSaveTemplateClick(v));

        // The horizontal scroll container is hidden; the RecyclerView below shows the packages
        // instead.
        templatePanel.findViewById(R.id.layout_template_package_horizontal_scroll)
                .setVisibility(View.GONE);
        RecyclerView recyclerView = templatePanel.findViewById(R.id.recycle_template_package);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The click listener receives the package's index within its own list as position and its
        // view type as id; see onTemplatePackageClick.
        templatePackageAdapter = new TemplatePackageAdapter(captionData.getLocalPackages(),
                captionData.getRemotePackages(),
                (parent, view, position, id) -> onTemplatePackageClick(
                        parent,
                        view,
                        position,
                        id
                ));
        // The strip preselects the source package only when the source is shown;
        // initTemplateLangRow covers the translation-only case.
        if (captionData.isSrcShown()) {
            templatePackageAdapter.setSelectedId(groupId);
        }
        recyclerView.setAdapter(templatePackageAdapter);
        recyclerView.setVisibility(View.VISIBLE);

        initTemplateLangRow();
    }

    /**
     * Builds the three effect tabs (musical dance, dynamic lyric, karaoke) with the musical tab
     * selected, and wires each grid to its click handler.
     */
    private void initEffectPanel() {
        effectPanel.findViewById(R.id.btn_caption_effect_save)
                .setOnClickListener(view -> onEffectSave(view));
        // 跳舞机，点击图标
        View btnMusicalEffect = effectPanel.findViewById(R.id.radio_btn_effect_musical);
        // 动态歌词，点击图标
        View btnDynamicLyric = effectPanel.findViewById(R.id.radio_btn_dynamic_lyric);
        // 卡拉OK，点击图标
        View btnKaraoke = effectPanel.findViewById(R.id.radio_btn_effect_karaoke);

        LinearLayout layoutMusicalEffect = (LinearLayout) effectPanel.findViewById(R.id.layout_effect_musical);
        LinearLayout layoutKaraokeEffect = (LinearLayout) effectPanel.findViewById(R.id.layout_effect_karaoke);
        LinearLayout layoutDynamicLyric = (LinearLayout) effectPanel.findViewById(R.id.layout_dynamic_lyric);

        RadioGroup radioGroupMusical = effectPanel.findViewById(R.id.radio_group_musical_dance);
        RadioButton childMusicalElement = (RadioButton) radioGroupMusical.findViewById(
                R.id.radio_btn_musical_element
        );

        btnMusicalEffect.setSelected(true);
        btnMusicalEffect.setOnClickListener(view -> resetMusicalPanelSelection(
                layoutMusicalEffect,
                layoutKaraokeEffect,
                layoutDynamicLyric,
                btnMusicalEffect,
                btnDynamicLyric,
                btnKaraoke,
                childMusicalElement,
                radioGroupMusical,
                view
        ));

        GridView musicalElementGrid = layoutMusicalEffect.findViewById(R.id.gridview_musical_dance_element);
        GridView musicalTextColorGrid = layoutMusicalEffect.findViewById(R.id.gridview_musical_text_color);
        GridView musicalDownColorGrid = layoutMusicalEffect.findViewById(R.id.gridview_musical_down_color);

        // Effect selections are read for the translation when it is shown, otherwise for the
        // source.
        musicalElementAdapter = new MusicalElementAdapter(captionData.getMusicalDanceElements());
        musicalElementAdapter.setSelectedId(
                captionData.getMusicalIdOf(captionData.isTransShown())
        );
        musicalElementGrid.setAdapter(musicalElementAdapter);
        musicalElementGrid.setOnItemClickListener(
                (parent, view, position, id) -> onMusicalElementClick(
                        parent,
                        view,
                        position,
                        id
                )
        );

        List<MusicalTextColorItem> textColors = captionData.getTextColors();
        textColorAdapter = new MusicalTextColorAdapter(textColors);
        // The text color adapter is seeded with getTextColorIndex and the down color adapter with
        // getShadowColorValue; getView compares both against item ids.
        textColorAdapter.setSelectedId(captionData.getTextColorIndex());
        musicalTextColorGrid.setAdapter(textColorAdapter);
        musicalTextColorGrid.setOnItemClickListener(
                (parent, view, position, id) ->
                        onTextColorClick(textColors, parent, view, position, id)
        );

        List<MusicalTextColorItem> downColors = captionData.getAltTextColors();
        downColorAdapter = new MusicalTextColorAdapter(downColors);
        downColorAdapter.setSelectedId(captionData.getShadowColorValue());
        musicalDownColorGrid.setAdapter(downColorAdapter);
        musicalDownColorGrid.setOnItemClickListener(
                (parent, view, position, id) ->
                        onDownColorClick(downColors, parent, view, position, id)
        );

        // Switches between element, text color and down color grids inside the musical tab.
        radioGroupMusical.setOnCheckedChangeListener(
                (radioGroup, checkedId) -> applyMusicalPanelVisibility(
                        musicalElementGrid,
                        musicalTextColorGrid,
                        musicalDownColorGrid,
                        radioGroup,
                        checkedId
                )
        );

        btnDynamicLyric.setOnClickListener(
                view -> showDynamicLyricPanel(
                        layoutMusicalEffect,
                        layoutKaraokeEffect,
                        layoutDynamicLyric,
                        btnMusicalEffect,
                        btnDynamicLyric,
                        btnKaraoke,
                        view
                )
        );

        GridView dynamicLyricGrid = layoutDynamicLyric.findViewById(R.id.gridview_dynamic_lyric);

        // 初始化adapter
        dynamicLyricAdapter = new DynamicLyricAdapter(captionData.getDynamicLyricItems());
        dynamicLyricAdapter.setSelectedId(
                captionData.getDynamicLyricIdOf(captionData.isTransShown())
        );
        dynamicLyricGrid.setAdapter(dynamicLyricAdapter);
        dynamicLyricGrid.setOnItemClickListener(
                (parent, view, position, id) -> onDynamicLyricClick(
                        parent,
                        view,
                        position,
                        id
                )
        );

        btnKaraoke.setOnClickListener(
                view -> showKaraokePanel(
                        layoutMusicalEffect,
                        layoutKaraokeEffect,
                        layoutDynamicLyric,
                        btnMusicalEffect,
                        btnDynamicLyric,
                        btnKaraoke,
                        view
                )
        );

        GridView karaokeGrid = layoutKaraokeEffect.findViewById(R.id.gridview_karaoke);
        karaokeAdapter = new KaraokeAdapter(captionData.getKaraokeItems());
        karaokeAdapter.setSelectedId(
                captionData.getKaraokeIdOf(captionData.isTransShown())
        );
        karaokeGrid.setAdapter(karaokeAdapter);
        karaokeGrid.setOnItemClickListener(
                (parent, view, position, id) -> onKaraokeClick(
                        parent,
                        view,
                        position,
                        id
                )
        );
    }

    /**
     * Only while no keyboard height is known: it reuses an existing popup and registers this
     * fragment so onSizeChanged receives height reports.
     */
    private void initLayoutHelper() {
        if (keyboardHeight <= 0) {
            if (layoutHelper == null) {
                layoutHelper = new KeyboardHeightPopup(this,
                        rootView.findViewById(R.id.layout_parent));
            }
            layoutHelper.setListener(this);
        }
    }

    /**
     * The preview dialog exists only for non-VIP users, since only they are shown previews; the
     * duration is cast to int and applied only when positive.
     */
    private void initPreviewDialog(long videoDurationMillis) {
        if (!VipUtil.isVip()) {
            previewDialog = new PreviewEffectDialog();
            if (videoDurationMillis > 0) {
                previewDialog.setDurTime((int) videoDurationMillis);
            }
        }
    }

    /**
     * Builds the language row of the template panel and the translation template grid.
     */
    private void initTemplateLangRow() {
        templateLangRow = (RelativeLayout) templatePanel.findViewById(R.id.container_tmpl_rg_src_trans);
        templatePanel.findViewById(R.id.btn_caption_tmpl_save_2)
                .setOnClickListener(view -> onCloseEditClick(view));

        templateLangGroup = (RadioGroup)
                templatePanel.findViewById(R.id.template_radio_group_lang);
        // The listener is attached before the check below, so a change of checked id there goes
        // through onTemplateLangChanged and sets grid visibility.
        templateLangGroup.setOnCheckedChangeListener(
                (group, checkedId) -> onTemplateLangChanged(group, checkedId)
        );
        boolean showCaption = captionData.isSrcShown();
        templateLangGroup.check(showCaption
                ? R.id.template_radio_src_lang
                : R.id.template_radio_trans_lang);

        // Holds the translation package id. "0" turns on button style and
        // item spacing below, and it is also passed to the package strip when only the translation
        // is shown.
        String groupIdOfDst = captionData.getPackageId(true);
        dstTemplateAdapter = new TemplateItemAdapter(
                captionData.getTemplateItems(captionData.getPackageId(true))
        );
        dstTemplateAdapter.setSelectedId(
                String.valueOf(captionData.getThemeIdOf(true))
        );
        dstTemplateAdapter.setUseButtonStyle("0".equals(groupIdOfDst));

        dstTemplateGrid.setAdapter(dstTemplateAdapter);
        dstTemplateGrid.setOnItemClickListener(
                (parent, view, position, id) -> onDstTemplateClick(
                        parent,
                        view,
                        position,
                        id
                )
        );
        // Only in translation-only mode does the strip preselect the translation package.
        if (captionData.isTransShown() && !captionData.isSrcShown()) {
            templatePackageAdapter.setSelectedId(groupIdOfDst);
        }

        dstTemplateGrid.setNumColumns(captionData.getNumColumns(true));
        dstTemplateGrid.setHorizontalSpacing("0".equals(groupIdOfDst)
                ? getResources().getDimensionPixelSize(R.dimen.template_item_horizontal_spacing)
                : 0);
        dstTemplateGrid.setVerticalSpacing("0"
                .equals(groupIdOfDst) ? getResources()
                .getDimensionPixelSize(R.dimen.template_item_horizontal_spacing) : 0);
    }

    /**
     * Shows the font grid and size bar of the chosen language and hides the other language's pair.
     */
    private void onStyleLangChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.style_radio_src_lang) {
            srcFontGrid.setVisibility(View.VISIBLE);
            srcTextSizeLayout.setVisibility(View.VISIBLE);
            dstFontGrid.setVisibility(View.GONE);
            dstTextSizeLayout.setVisibility(View.GONE);
        }
        else if (checkedId == R.id.style_radio_trans_lang) {
            srcFontGrid.setVisibility(View.GONE);
            srcTextSizeLayout.setVisibility(View.GONE);
            dstFontGrid.setVisibility(View.VISIBLE);
            dstTextSizeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any id other than the source option, including -1 after a cleared check, shows the
     * translation grid.
     */
    private void onTemplateLangChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.template_radio_src_lang) {
            srcTemplateGrid.setVisibility(View.VISIBLE);
            dstTemplateGrid.setVisibility(View.GONE);
        }
        else {
            srcTemplateGrid.setVisibility(View.GONE);
            dstTemplateGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Continue button of the first-translation dialog: starts the translation and closes the
     * dialog.
     */
    private void onRetranslateConfirm(int targetLang, TipsDialog tipsDialog, View view) {
        translateCaption(targetLang);
        tipsDialog.dismiss();
    }

    /**
     * Yes button of the translate-again dialog; it behaves like onRetranslateConfirm.
     */
    private void onRetranslateYes(int targetLang, TipsDialog tipsDialog, View view) {
        translateCaption(targetLang);
        tipsDialog.dismiss();
    }

    /**
     * Fetches the package selected in the strip, swapping the download icon for a spinner until
     * the observer finishes.
     */
    private void downloadTemplate() {
        View iconView = downloadTemplateButton.findViewById(R.id.icon_download_template);
        View loadingView = downloadTemplateButton.findViewById(R.id.loading_download_template);
        loadingView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);

        viewModel.fetchTemplate(TemplatePackageAdapter.getIdOf(templatePackageAdapter),
                new Observer<String>() {
                    // Holds the last onNext value; it stays null if onNext never arrived and is
                    // reset to null on failure.
                    private String result;

                    private void showSuccess(View loading, View icon) {
                        loading.setVisibility(View.GONE);
                        icon.setVisibility(View.VISIBLE);
                        loadTemplateItems(result);
                    }

                    private void showFailure(View loading, View icon) {
                        Toast.makeText(getContext(),
                                R.string.tips_get_info_from_network_failed,
                                Toast.LENGTH_SHORT).show();
                        result = null;
                        loading.setVisibility(View.GONE);
                        icon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(String templatePackage) {
                        result = templatePackage;
                    }

                    @Override
                    public void onCompleted() {
                        // Completion and error are both handed to DelayedTaskScheduler with zero
                        // delay, and success loads the items of the id received in onNext.
                        DelayedTaskScheduler.postDelayed(
                                "complete",
                                () -> showSuccess(loadingView, iconView),
                                0
                        );
                    }

                    @Override
                    public void onError(Throwable e) {
                        DelayedTaskScheduler.postDelayed(
                                "onerror",
                                () -> showFailure(loadingView, iconView),
                                0
                        );
                    }
                });
    }

    /**
     * Shows the items of package id in the grid of the language currently displayed, hides the
     * download button and redraws the package strip.
     */
    private void loadTemplateItems(String id) {
        downloadTemplateButton.setVisibility(View.GONE);
        templatePackageAdapter.notifyDataSetChanged();

        boolean showTrans = captionData.isTransShown();
        TemplateItemAdapter adapter = showTrans ? dstTemplateAdapter : srcTemplateAdapter;
        GridView gridView = showTrans ? dstTemplateGrid : srcTemplateGrid;

        List<TemplateItem> templateItems = captionData.getTemplateItems(id);
        adapter.setUseButtonStyle("0".equals(id));
        // Setting the adapter again replaces a RemoteTemplateAdapter that a remote package preview
        // may have put on this grid.
        gridView.setAdapter(adapter);
        adapter.setItems(templateItems);
    }

    /**
     * The setText calls trigger both text watchers, so the current texts are sent back through
     * updateSubtitle; the caption field then gets focus and the keyboard.
     */
    private void showTextPanel() {
        editPanel.setVisibility(View.VISIBLE);
        templatePanel.setVisibility(View.GONE);
        effectPanel.setVisibility(View.GONE);

        captionEditText.setText(viewModel.getCurrentCaptionText(false));
        translationEditText.setText(viewModel.getCurrentCaptionText(true));
        focusEditText(captionEditText);
        editModeGroup.check(R.id.radio_btn_caption_text);
    }

    private void showTemplatePanel() {
        editPanel.setVisibility(View.GONE);
        templatePanel.setVisibility(View.VISIBLE);
        effectPanel.setVisibility(View.GONE);
    }

    private void showEffectPanel() {
        editPanel.setVisibility(View.GONE);
        templatePanel.setVisibility(View.GONE);
        effectPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard if the text panel is visible, lets the view model check for an empty
     * caption, hides this fragment and notifies editCallback.
     */
    private void closeEditPanel() {
        if (editPanel.getVisibility() == View.VISIBLE) {
            hideKeyboard();
        }
        viewModel.checkEmptyCaption();
        // The hide transaction runs only for a visible, unhidden fragment; commitAllowingStateLoss
        // allows the commit even after state has been saved.
        if (isVisible() && !isHidden()) {
            getParentFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
        }
        if (editCallback != null) {
            editCallback.onResult();
        }
    }

    /**
     * Only asks the view model to refresh; the parent reacts to that, and refreshTranslationState
     * finishes the pending choice.
     */
    private void openVipPage() {
        viewModel.notifyRefresh();
    }

    /**
     * Uses the decor view's window token, so it works whichever input currently has focus.
     */
    private void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Sets the keyboard placeholder height, then pins the visible edit panel to its measured
     * height and saves keyboardHeight under "HEIGHT_INPUT_METHOD".
     */
    private void applyKeyboardHeight(int keyboardHeight) {
        View keyboardLayout = editPanel.findViewById(R.id.layout_keyboard_bg);
        ViewGroup.LayoutParams layoutParams = keyboardLayout.getLayoutParams();
        layoutParams.height = keyboardHeight;
        keyboardLayout.setLayoutParams(layoutParams);

        if (editPanel.getVisibility() == View.VISIBLE) {
            // If the panel has not been laid out (height 0) and its params hold a fixed height,
            // the height is reset to WRAP_CONTENT and the runnable retries in 200 ms; a negative
            // params height ends the retries.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = editPanel.getLayoutParams();
                    if (editPanel.getHeight() > 0) {
                        layoutParams.height = editPanel.getHeight();
                        AppPreferences.getInstance(editPanel
                                .getContext())
                                .setLongValue(
                                        "HEIGHT_INPUT_METHOD",
                                        keyboardHeight
                                );
                    } else if (layoutParams.height >= 0) {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        editPanel.postDelayed(this, 200);
                    }
                    editPanel.setLayoutParams(layoutParams);
                }
            };
            // The first attempt waits 100 ms so the new placeholder height can take effect in
            // layout.
            editPanel.postDelayed(runnable, 100);
        }
    }

    /**
     * Puts the cursor at the end of the text; the keyboard is requested in a posted task so the
     * focus change is processed first.
     */
    private void focusEditText(EditText et) {
        et.requestFocus();
        et.setSelection(et.getText() == null ? 0 : et.getText().toString().length());
        new Handler().post(() -> showKeyboard(et));
    }

    private void showKeyboard(EditText et) {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Non-cancelable dialog before a first translation: the right button translates, and the left
     * and close buttons only dismiss. Each showing increments the stored counter that
     * onTranslateAllClick checks.
     */
    private void showTranslateConfirmDialog(int targetDstLangId) {
        if (getActivity() == null) {
            return;
        }
        final TipsDialog tipsDialog = new TipsDialog(getActivity(),
                R.layout.dialog_warm_tips_with_cancel);
        tipsDialog.setCancelable(false);
        tipsDialog.setContent(R.string.text_translate_after_correct);
        tipsDialog.setLeftText(R.string.label_edit_original_text);
        tipsDialog.setRightText(R.string.label_continue_translate);
        tipsDialog.setCloseOnClickListener(v -> dismissTipsDialog(tipsDialog, v));
        tipsDialog.setRightOnClickListener(
                v -> onRetranslateConfirm(targetDstLangId, tipsDialog, v)
        );
        tipsDialog.setLeftOnClickListener(v -> onRetranslateConfirmClose(tipsDialog, v));
        AppPreferences.getInstance(getActivity()).incrementTransFullDialogTimes();
        tipsDialog.show();
    }

    /**
     * Dialog before translating again; unlike the first one it stays cancelable, and each showing
     * increments the translate-again counter.
     */
    private void showTranslateAgainDialog(int selectedDstLangId) {
        if (getActivity() == null) {
            return;
        }
        TipsDialog tipsDialog = new TipsDialog(getActivity(),
                R.layout.dialog_warm_tips_with_cancel);
        tipsDialog.setContent(R.string.text_translate_full_again);
        tipsDialog.setLeftText(R.string.label_tran_again_no);
        tipsDialog.setRightText(R.string.label_tran_again_yes);
        tipsDialog.setRightOnClickListener(
                v -> onRetranslateYes(selectedDstLangId, tipsDialog, v)
        );
        tipsDialog.setLeftOnClickListener(v -> dismissTipsDialogLeft(tipsDialog, v));
        tipsDialog.setCloseOnClickListener(v -> dismissTipsDialogClose(tipsDialog, v));
        AppPreferences.getInstance(getActivity()).incrementTransAgainDialogTimes();
        tipsDialog.show();
    }

    /**
     * Sends a type 1 command carrying the target language id with isTrans true, behind a loading
     * dialog that both listener outcomes dismiss.
     */
    private void translateCaption(int selectedDstLangId) {
        if (loadingDialog == null) {
            createLoadingDialog();
        }
        loadingDialog.show();
        pendingEvent.clear();
        pendingEvent.isTrans = true;
        pendingEvent.value = selectedDstLangId;
        pendingEvent.type = 1;
        // On completion the translation font list is refreshed first, then the translated text,
        // then the show mode, since getLangOf(true) now reports a language.
        pendingEvent.listener = new Observer<Long>() {
            @Override
            public void onCompleted() {
                dstFontAdapter.setItems(captionData.getFonts(true));
                translationEditText.setText(viewModel.getCurrentCaptionText(true));
                applyShowMode(captionData.isTransShown(), captionData.isSrcShown());
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(ClipEditCaptionFragment.this.getContext(),
                        "获取网络失败",
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                loadingDialog.dismiss();
            }

            @Override
            public void onNext(Long fontId) {
            }
        };
        viewModel.applyCommand(pendingEvent);
    }

    /**
     * Non-dismissable loading dialog with a transparent window background; it is left null when no
     * activity is attached.
     */
    private void createLoadingDialog() {
        if (getActivity() == null) {
            return;
        }
        loadingDialog = new Dialog(getActivity());
        loadingDialog.setContentView(R.layout.dialog_loading_with_tips);
        TextView tvProgress = loadingDialog.findViewById(R.id.tv_progress_action);
        tvProgress.setText(R.string.text_caption_translating);

        Window window = loadingDialog.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
    }

    /**
     * Static because it only touches the views passed in; it selects the dynamic lyric tab and
     * deselects the other two.
     */
    private static void showDynamicLyricPanel(LinearLayout layoutMusicalEffect,
            LinearLayout layoutKaraokeEffect,
            LinearLayout layoutDynamicLyric,
            View btnMusicalEffect,
            View btnDynamicLyric,
            View btnKaraoke,
            View view) {
        layoutMusicalEffect.setVisibility(View.GONE);
        layoutKaraokeEffect.setVisibility(View.GONE);
        layoutDynamicLyric.setVisibility(View.VISIBLE);
        btnMusicalEffect.setSelected(false);
        btnDynamicLyric.setSelected(true);
        btnKaraoke.setSelected(false);
        WindowUtils.ignoreIfEmpty("clickDynamicLyrics");
    }

    private static void showKaraokePanel(LinearLayout layoutMusicalEffect,
            LinearLayout layoutKaraokeEffect,
            LinearLayout layoutDynamicLyric,
            View btnMusicalEffect,
            View btnDynamicLyric,
            View btnKaraoke,
            View view) {
        layoutMusicalEffect.setVisibility(View.GONE);
        layoutKaraokeEffect.setVisibility(View.VISIBLE);
        layoutDynamicLyric.setVisibility(View.GONE);
        btnMusicalEffect.setSelected(false);
        btnDynamicLyric.setSelected(false);
        btnKaraoke.setSelected(true);
    }

    /**
     * clearCheck followed by setChecked forces a checked-change event even if the element option
     * was already checked, so applyMusicalPanelVisibility shows the element grid again.
     */
    private static void resetMusicalPanelSelection(LinearLayout layoutMusicalEffect,
            LinearLayout layoutKaraokeEffect,
            LinearLayout layoutDynamicLyric,
            View btnMusicalEffect,
            View btnDynamicLyric,
            View btnKaraoke,
            RadioButton childMusicalElement,
            RadioGroup radioGroupMusical,
            View view) {
        layoutMusicalEffect.setVisibility(View.VISIBLE);
        layoutKaraokeEffect.setVisibility(View.GONE);
        layoutDynamicLyric.setVisibility(View.GONE);
        btnMusicalEffect.setSelected(true);
        btnDynamicLyric.setSelected(false);
        btnKaraoke.setSelected(false);
        childMusicalElement.setSelected(true);
        radioGroupMusical.clearCheck();
        childMusicalElement.setChecked(true);
    }

    /**
     * Shows exactly one of the three musical grids for a known option id; other ids leave
     * visibility unchanged.
     */
    private static void applyMusicalPanelVisibility(GridView musicalElementGrid,
            GridView musicalTextColorGrid,
            GridView musicalDownColorGrid,
            RadioGroup radioGroupMusical,
            int checkedId) {
        if (checkedId == R.id.radio_btn_musical_element) {
            musicalElementGrid.setVisibility(View.VISIBLE);
            musicalTextColorGrid.setVisibility(View.GONE);
            musicalDownColorGrid.setVisibility(View.GONE);
        }
        else if (checkedId == R.id.radio_btn_musical_text_color) {
            musicalElementGrid.setVisibility(View.GONE);
            musicalTextColorGrid.setVisibility(View.VISIBLE);
            musicalDownColorGrid.setVisibility(View.GONE);
        }
        else if (checkedId == R.id.radio_btn_musical_down_color) {
            musicalElementGrid.setVisibility(View.GONE);
            musicalTextColorGrid.setVisibility(View.GONE);
            musicalDownColorGrid.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The three dismiss helpers are interchangeable; each only closes the dialog passed in.
     */
    private static void dismissTipsDialogLeft(TipsDialog tipsDialog, View v) {
        tipsDialog.dismiss();
    }

    private static void dismissTipsDialogClose(TipsDialog tipsDialog, View v) {
        tipsDialog.dismiss();
    }

    private static void dismissTipsDialog(TipsDialog tipsDialog, View v) {
        tipsDialog.dismiss();
    }

    /**
     * Left button of the first-translation dialog; it closes without translating when a context is
     * attached.
     */
    private void onRetranslateConfirmClose(final TipsDialog tipsDialog, View v) {
        if (getContext() == null) {
            return;
        }
        tipsDialog.dismiss();
    }

    /**
     * Closes the overlay, then reports the source font id.
     */
    private void onSaveClick(View v) {
        closeEditPanel();
        WindowUtils.reportSaveCaptionFont(captionData.getFontId(false));
    }

    /**
     * Only the caption text mode focuses the input and opens the keyboard; bilingual and style
     * modes hide it.
     */
    private void onEditModeChanged(LinearLayout captionEditingLayout, RadioGroup group, int checkedId) {
        if (checkedId == R.id.radio_btn_caption_text) {
            WindowUtils.ignoreIfEmpty("clickCaptionContent");
            captionEditingLayout.setVisibility(View.VISIBLE);
            textPanelBilingualLayout.setVisibility(View.GONE);
            textStyleLayout.setVisibility(View.GONE);
            focusEditText(captionEditText);
        }
        else if (checkedId == R.id.radio_btn_caption_bilingual) {
            captionEditingLayout.setVisibility(View.GONE);
            textPanelBilingualLayout.setVisibility(View.VISIBLE);
            textStyleLayout.setVisibility(View.GONE);
            hideKeyboard();
        }
        else if (checkedId == R.id.radio_btn_caption_style) {
            WindowUtils.ignoreIfEmpty("clickCaptionStyle");
            captionEditingLayout.setVisibility(View.GONE);
            textPanelBilingualLayout.setVisibility(View.GONE);
            textStyleLayout.setVisibility(View.VISIBLE);
            hideKeyboard();
        }
    }

    /**
     * The keyCode argument is not read; the back key is detected from the event itself.
     */
    private void onEditKeyBack(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            hideKeyboard();
        }
    }

    private void onTranslationKeyBack(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            hideKeyboard();
        }
    }

    /**
     * Clearing goes through the text watcher, which sends an empty caption to the view model.
     */
    private void clearCaption(View v) {
        captionEditText.setText("");
    }

    private void clearTranslationInput(View v) {
        translationEditText.setText("");
    }

    /**
     * A non-VIP click on a VIP language opens the VIP flow and parks the language id with
     * TYPE_SECOND; otherwise the visible language cells are reselected and the adapter position is
     * stored for onTranslateAllClick.
     */
    private void onDstLangClick(AdapterView<?> parent, View view, int position, long id) {
        // 个人版，并且选中的是vip可用的目标语言
        if (!VipUtil.isVip() && dstLangList.get(position).isVipTrans()) {
            openVipPage();
            VipActionState.setId(vipActionState, dstLangList.get(position).getId());
            VipActionState.setType(vipActionState, VipActionState.TYPE_SECOND);
        } else {
            // 选中当前position的语言
            for (int i = 0; i < parent.getChildCount(); i++) {
                TextView textView = (TextView) parent.getChildAt(i).findViewById(R.id.tv_language);
                textView.setSelected(position == i);
            }
            dstLangAdapter.setSelectedPos(position);
        }
    }

    /**
     * Needs a lit button and a selected language. With no translation yet and fewer than 3
     * first-translation dialogs shown, it asks first; with a translation and fewer than 3
     * again-dialogs, it asks too; otherwise it translates at once, e.g. a fourth first-translation
     * skips the dialog.
     */
    private void onTranslateAllClick(View v) {
        // 全文翻译按钮亮起
        if (translateAllButton.isSelected() && dstLangAdapter.getSelectedPos() >= 0) {
            int today_full_trans_times = AppPreferences.getInstance(getActivity())
                    .getTransFullDialogTimes();
            int today_resend_times = AppPreferences.getInstance(getActivity())
                    .getTransAgainDialogTimes();
            // The selected position comes from the language adapter. It is only read when the
            // button is lit and a language is selected.
            DstLang dstLang = dstLangList.get(dstLangAdapter.getSelectedPos());
            if (today_full_trans_times < 3 && captionData.getLangOf(true) == -1) {
                showTranslateConfirmDialog(dstLang.getId());
            }
            else if (today_resend_times < 3 && captionData.getLangOf(true) != -1) {
                showTranslateAgainDialog(dstLang.getId());
            }
            else {
                // 弹窗三次后不再提示
                translateCaption(dstLang.getId());
            }
        }
        else{
            Toast.makeText(getContext(), getResources().getString(R.string.tips_choose_language_to_translate), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns a seek bar offset back into a font size for the label, e.g. offset 10 with minimum 12
     * shows "22".
     */
    private String formatTextSize(Integer size) {
        return String.valueOf(size + captionData.getMinFontSize());
    }

    private String formatDstTextSize(Integer size) {
        return String.valueOf(size + captionData.getMinFontSize());
    }

    /**
     * The adapter selection moves before the "loading" check. A downloaded font is applied at once
     * and highlighted; an undownloaded one is marked "loading" and gets a spinner until
     * downloadFont's listener finishes.
     */
    private void onFontFamilyClick(AdapterView<?> parent, View view, int position, long id) {
        FontItem item = captionData.getFonts(false).get(position);
        FontAdapter.setSelectedIdOf(srcFontAdapter, item.getId());
        // "loading" in the local path marks a download in progress, so repeated clicks are ignored
        // until it ends.
        if ("loading".equals(item.getFontFileLocalPath())) {
            // 字体正在下载，点击无效
            return;
        }
        if (item.getFontFileLocalPath() != null) {
            downloadFont(item, false);
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).findViewById(R.id.item_background).setSelected(false);
            }
            view.findViewById(R.id.item_background).setSelected(true);
        }
        else {
            // The marker is set before downloadFont, which checks the same marker to decide
            // whether to attach a completion listener.
            item.setFontFileLocalPath("loading");
            showFontDownloading(view);
            downloadFont(item, false);
        }
    }

    private void onDstFontClick(AdapterView<?> parent, View view, int position, long id) {
        FontItem item = captionData.getFonts(true).get(position);
        FontAdapter.setSelectedIdOf(dstFontAdapter, item.getId());
        if ("loading".equals(item.getFontFileLocalPath())) {
            // 字体正在下载，点击无效
            return;
        }
        if (item.getFontFileLocalPath() != null) {
            downloadFont(item, true);
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).findViewById(R.id.item_background).setSelected(false);
            }
            view.findViewById(R.id.item_background).setSelected(true);
        }
        else {
            item.setFontFileLocalPath("loading");
            showFontDownloading(view);
            downloadFont(item, true);
        }
    }

    private void showFontDownloading(View view) {
        view.findViewById(R.id.font_download_loading).setVisibility(View.VISIBLE);
        view.findViewById(R.id.font_download_icon).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.item_family_icon).setVisibility(View.GONE);
    }

    /**
     * Sends a type 2 command with the font id. A listener is attached only for fonts marked
     * "loading"; already downloaded fonts get listener null.
     */
    private void downloadFont(FontItem item, boolean isTranslation) {
        pendingEvent.isTrans = isTranslation;
        pendingEvent.type = 2;
        pendingEvent.value = item.getId();
        if ("loading".equals(item.getFontFileLocalPath())) {
            pendingEvent.listener = new Observer<Long>() {
                // Starts as the clicked font id; onNext may replace it with the id reported by the
                // view model.
                public long fontId = item.getId();

                @Override
                public void onError(Throwable e) {
                    // A null throwable is ignored; a real error clears the loading marker,
                    // restores the model's current font as selected and shows a failure toast.
                    if (e == null) {
                        return;
                    }
                    item.setFontFileLocalPath(null);
                    long selectedFontId = captionData.getFontId(isTranslation);
                    if (isTranslation) {
                        FontAdapter.setSelectedIdOf(dstFontAdapter, selectedFontId);
                    } else {
                        FontAdapter.setSelectedIdOf(srcFontAdapter, selectedFontId);
                    }
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        srcFontAdapter.notifyDataSetChanged();
                        if (dstFontAdapter != null) {
                            dstFontAdapter.notifyDataSetChanged();
                        }
                    }
                    Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCompleted() {
                    // Adapters are refreshed only while the fragment is still added to a running
                    // activity.
                    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                        return;
                    }
                    if (isTranslation) {
                        FontAdapter.setSelectedIdOf(dstFontAdapter, fontId);
                    } else {
                        FontAdapter.setSelectedIdOf(srcFontAdapter, fontId);
                    }
                    srcFontAdapter.notifyDataSetChanged();
                    if (dstFontAdapter != null) {
                        dstFontAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onNext(Long fontId) {
                    if (fontId == null) {
                        return;
                    }
                    this.fontId = fontId;
                }
            };
        }
        else {
            pendingEvent.listener = null;
        }
        viewModel.applyCommand(pendingEvent);
    }

    private void onDownloadTemplateClick(View v) {
        downloadTemplate();
    }

    /**
     * Opens the template store with the store URL; the activity starts it with request code 4, the
     * code onActivityResult checks.
     */
    private void onMoreTemplateClick(View v) {
        if (getActivity() == null) {
            return;
        }
        WindowUtils.ignoreIfEmpty("clickMoreTemplateBtn");
        Intent intent = new Intent();
        intent.setClass(getActivity(), TemplateWebViewActivity.class);
        intent.putExtra("URL", WebUrlBuilder.getStoreUrl());
        getActivity().startActivityForResult(
                intent,
                4
        );
    }

    /**
     * Closes the overlay, then reports the source template id.
     */
    private void onSaveTemplateClick(View v) {
        closeEditPanel();
        WindowUtils.reportSaveTemplate(captionData.getThemeIdOf(false));
    }

    /**
     * Closes the overlay, then reports the current effect type.
     */
    private void onEffectSave(View v) {
        closeEditPanel();
        WindowUtils.reportSaveEffect(captionData.getEffectType());
    }

    // id is the package view type: 1 for a local package, 2 for a remote one
    private void onTemplatePackageClick(AdapterView<?> parent, View view, int position, long id) {
        boolean showTrans = captionData.isTransShown();
        TemplateItemAdapter adapter = showTrans ? dstTemplateAdapter : srcTemplateAdapter;
        GridView gridView = showTrans ? dstTemplateGrid : srcTemplateGrid;
        // Local packages load their items straight into the visible grid; remote ones show icon
        // previews through RemoteTemplateAdapter and reveal the download button. E.g. with 3 local
        // packages, strip position 4 arrives as position 1 with id 2, meaning the second remote
        // package.
        if (id == 1L) {
            TemplatePackage templatePackage = captionData.getLocalPackages().get(position);
            List<TemplateItem> templateItems = templatePackage.getTemplateList();
            gridView.setAdapter(adapter);
            gridView.setNumColumns(templatePackage.getNumColumns());
            gridView.setHorizontalSpacing("0".equals(templatePackage.getId())
                    ? getResources().getDimensionPixelSize(R.dimen.template_item_horizontal_spacing)
                    : 0);
            gridView.setVerticalSpacing("0".equals(templatePackage.getId())
                    ? getResources().getDimensionPixelSize(R.dimen.template_item_horizontal_spacing)
                    : 0);
            adapter.setUseButtonStyle("0".equals(templatePackage.getId()));
            adapter.setItems(templateItems);
            downloadTemplateButton.setVisibility(View.GONE);
        }
        else {
            RemoteTemplatePackage remotePackage = captionData.getRemotePackages().get(position);
            if (remoteTemplateAdapter == null) {
                remoteTemplateAdapter = new RemoteTemplateAdapter();
            }
            gridView.setNumColumns(remotePackage.getNumColumns());
            gridView.setAdapter(remoteTemplateAdapter);
            remoteTemplateAdapter.setUrls(remotePackage.getBpctIconUrls());
            downloadTemplateButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Item tags come from TemplateItemAdapter.getView; remote preview cells carry a null tag and
     * are ignored, as is a click on the template already in use.
     */
    private void onSrcTemplateClick(AdapterView<?> parent, View view, int position, long id) {
        // 原文列表模板点击事件
        if (view.getTag() != null) {
            String templateItemId = (String) view.getTag();
            if (!templateItemId.equals(String.valueOf(captionData.getThemeIdOf(false)))) {
                selectTemplate(templateItemId, view, false);
            }
        }
    }

    private void onDstTemplateClick(AdapterView<?> parent, View view, int position, long id) {
        // 译文列表模板点击事件
        if (view.getTag() != null) {
            String templateItemId = (String) view.getTag();
            if (!templateItemId.equals(String.valueOf(captionData.getThemeIdOf(true)))) {
                selectTemplate(templateItemId, view, true);
            }
        }
    }

    /**
     * A click on the current element does nothing; the id 0 entry reverts to template "0", any
     * other id is applied as musical effect type 2, and the clicked cell is highlighted.
     */
    private void onMusicalElementClick(AdapterView<?> parent, View view, int position, long id) {
        MusicalDanceElementItem item = captionData.getMusicalDanceElements().get(position);
        if (captionData.getMusicalIdOf(captionData.isTransShown()) == item.getId()) {
            return;
        }
        if (item.getId() == 0) {
            selectTemplate("0", null, captionData.isTransShown());
        }
        else {
            sendEffectChange(2, item.getId());
        }
        musicalElementAdapter.setSelectedId(item.getId());
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).findViewById(R.id.item_background).setSelected(false);
        }
        view.findViewById(R.id.item_background).setSelected(true);
    }

    /**
     * Applied every time, even for the color already selected, as a type 7 command.
     */
    private void onTextColorClick(List<MusicalTextColorItem> colors, AdapterView<?> parent, View view,
            int position, long id) {
        MusicalTextColorItem item = colors.get(position);
        sendTextColor(item.getId());
        textColorAdapter.setSelectedId(item.getId());
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).findViewById(R.id.item_color_view).setSelected(false);
        }
        view.findViewById(R.id.item_color_view).setSelected(true);
    }

    private void onDownColorClick(List<MusicalTextColorItem> colors, AdapterView<?> parent, View view,
            int position, long id) {
        MusicalTextColorItem item = colors.get(position);
        sendDownColor(item.getId());
        downColorAdapter.setSelectedId(item.getId());
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).findViewById(R.id.item_color_view).setSelected(false);
        }
        view.findViewById(R.id.item_color_view).setSelected(true);
    }

    /**
     * Non-VIP users picking a real lyric get a preview and a parked TYPE_FIRST choice, and the
     * highlight stays where it was; VIP users apply it as effect type 3.
     */
    private void onDynamicLyricClick(AdapterView<?> parent, View view, int position, long id) {
        DynamicLyricItem item = captionData.getDynamicLyricItems().get(position);
        if (captionData.getDynamicLyricIdOf(captionData.isTransShown()) == item.getId()) {
            return;
        }
        if (item.getId() == 0) {
            selectTemplate("0", null, captionData.isTransShown());
        }
        else {
            if (!VipUtil.isVip()) {
                // remember the choice so it can be applied after the VIP check
                VipActionState.setId(vipActionState, item.getId());
                VipActionState.setType(vipActionState, VipActionState.TYPE_FIRST);
                previewDynamicLyric(item);
                return;
            }
            sendEffectChange(3, item.getId());
            dynamicLyricAdapter.setSelectedId(item.getId());
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).findViewById(R.id.item_background).setSelected(false);
        }
        view.findViewById(R.id.item_background).setSelected(true);
    }

    /**
     * Same flow as the musical element handler but applied as effect type 1.
     */
    private void onKaraokeClick(AdapterView<?> parent, View view, int position, long id) {
        KaraokeItem item = captionData.getKaraokeItems().get(position);
        if (captionData.getKaraokeIdOf(captionData.isTransShown()) == item.getId()) {
            return;
        }
        if (item.getId() == 0) {
            selectTemplate("0", null, captionData.isTransShown());
        }
        else {
            sendEffectChange(1, item.getId());
        }
        karaokeAdapter.setSelectedId(item.getId());
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).findViewById(R.id.item_background).setSelected(false);
        }
        view.findViewById(R.id.item_background).setSelected(true);
    }

    /**
     * Sends the chosen down color id as a type 9 command.
     */
    private void sendDownColor(int downColor) {
        pendingEvent.clear();
        pendingEvent.type = 9;
        pendingEvent.value = downColor;
        viewModel.applyCommand(pendingEvent);
    }

    /**
     * Sends the chosen text color id as a type 7 command.
     */
    private void sendTextColor(int textColor) {
        pendingEvent.clear();
        pendingEvent.type = 7;
        pendingEvent.value = textColor;
        viewModel.applyCommand(pendingEvent);
    }

    // customType: 1 karaoke, 2 musical element, 3 dynamic lyric
    private void sendEffectChange(int customType, int originId) {
        int type;
        switch (customType) {
            case 1:
                type = 5;
                break;
            case 2:
                type = 8;
                break;
            case 3:
                type = 6;
                break;
            default:
                type = 0;
                break;
        }
        // When the effect kind changes, the old kind's adapter is cleared first; e.g. with karaoke
        // active (1), choosing musical element 7 clears karaoke and sends command type 8 with
        // value 7. From effect type 0 both template adapters are cleared to "-1".
        if (customType != captionData.getEffectType()) {
            switch (captionData.getEffectType()) {
                case 1:
                    karaokeAdapter.setSelectedId(0);
                    karaokeAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    musicalElementAdapter.setSelectedId(0);
                    musicalElementAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    dynamicLyricAdapter.setSelectedId(0);
                    dynamicLyricAdapter.notifyDataSetChanged();
                    break;
                case 0:
                    srcTemplateAdapter.setSelectedId("-1");
                    srcTemplateAdapter.notifyDataSetChanged();
                    dstTemplateAdapter.setSelectedId("-1");
                    dstTemplateAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
        pendingEvent.clear();
        pendingEvent.type = type;
        pendingEvent.value = originId;
        viewModel.applyCommand(pendingEvent);
    }

    /**
     * Applies template id to the source or translation side as a type 4 command. On completion the
     * listener reselects the template, resyncs that side's font selection from the model and
     * resets the first effect adapter with a non-zero selection.
     */
    private void selectTemplate(String id, View itemView, boolean isDst) {
        TemplateItemAdapter adapter = isDst ? dstTemplateAdapter : srcTemplateAdapter;
        FontAdapter fontAdapter = isDst ? dstFontAdapter : srcFontAdapter;

        pendingEvent.clear();
        pendingEvent.isTrans = isDst;
        pendingEvent.type = 4;
        // The id must be numeric; Integer.parseInt throws NumberFormatException otherwise.
        pendingEvent.value = Integer.parseInt(id);  // 模板id: 数字
        pendingEvent.listener = new Observer<Long>() {
            @Override
            public void onCompleted() {
                if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }
                adapter.setSelectedId(id);
                adapter.notifyDataSetChanged();
                adapter.removeLoading(id);
                FontAdapter.setSelectedIdOf(fontAdapter, captionData.getFontId(isDst));
                fontAdapter.notifyDataSetChanged();
                // Only one effect adapter is reset per completion, checked in the order musical,
                // dynamic lyric, karaoke.
                if (MusicalElementAdapter.getSelectedIdOf(musicalElementAdapter) != 0) {
                    musicalElementAdapter.setSelectedId(0);
                    musicalElementAdapter.notifyDataSetChanged();
                    return;
                }
                if (DynamicLyricAdapter.getSelectedIdOf(dynamicLyricAdapter) != 0) {
                    dynamicLyricAdapter.setSelectedId(0);
                    dynamicLyricAdapter.notifyDataSetChanged();
                    return;
                }
                if (KaraokeAdapter.getSelectedIdOf(karaokeAdapter) != 0) {
                    karaokeAdapter.setSelectedId(0);
                    karaokeAdapter.notifyDataSetChanged();
                    return;
                }
            }

            @Override
            public void onError(Throwable e) {
                // A null throwable is handled as "still downloading": the cell shows a spinner,
                // and the id is kept loading so recycled views keep it; a real error shows a toast
                // and drops the loading mark.
                if (e == null) {
                    if (itemView != null) {
                        itemView.findViewById(R.id.item_icon).setVisibility(View.GONE);
                        itemView.findViewById(R.id.item_download_loading_font).setVisibility(View.VISIBLE);
                    }
                    adapter.addLoading(id);
                    return;
                }
                Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_SHORT).show();
                adapter.removeLoading(id);
            }

            @Override
            public void onNext(Long fontId) {
            }
        };
        viewModel.applyCommand(pendingEvent);
    }

    private void onCloseEditClick(View v) {
        closeEditPanel();
    }

    /**
     * The dialog is initialised with the clip and video size on first use, then gets the config of
     * the shown language only, the lyric style id and the current caption.
     */
    private void previewDynamicLyric(DynamicLyricItem item) {
        if (!previewDialog.hasData()) {
            previewDialog.init(getContext(),
                    mediaUri,
                    VideoLayout.getInstance().getWidth(),
                    VideoLayout.getInstance().getHeight()
            );
        }
        // The value returned by getFontIdOfStyle for the lyric id is passed as the preview's
        // duration argument.
        long duration = captionData.getFontIdOfStyle(item.getId());
        boolean isTrans = captionData.isTransShown();
        CaptionConfigEntity entity = captionData.getConfig(isTrans);
        previewDialog.updatePreviewAssSub(isTrans ? null : entity,
                isTrans ? entity : null,
                VideoLayout.getInstance().getPadding(),
                item.getId(),
                duration);

        CaptionItem currentCaption = captionData.getSelectedCaption();
        // The preview list is the selected caption alone, or null when none is selected.
        previewDialog.choosePreviewItem(getContext(),
                currentCaption != null ? Collections.singletonList(currentCaption) : null,
                captionData.isTransShown()
        );
        previewDialog.show();
    }

    /**
     * Public entry used by the parent to open one panel; unknown tab values leave the panels
     * unchanged.
     */
    public void showTab(int tabType) {
        switch (tabType) {
            case TAB_TEXT:
                showTextPanel();
                break;
            case TAB_TEMPLATE:
                showTemplatePanel();
                break;
            case TAB_EFFECT:
                showEffectPanel();
                break;
            default:
                break;
        }
    }

    /**
     * Heights of 0 or equal to the current one are ignored. The first real height is applied at
     * once; later ones replace all pending messages and are applied after 300 ms, e.g. 800 then
     * 820 updates the panel once, 300 ms after 820 arrives.
     */
    @Override
    public void onSizeChanged(int height, int oldHeight) {
        if (getContext() == null) {
            return;
        }
        if (height == 0 || height == keyboardHeight) {
            return;
        }
        // arg1 carries the new height and arg2 the previous one; only arg1 is read by the handler.
        Message msg = messageHandler.obtainMessage(messageHandler.SHOW_WHAT, height, keyboardHeight);
        if (keyboardHeight == 0) {
            keyboardHeight = height;
            messageHandler.sendMessage(msg);
        }
        else {
            keyboardHeight = height;
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler.sendMessageDelayed(msg, 300);
        }
    }

    public void setEditCallback(ResultCallback callback) {
        this.editCallback = callback;
    }

    /**
     * Inner class so it can reach applyKeyboardHeight, keyboardHeight and layoutHelper of the
     * fragment.
     */
    @SuppressLint("HandlerLeak")
    public class KeyboardHeightHandler extends Handler {
        public final int SHOW_WHAT = 1;
        public final int APPLY_WHAT = 2;

        private KeyboardHeightHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_WHAT:
                    applyKeyboardHeight(msg.arg1);
                    keyboardHeight = msg.arg1;
                    // The popup is released 5 s after the last applied height; a later height
                    // change removes this message and so postpones the release.
                    messageHandler.sendEmptyMessageDelayed(APPLY_WHAT, 5000);
                    break;
                case APPLY_WHAT:
                    layoutHelper.release();
                    layoutHelper = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called from outside after the VIP flow: TYPE_FIRST applies the parked dynamic lyric,
     * TYPE_SECOND selects the parked language, and the translate button is lit in every case. The
     * parked state is left as it is.
     */
    public void refreshTranslationState() {
        switch (VipActionState.getType(vipActionState)) {
            case VipActionState.TYPE_FIRST:
                sendEffectChange(3,
                        VipActionState.getId(vipActionState));
                dynamicLyricAdapter.setSelectedId(VipActionState.getId(vipActionState));
                dynamicLyricAdapter.notifyDataSetChanged();
                break;
            case VipActionState.TYPE_SECOND:
                dstLangAdapter.selectById(VipActionState.getId(vipActionState));
                dstLangAdapter.notifyDataSetChanged();
                break;
            default: break;
        }
        translateAllButton.setSelected(true);
    }

    /**
     * Parked VIP choice: type 1 (TYPE_FIRST) means a dynamic lyric id, type 2 (TYPE_SECOND) a
     * target language id, and the default 0 means nothing is parked.
     */
    public static class VipActionState {
        private int id;
        private int type;

        private VipActionState() {
        }

        private static final int TYPE_FIRST = 1;
        private static final int TYPE_SECOND = 2;

        public static int getType(VipActionState state) {
            return state.type;
        }

        /**
         * Setters return the value they stored.
         */
        public static int setType(VipActionState state, int type) {
            state.type = type;
            return type;
        }

        public static int getId(VipActionState state) {
            return state.id;
        }

        public static int setId(VipActionState state, int id) {
            state.id = id;
            return id;
        }

        public int getIdValue() { return id;}

        public int getTypeValue() { return type;}

        public void setIdValue(int newId) {id = newId;}

        public void setTypeValue(int newType) {type = newType;}
    }

    /**
     * Shows local packages first and remote packages after them in one strip; selectedPosition
     * indexes that combined list, and selectedId holds a package id as a string.
     */
    public static class TemplatePackageAdapter extends
            RecyclerView.Adapter<TemplatePackageAdapter.TemplatePackageViewHolder> {

        private static final int VIEW_TYPE_PACKAGE = 1;
        private static final int VIEW_TYPE_REMOTE = 2;

        private final List<TemplatePackage> packages;
        private final List<RemoteTemplatePackage> remotePackages;
        private final AdapterView.OnItemClickListener clickListener;
        private int selectedPosition;
        private String selectedId;

        private String getSelectedId() {
            return selectedId;
        }

        /**
         * Returns the same selectedId as getSelectedIdOf.
         */
        public static String getIdOf(TemplatePackageAdapter adapter) {
            return adapter.selectedId;
        }

        public static String getSelectedIdOf(TemplatePackageAdapter adapter) {
            return adapter.getSelectedId();
        }

        private int getSelectedPosition() {
            return selectedPosition;
        }

        private TemplatePackageAdapter(
                List<TemplatePackage> packages,
                List<RemoteTemplatePackage> remotePackages,
                AdapterView.OnItemClickListener listener
        ) {
            this.packages = packages;
            this.remotePackages = remotePackages;
            this.clickListener = listener;
            this.selectedPosition = -1;
        }

        /**
         * A repeat of the current id does nothing. Local ids are searched first, then remote ids,
         * whose positions are offset by the local count, e.g. 3 local packages put remote index 1
         * at position 4.
         */
        public void setSelectedId(String selectedId) {
            if (selectedId == null || !selectedId.equals(this.selectedId)) {
                this.selectedId = selectedId;
                int i = 0;
                for (; i < packages.size(); i++) {
                    if (packages.get(i).getId().equals(selectedId)) {
                        this.selectedPosition = i;
                        notifyItemChanged(i);
                        return;
                    }
                }
                for (i = 0; i < remotePackages.size(); i++) {
                    if (selectedId.equals(String.valueOf(remotePackages.get(i).getId()))) {
                        this.selectedPosition = packages.size() + i;
                        notifyItemChanged(selectedPosition);
                        return;
                    }
                }
            }
        }

        /**
         * A click on the selected package is ignored; otherwise the old cell is redrawn, the new
         * cell is highlighted directly and the listener receives a null parent, the index within
         * its own list and the view type as id.
         */
        private void selectItem(String id, int position, TemplatePackageViewHolder holder, int intId, int viewType, View v) {
            if (!id.equals(this.selectedId)) {
                this.selectedId = id;
                notifyItemChanged(this.selectedPosition);
                this.selectedPosition = position;
                TemplatePackageViewHolder.getItemLayout(holder).setSelected(true);
                clickListener.onItemClick(null, holder.itemView, intId, viewType);
            }
        }

        @Override
        public int getItemCount() {
            return packages.size() + remotePackages.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < packages.size()) {
                return VIEW_TYPE_PACKAGE;
            }
            return VIEW_TYPE_REMOTE;
        }

        @Override
        public void onBindViewHolder(@NonNull TemplatePackageViewHolder holder, int position) {
            String iconPath;
            String id;
            int viewType;
            int intId;
            // The holder's adapter position decides whether the local or the remote list is read.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition < packages.size()) {
                iconPath = packages.get(adapterPosition).getIconPath();
                id = packages.get(adapterPosition).getId();
                viewType = VIEW_TYPE_PACKAGE;
                intId = adapterPosition;
            } else {
                int index = adapterPosition - packages.size();
                iconPath = remotePackages.get(index).getIconUrl();
                id = String.valueOf(remotePackages.get(index).getId());
                viewType = VIEW_TYPE_REMOTE;
                intId = index;
            }
            // The highlight follows selectedId, so rebinding keeps the selection after
            // notifyItemChanged.
            TemplatePackageViewHolder.getItemLayout(holder).setSelected(id.equals(this.selectedId));
            com.bumptech.glide.Glide
                    .with(holder.itemView)
                    .asBitmap()
                    .load(iconPath)
                    .into(TemplatePackageViewHolder.getIconView(holder));
            final String finalId = id;
            final int finalPosition = intId;
            final int vhPosition = adapterPosition;
            final int vhViewType = viewType;
            // The lambda captures the ids and positions computed at bind time.
            holder.itemView.setOnClickListener(v -> selectItem(
                    finalId,
                    vhPosition,
                    holder,
                    finalPosition,
                    vhViewType,
                    v
            ));
        }

        @NonNull
        @Override
        public TemplatePackageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_template_package, parent, false);
            return new TemplatePackageViewHolder(view);
        }

        public static class TemplatePackageViewHolder extends RecyclerView.ViewHolder {

            private final ImageView iconView;
            private final View itemLayout;

            public static View getItemLayout(TemplatePackageViewHolder holder) {
                return holder.itemLayout;
            }

            public static ImageView getIconView(TemplatePackageViewHolder holder) {
                return holder.iconView;
            }

            public TemplatePackageViewHolder(@NonNull View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.iv_template_package_icon);
                itemLayout = itemView.findViewById(R.id.layout_item);
            }
        }


    }

    /**
     * Grid adapter for remote package previews; it only loads icon URLs into ANImageView cells.
     */
    public static class RemoteTemplateAdapter extends BaseAdapter {

        private List<String> urls = new ArrayList<>();

        private RemoteTemplateAdapter() {
        }

        public void setUrls(List<String> urls) {
            this.urls = urls;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Object getItem(int position) {
            return urls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_remote_template_item, parent, false);
            }
            ImageView itemIcon = convertView.findViewById(R.id.item_icon);
            ((ANImageView) itemIcon).setImageUrl(urls.get(position));
            // A null tag makes onSrcTemplateClick and onDstTemplateClick ignore clicks on these
            // preview cells.
            convertView.setTag(null);

            return convertView;
        }
    }

    /**
     * Inner class because getView needs the fragment's getResources for the item backgrounds.
     */
    public class TemplateItemAdapter extends BaseAdapter {
        private List<TemplateItem> items;
        private String selectedId;
        private boolean useButtonStyle;
        /**
         * Ids whose template is still downloading; it is a list, so adding an id twice needs two
         * removeLoading calls to clear it.
         */
        private final List<String> loadingIds;

        public TemplateItemAdapter(List<TemplateItem> items) {
            this.items = items;
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            loadingIds = new ArrayList<>();
        }

        public void addLoading(String id) {
            loadingIds.add(id);
        }

        public void removeLoading(String id) {
            loadingIds.remove(id);
        }

        public void setUseButtonStyle(boolean useButtonStyle) {
            this.useButtonStyle = useButtonStyle;
        }

        public void setSelectedId(String selectedId) {
            this.selectedId = selectedId;
        }

        public void setItems(List<TemplateItem> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_template_item, parent, false);
            }
            TemplateItem item = items.get(position);
            ImageView itemIcon = (ImageView) convertView.findViewById(R.id.item_icon);
            GifImageView gifImageView = (GifImageView)
                    convertView.findViewById(R.id.item_download_loading_font);

            // Loading items show only the spinner and return before selection, background, icon
            // and tag are set.
            if (loadingIds.contains(item.getId())) {
                gifImageView.setVisibility(View.VISIBLE);
                itemIcon.setVisibility(View.GONE);
                return convertView;
            }
            else {
                gifImageView.setVisibility(View.GONE);
                itemIcon.setVisibility(View.VISIBLE);
            }
            if (items.get(position).getId().equals(selectedId)) {
                itemIcon.setSelected(true);
            }
            else {
                itemIcon.setSelected(false);
                itemIcon.setActivated(false);
            }
            // Package "0" items use the button-style selector; all others use the template item
            // selector.
            if (useButtonStyle) {
                itemIcon.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.selector_button_style_font,
                        null));
            }
            else {
                itemIcon.setBackground(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.selector_bg_template_item,
                        null));
            }
            com.bumptech.glide.Glide
                    .with(convertView)
                    .asBitmap()
                    .load(item.getIconPath())
                    .into(itemIcon);
            // The item id tag is what the template click handlers compare with the current theme
            // id.
            convertView.setTag(item.getId());
            return convertView;
        }
    }

            /**
             * Position 0 is the "none" entry shown as text; later entries show an animated preview
             * and a VIP corner.
             */
            public static class DynamicLyricAdapter extends BaseAdapter {
                private final List<DynamicLyricItem> items;
                private int selectedId;

                public DynamicLyricAdapter(List<DynamicLyricItem> items) {
                    this.items = items;
                }

                public void setSelectedId(int selectedId) {
                    this.selectedId = selectedId;
                }

                public static int getSelectedIdOf(DynamicLyricAdapter adapter) {
                    return adapter.selectedId;
                }

                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_dynamic_lyric, parent, false);
                    }
                    ImageView ivVipCorner = convertView.findViewById(R.id.iv_vip_corner);
                    TextView textView = convertView.findViewById(R.id.tv_dynamic_lyric);
                    View itemBg = convertView.findViewById(R.id.item_background);
                    GifImageView itemGif = convertView.findViewById(R.id.giv_dynamic_lyric);

                    if (position == 0) {
                        textView.setVisibility(View.VISIBLE);
                        ivVipCorner.setVisibility(View.GONE);
                        itemGif.setVisibility(View.GONE);
                    }
                    else {
                        itemGif.setVisibility(View.VISIBLE);
                        // The drawable is loaded unless the view's current height equals 20 dp.
                        if (itemGif.getHeight() != DisplayUtils.dpToPx(20)) {
                            Drawable drawable = DynamicLyricUtil.getInstance().loadGifDrawable(items.get(position));
                            itemGif.setBackground(drawable);
                        }

                        textView.setVisibility(View.GONE);
                        ivVipCorner.setVisibility(View.VISIBLE);
                    }
                    // The highlight compares item ids, so selectedId 0 highlights the entry whose
                    // id is 0.
                    itemBg.setSelected(items.get(position).getId() == selectedId);
                    convertView.setTag(items.get(position).getId());
                    return convertView;
                }
            }

            /**
             * Position 0 shows the "none" label in white; other entries show sample text in their
             * top and bottom colors.
             */
            public static class KaraokeAdapter extends BaseAdapter {
                private final List<KaraokeItem> items;
                private int selectedId;

                public KaraokeAdapter(List<KaraokeItem> items) {
                    this.items = items;
                }

                public void setSelectedId(int selectedId) {
                    this.selectedId = selectedId;
                }

                public static int getSelectedIdOf(KaraokeAdapter adapter) {
                    return adapter.selectedId;
                }

                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_karaoke, parent, false);
                    }
                    KaraokeItem item = items.get(position);
                    convertView.setTag(item.getId());
                    View itemBackground = convertView.findViewById(R.id.item_background);
                    itemBackground.setSelected(item.getId() == selectedId);
                    TextView leftText = convertView.findViewById(R.id.tv_karaoke_eg_left);
                    TextView rightText = convertView.findViewById(R.id.tv_karaoke_eg_right);
                    if (position == 0) {
                        leftText.setText(R.string.label_karaoke_none);
                        rightText.setText("");
                        // -0x1 is 0xFFFFFFFF, opaque white, the same value as Color.WHITE.
                        leftText.setTextColor(-0x1);
                        rightText.setTextColor(-0x1);
                    }
                    else {
                        leftText.setText(R.string.label_karaoke_eg_left);
                        rightText.setText(R.string.text_caption);

                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse.
                        int colorTextL = Color.parseColor(item.getColorTop());
                        int colorTextR = Color.parseColor(item.getColorBottom());

                        leftText.setTextColor(colorTextL);
                        rightText.setTextColor(colorTextR);
                    }
                    return convertView;
                }
            }

            /**
             * Color swatches for the musical text and down colors; selection compares item ids.
             */
            public static class MusicalTextColorAdapter extends BaseAdapter {
                private final List<MusicalTextColorItem> items;
                private int selectedId;

                public MusicalTextColorAdapter(List<MusicalTextColorItem> items) {
                    this.items = items;
                }

                public void setSelectedId(int selectedId) {
                    this.selectedId = selectedId;
                }

                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_effect_musical_text_color, parent, false);
                    }
                    // Forces the alpha byte to 0xFF so colors stored without alpha draw opaque,
                    // e.g. 0x3366CC becomes 0xFF3366CC.
                    long alphaColor = items.get(position).getColor() | 0xFF000000;
                    MusicalTextColorView colorView = convertView.findViewById(R.id.item_color_view);
                    colorView.setTextColor((int) alphaColor);
                    convertView.setTag(items.get(position).getId());
                    colorView.setSelected(items.get(position).getId() == selectedId);
                    return convertView;
                }
            }

            /**
             * Position 0 shows the "none" text; other entries load their icon; unlike the other
             * adapters the tag is the position, not the item id.
             */
            public static class MusicalElementAdapter extends BaseAdapter {
                private final List<MusicalDanceElementItem> items;
                private int selectedId;

                public static int getSelectedIdOf(MusicalElementAdapter adapter) {
                    return adapter.selectedId;
                }

                public MusicalElementAdapter(List<MusicalDanceElementItem> items) {
                    this.items = items;
                }

                public void setSelectedId(int selectedId) {
                    this.selectedId = selectedId;
                }

                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_effect_musical_element, parent, false);
                    }
                    ImageView itemIcon = convertView.findViewById(R.id.item_icon);
                    TextView textView = convertView.findViewById(R.id.item_text);
                    ImageView itemBg = convertView.findViewById(R.id.item_background);

                    if (position == 0) {
                        textView.setVisibility(View.VISIBLE);
                        itemIcon.setVisibility(View.GONE);
                    }
                    else {
                        com.bumptech.glide.Glide
                                .with(convertView)
                                .asBitmap()
                                .load(items.get(position).getIconPath())
                                .into(itemIcon);
                        textView.setVisibility(View.GONE);
                        itemIcon.setVisibility(View.VISIBLE);
                    }
                    itemBg.setSelected(items.get(position).getId() == selectedId);
                    convertView.setTag(position);
                    return convertView;
                }
            }

            /**
             * Font cells: position 0 uses the built-in default icon, and the download and spinner
             * icons follow the item's local path.
             */
            public static class FontAdapter extends BaseAdapter {
                private List<FontItem> items;
                private long selectedId;

                private void setSelectedIdValue(long selectedId) {
                    this.selectedId = selectedId;
                }

                public static void setSelectedIdOf(FontAdapter adapter, long selectedId) {
                    adapter.setSelectedIdValue(selectedId);
                }

                public FontAdapter(List<FontItem> items) {
                    this.items = items;
                    if (this.items == null) {
                        this.items = new ArrayList<>();
                    }
                }

                public void setItems(List<FontItem> items) {
                    this.items = items;
                    this.notifyDataSetChanged();
                }

                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    FontItem item = items.get(position);
                    if (convertView == null) {
                        convertView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_font_family, parent, false);
                    }
                    convertView.setTag(item.getId());
                    ImageView itemIcon = convertView.findViewById(R.id.item_family_icon);
                    itemIcon.setVisibility(View.VISIBLE);
                    if (position == 0) {
                        itemIcon.setImageResource(R.drawable.icon_default_font);
                    } else {
                        com.bumptech.glide.Glide
                                .with(convertView)
                                .asBitmap()
                                .load(item.getIconPath())
                                .into(itemIcon);
                    }
                    View itemBg = convertView.findViewById(R.id.item_background);
                    itemBg.setSelected(item.getId() == selectedId);

                    ImageView itemDownloadIcon = convertView.findViewById(R.id.font_download_icon);
                    // A null path shows the download icon, "loading" shows only the spinner, and
                    // any other path hides both.
                    if (item.getFontFileLocalPath() != null) {
                        itemDownloadIcon.setVisibility(View.INVISIBLE);
                    }
                    else {
                        itemDownloadIcon.setVisibility(View.VISIBLE);
                    }
                    ImageView itemDownloadLoading = convertView.findViewById(R.id.font_download_loading);
                    if ("loading".equals(item.getFontFileLocalPath())) {
                        itemDownloadLoading.setVisibility(View.VISIBLE);
                        itemDownloadIcon.setVisibility(View.INVISIBLE);
                    }
                    else {
                        itemDownloadLoading.setVisibility(View.GONE);
                    }
                    return convertView;
                }
            }

}
