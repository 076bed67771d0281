/*
 * Hosts the video picker screen, ties a ChooseVideoFragment to a new ChooseVideoPresenter, and
 * toggles the album list from the toolbar arrow. Screens opened by the fragment report back
 * through onActivityResult. A successful result is then passed on to this activity's caller, and
 * the activity finishes.
 */
package cn.norvofen.bigcaption.activities.choosevideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.activities.FragmentUtils;
import cn.norvofen.bigcaption.models.MediaFile;

public class ChooseVideoActivity extends BaseActivity {

    private ChooseVideoPresenter presenter;
    private TextView titleView;
    private ImageView albumArrow;

    public void showTitle(String title) {
        titleView.setText(title);
    }

    public void expandAlbumList() {
        albumArrow.animate().rotation(90).setDuration(200).start();
        presenter.onAlbumListExpanded();
    }
    public void collapseAlbumList() {
        albumArrow.animate().rotation(270).setDuration(200).start();
        presenter.onAlbumListCollapsed();
    }

    // リクエストコードは ChooseVideoFragment#mapPurposeToCode の戻り値に対応する
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 2 comes from purposes 0 and 3. It only reports success and returns no data.
        if (requestCode == 2
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();

        } else if (requestCode == 8
                && resultCode == RESULT_OK) {
            // Code 8 comes from any other purpose. It copies the file id (0 if absent), name,
            // MediaFile and md5 from the result into a new Intent for the caller.
            Intent intent = new Intent();
            MediaFile file = data.getParcelableExtra("extra_video_file");
            intent.putExtra("extra_file_id", data.getLongExtra("extra_file_id", 0));
            intent.putExtra("extra_video_name", data.getStringExtra("extra_video_name"));
            intent.putExtra("extra_video_file", file);
            intent.putExtra("extra_video_md5", data.getStringExtra("extra_video_md5"));
            setResult(RESULT_OK, intent);
            finish();

        } else if (requestCode == 9) {
            if (resultCode == RESULT_OK) {
                String audioPath = data.getStringExtra("CHOOSE_AUDIO_PATH");
                setResult(RESULT_OK, new Intent().putExtra("CHOOSE_AUDIO_PATH", audioPath));
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_video);

        titleView = (TextView) findViewById(R.id.toolbar_title);
        albumArrow = (ImageView) findViewById(R.id.iv_album_arrow);

        // After recreation the fragment manager already holds the fragment, so it is reused
        // instead of being added a second time.
        ChooseVideoFragment chooseVideoFragment = (ChooseVideoFragment)
                getSupportFragmentManager().findFragmentById(R.id.contentFrame);

        if (chooseVideoFragment == null) {

            //ビデオフラグメント
            chooseVideoFragment = ChooseVideoFragment.newInstance();

            FragmentUtils.addFragment(getSupportFragmentManager(), chooseVideoFragment,
                    R.id.contentFrame);
        }

        // A new presenter is built on every onCreate. The fragment calls presenter.start() in
        // onResume, so its presenter must be set before then.
        presenter = new ChooseVideoPresenter(chooseVideoFragment);

        // アルバムリスト表示......隠す......スイッチ
        findViewById(R.id.layout_select_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an arrow resting at exactly 90 degrees counts as expanded. A click while
                // the 200 ms rotation is still running reads an in-between angle and takes the
                // expand branch.
                if (albumArrow.getRotation() == 90) {
                    collapseAlbumList();
                } else {
                    expandAlbumList();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like Back. Returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }
}
