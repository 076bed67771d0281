/*
 * Drives the caption-recognition screen for a clip. Three buttons start speech recognition, song
 * recognition or a direct edit, and each choice goes either through the inherited preview
 * presenter or, once setViewModel has supplied a ResultCallback, through that callback. With a
 * callback set, speech recognition first opens an audio-source dialog, while song recognition runs
 * at once. Both end in startRecognizeTask, which hands an Observer and an optional file path to
 * the callback and forwards the first non-empty text to presenter.showRecognitionResult. The
 * presenter is built lazily in onResume from the MediaFile in the arguments, and the two dialogs
 * are built on first use.
 */
package cn.norvofen.bigcaption.activities.clipvideo;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ResultCallback;
import cn.norvofen.bigcaption.activities.videopreview.VideoPreviewFragment;
import cn.norvofen.bigcaption.activities.videopreview.VideoPreviewPresenter;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;

import rx.Observer;

public class ClipRecognizeFragment extends VideoPreviewFragment {


    public static final String TAG = "ClipRecognizeFragment";

    /**
     * Argument key under which onResume expects the MediaFile parcelable; without it the host
     * activity is finished.
     */
    public static String VIDEO_FILE_KEY = "video_file";


    private Dialog songChooseDialog;
    /**
     * When null, the speech and song buttons fall back to the inherited VideoPreviewFragment
     * behaviour; when set, recognition results arrive through the Observer given to it.
     */
    private ResultCallback viewModel;
    /**
     * Returned as-is by getVideoDuration.
     */
    private long clipBeginTime;

    /**
     * Reported by getVideoId; stays -1 until setClipId is called.
     */
    private long clipId = -1;
    private Dialog audioSelectDialog;


    @Override
    public long getVideoId() {
        return clipId;
    }

    /**
     * Sends an extracted audio path down the callback recognition path with type 0, the same type
     * the audio-selection choices use.
     */
    @Override
    public void onAudioExtracted(String audioPath) {
        startRecognizeTask(audioPath, 0);
    }

    /**
     * Returns without building anything when the fragment has no context.
     */
    private void initAudioSelectDialog() {
        if (getContext() == null) {
            return;
        }


        audioSelectDialog = new Dialog(getContext());
        // Outside taps do not close it, so the user leaves through the cancel icon or one of the
        // three choices.
        audioSelectDialog.setCanceledOnTouchOutside(false);
        audioSelectDialog.setContentView(R.layout.dialog_select_audio);
        if (audioSelectDialog.getWindow() != null) {
            audioSelectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }


        audioSelectDialog.findViewById(R.id.iv_cancel).setOnClickListener(this::onAudioSelectCancel);
        audioSelectDialog.findViewById(R.id.tv_select_src).setOnClickListener(this::onSelectSourceClick);
        audioSelectDialog.findViewById(R.id.tv_select_add).setOnClickListener(this::onSelectAddClick);
        audioSelectDialog.findViewById(R.id.tv_select_mixed).setOnClickListener(this::onSelectMixedClick);
    }


    public void setViewModel(ResultCallback viewModel) {
        this.viewModel = viewModel;
    }

    public void setClipBeginTime(long clipBeginTime) {
        this.clipBeginTime = clipBeginTime;
    }

    private void initSongChooseDialog() {
        if (getContext() == null) {
            return;
        }
        songChooseDialog = new Dialog(getContext());
        songChooseDialog.setContentView(R.layout.dialog_song_reco_choose);
        if (songChooseDialog.getWindow() != null) {
            songChooseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        songChooseDialog.setCanceledOnTouchOutside(false);

        songChooseDialog.findViewById(R.id.layout_choose_auto).setOnClickListener(this::onAutoRecognizeClick);
        songChooseDialog.findViewById(R.id.layout_choose_manual).setOnClickListener(this::onManualSearchClick);
        songChooseDialog.findViewById(R.id.iv_close_dialog).setOnClickListener(this::onCloseSongDialogClick);
    }


    private void onAudioSelectCancel(View v) {
        audioSelectDialog.dismiss();

    }

    /**
     * Calls the superclass method directly, because the override in this class would only reopen
     * this dialog while the callback is set.
     */
    private void onSelectSourceClick(View v) {
        super.startSpeechRecognition(0);
        progressDialog.show();
        audioSelectDialog.dismiss();
        WindowUtils.ignoreIfEmpty("clickVideoAudio");
    }

    /**
     * Recognises through the callback with no file path.
     */
    private void onSelectAddClick(View v) {
        startRecognizeFlow(false, 0);
        progressDialog.show();
        audioSelectDialog.dismiss();


        WindowUtils.ignoreIfEmpty("clickMusicAudio");
    }

    /**
     * Mixed audio goes through the presenter with code 4 instead of the callback; the progress
     * dialog is shown either way.
     */
    private void onSelectMixedClick(View v) {
        startRecognizeFlow(true, 0);
        progressDialog.show();
        audioSelectDialog.dismiss();


        WindowUtils.ignoreIfEmpty("clickMixedAudio");

    }

    private void onAutoRecognizeClick(View v) {
        WindowUtils.ignoreIfEmpty("clickAutomaticIdentifySong");
        startSongRecognition(0);
        songChooseDialog.dismiss();
    }

    /**
     * startSongRecognition turns 5 into recognition type 2, and with no callback it becomes a
     * direct edit instead.
     */
    private void onManualSearchClick(View v) {
        startSongRecognition(5);
        WindowUtils.ignoreIfEmpty("clickManualSearchSong");
        songChooseDialog.dismiss();
    }

    private void onCloseSongDialogClick(View v) {
        songChooseDialog.dismiss();

    }


    /**
     * The callback receives the Observer first and the path second (null when no file is given);
     * type is carried unchanged to submitRecognition.
     */
    private void startRecognizeTask(String filePath, int type) {
        viewModel.onResult(new Observer<String>() {
            // Guards against a second onCompleted, so a result is submitted at most once.
            private boolean completed = false;
            private String resultText;

            @Override
            public void onCompleted() {
                if (completed) {
                    return;
                }
                completed = true;
                if (!StringUtils2.isEmpty(resultText)) {
                    // A non-empty text goes on to the presenter; empty or null text only dismisses
                    // the loading dialog.
                    callSubmitRecognition(ClipRecognizeFragment.this, resultText, type);
                } else {
                    getLoadingDialog(ClipRecognizeFragment.this).dismiss();
                }
            }

            @Override
            public void onError(Throwable e) {
                LogUtils.logThrowableWithMessage(TAG, e, getString(R.string.toast_mixed_error));
                Toast.makeText(getContext(), R.string.toast_mixed_error, Toast.LENGTH_SHORT).show();
                resultText = null;
                getLoadingDialog(ClipRecognizeFragment.this).dismiss();
            }

            @Override
            public void onNext(String s) {
                // Keeps the first non-empty value and ignores later emissions, while an empty
                // emission does not block a later real one.
                if (StringUtils2.isEmpty(resultText)) {
                    resultText = s;
                }
            }
        }, filePath);
    }


    /**
     * Only the non-extracting branch uses type; the presenter branch always passes code 4.
     */
    private void startRecognizeFlow(boolean withExtractAudio, int type) {

        if (withExtractAudio) {
            presenter.startRecognition(4);
        } else {
            startRecognizeTask(null, type);
        }

    }






    /**
     * Final step for callback-driven results; type is 0 for the audio choices, or the song button
     * code (0 or 5).
     */
    private void submitRecognition(String resultText, int type) {
        this.presenter.showRecognitionResult(resultText, type);
    }




    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_clip_add_caption, container, false);

        // Dialogs and button listeners are wired before the view is returned, so clicks can
        // already rely on progressDialog.
        setupCannotLoadDialog();
        setupProgressDialog();
        setupActionButtons(view);

        return view;


    }


    /**
     * Builds the song dialog once and reuses it on later clicks.
     */
    private void showGetLyricsDialog() {
        if (songChooseDialog == null) {
            initSongChooseDialog();
        }
        WindowUtils.ignoreIfEmpty("showGetLyricsWin");
        songChooseDialog.show();
    }

    private void onUploadClick(View v) {
        startSpeechRecognition(0);
        WindowUtils.ignoreIfEmpty("clickVocalRecognition");

    }


    private void onStartWorkClick(View v) {
        showGetLyricsDialog();
        WindowUtils.ignoreIfEmpty("clickMusicRecognition");

    }

    private void onExtractMusicClick(View v) {
        this.presenter.startDirectEdit(2);
        WindowUtils.ignoreIfEmpty("clickVDirectEdit");
    }


    @Override
    public boolean canAttach() {
        return false;
    }

    @Override
    public void finishActivity() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Releases presenter resources before the superclass detach; presenter can still be null if
     * onResume returned early.
     */
    @Override
    public void onDetach() {
        if (presenter != null) {
            presenter.releaseResources();
        }
        super.onDetach();

    }

    @Override
    public long getVideoDuration() {
        return clipBeginTime;
    }

    /**
     * Binds the three buttons of fragment_clip_add_caption; onCreateView calls it.
     */
    @Override
    public void setupActionButtons(View contentView) {
        contentView.findViewById(R.id.tv_submit_speech_recognition).setOnClickListener(this::onUploadClick);
        contentView.findViewById(R.id.tv_submit_song_recognition).setOnClickListener(this::onStartWorkClick);
        contentView.findViewById(R.id.tv_direct).setOnClickListener(this::onExtractMusicClick);
    }

    /**
     * btn 5 means manual search and sets recognition type 2, and any other value sets 6. Example:
     * the auto choice passes 0, which gives type 6 and, with a callback, leads to
     * startRecognizeTask(null, 0).
     */
    @Override
    public void startSongRecognition(int btn) {
        setRecognitionType(btn == 5 ? 2 : 6);
        if (viewModel == null) {
            if (btn == 5) {
                this.presenter.startDirectEdit(5);
            } else {
                super.startSongRecognition(btn);
            }
        } else {
            progressDialog.show();
            startRecognizeFlow(false, btn);


        }


    }


    public void setClipId(long clipId) {
        this.clipId = clipId;
    }

    @Override
    public void startSpeechRecognition(int btn) {
        // The type is set before either branch, so the audio-selection choices later run with type
        // 1 already in place.
        setRecognitionType(1);

        if (viewModel == null) {
            super.startSpeechRecognition(btn);
        } else {

            if (audioSelectDialog == null) {
                initAudioSelectDialog();
            }
            audioSelectDialog.show();
            WindowUtils.ignoreIfEmpty("showAudioSelectionWin");
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onResume() {
        // The presenter is created once; later resumes go straight to prepareVideo.
        if (this.presenter == null) {


            // Without the MediaFile argument the activity is finished and the method returns
            // early.
            if (getArguments() == null || getArguments().getParcelable(VIDEO_FILE_KEY) == null) {
                if (getActivity() != null) {
                    getActivity().finish();
                    LogUtils.logMessage(TAG, "ClipRecognizeFragment on resume , mPresenter == null and cannot find path");
                }

                return;
            }

            this.presenter = new VideoPreviewPresenter(this, (MediaFile) getArguments().getParcelable(VIDEO_FILE_KEY), 0);
        }
        // prepareVideo runs before super.onResume on every resume that has a presenter.
        this.presenter.prepareVideo();


        super.onResume();
    }

    /**
     * Used by the anonymous Observer in startRecognizeTask to reach submitRecognition and the
     * inherited progressDialog.
     */
    public static void callSubmitRecognition(ClipRecognizeFragment clipRecognizeFragment, String resultText, int type) {
        clipRecognizeFragment.submitRecognition(resultText, type);

    }

    public static Dialog getLoadingDialog(ClipRecognizeFragment clipRecognizeFragment) {
        return clipRecognizeFragment.progressDialog;
    }


}
