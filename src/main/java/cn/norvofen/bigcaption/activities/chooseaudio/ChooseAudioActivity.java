/*
 * Hosts the audio-picking screen: it inflates a layout with a content frame and puts a
 * ChooseAudioFragment in it, which returns the chosen audio through the result extras declared
 * here.
 */
package cn.norvofen.bigcaption.activities.chooseaudio;

import android.os.Bundle;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.utils.WindowUtils;

/**
 * 选择音频的Activity
 */
public class ChooseAudioActivity extends BaseActivity {

    public static final String EXTRA_AUDIO_PATH = "CHOOSE_AUDIO_PATH";
    public static final String EXTRA_AUDIO_DURATION = "CHOOSE_AUDIO_DURATION";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_audio_activity);

        // Only on first creation; after recreation the fragment manager restores the fragment, so
        // replacing it again would discard that state.
        if (null == savedInstanceState) {
            ChooseAudioFragment audioFragment = ChooseAudioFragment
                    .newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contentFrame, audioFragment)
                    .commit();
        }
        WindowUtils.ignoreIfEmpty("showAddMusicPage");
    }
}
