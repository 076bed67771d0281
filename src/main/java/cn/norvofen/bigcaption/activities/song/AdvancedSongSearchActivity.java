/*
 * Lets the user search for a song by title, singer, album and lyric text, sends those fields with
 * the order id as JSON to the app's API, and lists the returned songs with their highlighted
 * matches. Tapping a result opens SongLyricActivity, which either forwards its result straight to
 * this screen's caller or reports back under request code 7. The footer link instead writes an
 * empty caption result to a local file, records its path in the database, uploads it, and then
 * returns an empty list to the caller or opens the clip editor. The orderId from the launching
 * intent names the local files and goes with every request. The songList field is replaced by each
 * successful search and read by both the adapter and the item click handler.
 */
package cn.norvofen.bigcaption.activities.song;

import androidx.annotation.Nullable;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.event.ExportSuccessEvent;
import cn.norvofen.bigcaption.extendview.EditTextWithClear;
import cn.norvofen.bigcaption.models.CaptionResultEntity;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.models.song.Song;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdvancedSongSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from "extra_order_id" with a default of 0; it is used in the search body, the upload
     * call, the database lookups, the local file names and the intent to the lyric screen.
     */
    private long orderId;
    /**
     * Defaults to true when the extra is absent, so a launch without it still shows one of the two
     * auto-recognition dialogs in onCreate.
     */
    private boolean fromAutoReco;
    private String intentSongName;
    /**
     * Added to the list as a footer, so it sits at position songList.size(), just after the last
     * song row.
     */
    private LinearLayout footerView;

    public AdvancedSongSearchActivity() {
    }

    private EditTextWithClear titleEditText;
    private EditTextWithClear singerEditText;
    private EditTextWithClear albumEditText;
    private EditTextWithClear lyricsEditText;
    private LinearLayout searchButton;
    private LinearLayout resultLayout;
    private ListView resultListView;
    private SearchResultAdapter resultAdapter;
    private TextView editCaptionView;
    private TextView resultTipView;
    private View toolbarDivider;

    /**
     * Chooses how a picked song and the footer link finish: forward or return a result to the
     * caller, or handle the lyric screen's result here.
     */
    private boolean fromCaptionEdit;

    /**
     * Created by initLoadingDialog at the end of onCreate; startAdvancedSearch shows it and each
     * network callback dismisses it.
     */
    private Dialog loadingDialog;

    // 搜索用参数
    public String querySongName;
    public String queryArtistName;
    public String queryAlbumName;
    public String queryLyric;

    /**
     * Stays null until the first successful search response; each later success replaces it with a
     * new list.
     */
    private List<Song> songList;

    public final String extraFromAutoRecoKey = "extra_from_auto_reco";
    public final String extraSongNameKey = "extra_song_name";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.advanced_btn_search: {
                WindowUtils.ignoreIfEmpty("clickStartSearchForAdvancedPage");
                performSearch();
                break;
            }
            // Steps run in order: remove the temporary JSON, write and upload an empty caption
            // result, then hand control back or onward, and finish. The upload is asynchronous and
            // may complete after this screen is gone.
            case R.id.tv_edit_caption: {
                deleteTmpJsonFile();
                saveEmptyCaptionResult();
                if (fromCaptionEdit) {
                    List<CaptionItem> captionItemList = new ArrayList<>();
                    // An empty list serialises to "[]", so the caller receives a caption list with
                    // no items.
                    Intent captionResultIntent = new Intent().putExtra("captionListStr", new Gson().toJson(captionItemList));
                    setResult(RESULT_OK, captionResultIntent);
                } else {
                    openClipVideoEditor(orderId);
                }
                finish();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_song_search);

        EventBus.getDefault().register(this);
        orderId = getIntent().getLongExtra("extra_order_id", 0);
        fromAutoReco = getIntent().getBooleanExtra(extraFromAutoRecoKey, true);
        intentSongName = getIntent().getStringExtra(extraSongNameKey);
        fromCaptionEdit = getIntent().getBooleanExtra("extra_from_caption_edit_activity", false);

        titleEditText = (EditTextWithClear) findViewById(R.id.edit_text_song_title);
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an Enter key event searches, on key down only; its key up is consumed. IME
                // actions that arrive with a null event return false and keep default handling.
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        performSearch();
                    }
                    return true;
                }

                return false;
            }
        });
        singerEditText = (EditTextWithClear) findViewById(R.id.edit_text_singer_name);
        // Same Enter-key handling as the title field, so Enter in any of the four fields starts a
        // search.
        singerEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        performSearch();
                    }
                    return true;
                }

                return false;
            }
        });
        albumEditText = (EditTextWithClear) findViewById(R.id.edit_text_album_name);
        albumEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        performSearch();
                    }
                    return true;
                }

                return false;
            }
        });
        lyricsEditText = (EditTextWithClear) findViewById(R.id.edit_text_lyrics);
        lyricsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        performSearch();
                    }
                    return true;
                }

                return false;
            }
        });

        searchButton = (LinearLayout) findViewById(R.id.advanced_btn_search);
        searchButton.setOnClickListener(this);

        resultLayout = (LinearLayout) findViewById(R.id.layout_search_result);
        resultListView = (ListView) findViewById(R.id.search_result_list);
        // The list stays hidden until a search response arrives with code 0.
        resultListView.setVisibility(View.GONE);

        footerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_song_advanced_search_result_footer, null, false);
        editCaptionView = (TextView) footerView.findViewById(R.id.tv_edit_caption);
        resultTipView = (TextView) footerView.findViewById(R.id.tv_search_result_tip);
        toolbarDivider = findViewById(R.id.view_toolbar_divider);
        editCaptionView.setOnClickListener(this);
        editCaptionView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        editCaptionView.getPaint().setAntiAlias(true);
        editCaptionView.setTextColor(Color.parseColor("#EDEDED"));
        // The footer is added before any adapter is set, so every adapter set later is shown with
        // the footer after its rows.
        resultListView.addFooterView(footerView);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips the footer row: with 3 songs the rows are 0 to 2 and the footer is 3, so 3
                // < 3 fails. songList is set here because the list only becomes visible after a
                // successful search.
                if (position < songList.size()) {
                    WindowUtils.ignoreIfEmpty("clickResultForAdvancedPage");
                    Song song = songList.get(position);

                    Intent intent = new Intent(AdvancedSongSearchActivity.this, SongLyricActivity.class);
                    intent.putExtra("extra_song_id", song.getId());
                    intent.putExtra("extra_song_name", song.getNameAndArtists());
                    intent.putExtra("extra_order_id", orderId);

                    intent.putExtra("extra_start_from_tmp_file", false);
                    intent.putExtra("extra_start_from_auto_reco", false);
                    // FLAG_ACTIVITY_FORWARD_RESULT passes this screen's result target to the lyric
                    // screen, so its result goes to whoever started this one. The flag cannot be
                    // combined with startActivityForResult, which is why plain startActivity is
                    // used and this screen closes at once.
                    if (fromCaptionEdit) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

                        intent.putExtra("extra_from_caption_edit_activity", true);
                        intent.putExtra("extra_from_song_search_activity", false);
                        startActivity(intent);
                        AdvancedSongSearchActivity.this.finish();
                    } else {
                        intent.putExtra("extra_from_song_search_activity", true);
                        // Request code 7 is matched in onActivityResult.
                        startActivityForResult(intent, 7);
                    }
                }
            }
        });

        // With auto-recognition and no name, a notice is shown. With a name, a dialog offers to
        // search for it.
        if (fromAutoReco) {
            if (intentSongName == null || intentSongName.isEmpty()) {
                showNoResultDialog();
            } else {
                showAcrSongResultDialog();
            }
        }

        // This runs after the auto-recognition dialog is shown. Its confirm button only calls
        // performSearch on a later tap, when loadingDialog already exists.
        initLoadingDialog();
        WindowUtils.ignoreIfEmpty("showAdvancedSearchPage");
    }

    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Removes "<external files dir>/<orderId>.json.tmp", for example "42.json.tmp" for order 42.
     * Any exception is printed and ignored, including the one raised when getExternalFilesDir
     * returns null because storage is unavailable.
     */
    private void deleteTmpJsonFile() {
        try {
            File storageLocation = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
            File tmpFile = new File(storageLocation, orderId + ".json" + ".tmp");
            if (tmpFile.exists()) tmpFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A search starts when at least one field is non-empty; otherwise a warning dialog is shown.
     * Only a zero-length field counts as empty, so a field holding just spaces still triggers a
     * search.
     */
    private void performSearch() {
        querySongName = titleEditText.getText().toString();
        queryArtistName = singerEditText.getText().toString();
        queryAlbumName = albumEditText.getText().toString();
        queryLyric = lyricsEditText.getText().toString();
        if (querySongName.isEmpty() && queryArtistName.isEmpty() && queryAlbumName.isEmpty() && queryLyric.isEmpty()) {
            showEmptyQueryDialog();
        } else {
            startAdvancedSearch();
        }
    }

    private void startAdvancedSearch() {
        // Every key is always present; a blank field is sent as an empty string.
        Map<String, Object> map = new HashMap<>();
        map.put("songName", querySongName);
        map.put("artistName", queryArtistName);
        map.put("album", queryAlbumName);
        map.put("lyric", queryLyric);
        // Keeps a second search started while one is pending from showing the dialog twice. The
        // second request is still sent.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        // orderId is boxed as a Long, so JSONObject writes it as a JSON number.
        map.put("orderId", orderId);

        JSONObject jsonObject = new JSONObject(map);
        String jsonStr = jsonObject.toString();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);

        AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());
        String token = prefs.getUserToken();

        Call<ResponseBody> getSongId = NorvoFenApiClient.getInstance().songAdvancedSearch(
                token,
                AppUtils.getInfoQuery(Application.appContext),
                requestBody);
        getSongId.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Dismissed first in both callbacks, so every outcome clears the spinner. Retrofit
                // delivers enqueue callbacks on the Android main thread, which allows the view
                // updates below.
                loadingDialog.dismiss();
                if (response.body() != null) {
                    try {
                        // The body can be read only once, so it is parsed into a single object
                        // here.
                        JSONObject responseObj = new JSONObject(response.body().string());
                        // A missing "code" becomes -1 and is treated as a failure, like any other
                        // non-zero value.
                        int code = responseObj.optInt("code", -1);
                        if (code == 0) {
                            songList = new ArrayList<>();
                            JSONArray arr = responseObj.optJSONArray("data");
                            // optJSONArray returns null when "data" is missing. arr.length() then
                            // throws, and the catch below shows the failure dialog.
                            for (int i = 0; i < arr.length(); i++) {
                                Song song = new Gson().fromJson(arr.getJSONObject(i).toString(), Song.class);
                                songList.add(song);
                            }
                            // A new adapter is set on every success, so the list shows the
                            // songList just built.
                            resultAdapter = new SearchResultAdapter();
                            resultListView.setAdapter(resultAdapter);
                            resultListView.setVisibility(View.VISIBLE);
                            // An empty result still makes the list visible, showing only the
                            // footer with its tip, and hides the toolbar divider.
                            if (arr.length() == 0) {
                                resultTipView.setText(R.string.tips_song_search_result_empty);
                                toolbarDivider.setVisibility(View.INVISIBLE);
                            } else {
                                resultTipView.setText(R.string.tips_search_no_result);
                                toolbarDivider.setVisibility(View.VISIBLE);
                            }
                        } else {
                            showSearchFailedDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showSearchFailedDialog();
                    }
                } else {
                    showSearchFailedDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.dismiss();
                showSearchFailedDialog();
            }
        });

    }

    /**
     * Reads the songList field on every call, so it always reflects the list from the latest
     * successful search.
     */
    public class SearchResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return songList.size();
        }

        @Override
        public Object getItem(int position) {
            return songList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with resultLayout for layout parameters but not attached; a recycled
                // convertView is reused without inflating.
                convertView = LayoutInflater.from(AdvancedSongSearchActivity.this).inflate(R.layout.item_song_search_result, resultLayout, false);
            }
            Song song = songList.get(position);
            TextView songNameTextView = (TextView) convertView.findViewById(R.id.tv_song_name);
            TextView songArtistTextView = (TextView) convertView.findViewById(R.id.tv_song_artist);
            TextView highlightLyricTextView = (TextView) convertView.findViewById(R.id.tv_highlight_text);
            TextView songSourceTextView = (TextView) convertView.findViewById(R.id.tv_song_source);

            // The highlight fields carry HTML markup, which Html.fromHtml renders as styled text.
            songNameTextView.setText(Html.fromHtml(song.getHighlightSongName()));
            // If both artist and album are non-blank, they are joined by the format string. If
            // only the artist is non-blank, it is shown alone. Otherwise the album is shown, even
            // when it is blank too.
            if (!song.getHighlightArtistName().trim().isEmpty() && !song.getHighlightAlbumName().trim().isEmpty()) {
                songArtistTextView.setText(Html.fromHtml(String.format(getString(R.string.format_artist_album), song.getHighlightArtistName(), song.getHighlightAlbumName())));
            } else if (!song.getHighlightArtistName().trim().isEmpty()) {
                songArtistTextView.setText(Html.fromHtml(song.getHighlightArtistName()));
            } else {
                songArtistTextView.setText(Html.fromHtml(song.getHighlightAlbumName()));
            }

            // A null or empty lyric hides the line. The explicit VISIBLE in the other branch
            // matters because recycled rows may have been hidden earlier.
            if (song.getHighlightLyric() == null || song.getHighlightLyric().isEmpty()) {
                highlightLyricTextView.setVisibility(View.GONE);
            } else {
                highlightLyricTextView.setVisibility(View.VISIBLE);
                highlightLyricTextView.setText(Html.fromHtml(song.getHighlightLyric()));
            }
            // The source label appears only when Application.channel is "inner". The "bp-1-" and
            // "bp-2-" checks must come before "bp-", which matches them too. Each branch writes a
            // fixed label followed by the id with the prefix removed, so "bp-1-123" ends in "123".
            // replace removes every occurrence of the prefix, not just the leading one. Ids with
            // other prefixes get an empty label.
            if ("inner".equals(Application.channel)) {
                songSourceTextView.setVisibility(View.VISIBLE);
                if (song.getId().startsWith("bp-1-")) {
                    songSourceTextView.setText("Huiying-Netease-" + song.getId().replace("bp-1-", ""));
                } else if (song.getId().startsWith("bp-2-")) {
                    songSourceTextView.setText("Huiying-QQ-" + song.getId().replace("bp-2-", ""));
                } else if (song.getId().startsWith("bp-")) {
                    songSourceTextView.setText("Huiying-" + song.getId().replace("bp-", ""));
                } else if (song.getId().startsWith("temp-1-")) {
                    songSourceTextView.setText("Netease-" + song.getId().replace("temp-1-", ""));
                } else if (song.getId().startsWith("temp-2-")) {
                    songSourceTextView.setText("QQ-" + song.getId().replace("temp-2-", ""));
                } else {
                    songSourceTextView.setText("");
                }
            }

            return convertView;
        }
    }

    /**
     * Not cancelable by back or an outside touch, so only the search callbacks close it.
     */
    private void initLoadingDialog() {
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Builds a version-3 caption result with no items and serialises it once. The same JSON is
     * written locally as "<orderId>.json" and uploaded under that name.
     */
    private void saveEmptyCaptionResult(){

        CaptionResultEntity captionResultEntity = new CaptionResultEntity();

        ArrayList<CaptionItem>list =new ArrayList<>();
        captionResultEntity.setVersion(3);
        captionResultEntity.setResults(list);

        Gson gson = new Gson();
        String captionJson = gson.toJson(captionResultEntity);
        InputStream stream = new ByteArrayInputStream(captionJson.getBytes(StandardCharsets.UTF_8));
        saveJsonFile(stream, orderId + ".json");
        uploadJsonResult(captionJson, orderId + ".json");
    }

    /**
     * 上传服务器
     *
     * @param file
     * @param fileName
     */
    public void uploadJsonResult(String file, String fileName) {
        // The JSON text is sent as a multipart part named "file", with the file name URL-encoded.
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", StringUtils2.urlEncode(fileName), body);


        AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());
        String token = prefs.getUserToken();

        Call<ResponseBody> call = NorvoFenApiClient.getInstance().uploadJsonResult(token, orderId, part);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        int code = jsonObject.optInt("code", -1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed upload is only logged and the user sees nothing; by then this screen
                // has usually finished.
                Log.e("BPCP", "uploadEditedFileToServer onFailure: ", t);
            }
        });
    }

    /**
     * Does nothing when no Works row exists for orderId.
     */
    private void updateWorkSrtPath(String srtPath) {
        Works works = DBManager.getInstance().queryWorksById(orderId);
        if (works != null) {
            works.setSrtJsonLocalPath(srtPath);
            DBManager.getInstance().updateWork(works);
        }
    }

    /**
     * A null name writes nothing. copyInputStreamToFile creates missing parent folders and
     * overwrites an existing file. The database path is updated only after the copy succeeds, and
     * an IOException skips that update.
     */
    private void saveJsonFile(InputStream inputStream, String name) {
        if (name != null) {
            try {
                File storageLocation = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
                File file = new File(storageLocation, name);
                FileUtils.copyInputStreamToFile(inputStream, file);
                updateWorkSrtPath(file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showAcrSongResultDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_acr_song_result);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        String messageFormat = getString(R.string.dialog_msg_acr_song_result);
        // The recognised name fills both placeholders of the format, and the result is rendered as
        // HTML.
        String message = String.format(messageFormat, intentSongName, intentSongName);
        TextView dialogTitleTextView = (TextView) dialog.findViewById(R.id.tv_dialog_title);
        dialogTitleTextView.setText(Html.fromHtml(message));

        dialog.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Confirming puts the recognised name in the title field and searches with it,
                // together with whatever the other fields hold.
                titleEditText.setText(intentSongName);
                performSearch();
            }
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showNoResultDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_song_auto_reco_no_result);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.findViewById(R.id.tv_i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showEmptyQueryDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_empty_query_warning);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.findViewById(R.id.tv_i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showSearchFailedDialog() {
        // This method is reached from network callbacks that can arrive after the screen has
        // started finishing. In that case no dialog is shown.
        if (isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_get_song_search_result_failed);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.findViewById(R.id.tv_i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The parameter shadows the field of the same name. The editor opens only when the database
     * returns a video order id greater than 0; otherwise nothing opens, and onClick still finishes
     * this screen.
     */
    private void openClipVideoEditor(Long orderId) {
        WindowUtils.ignoreIfEmpty("clickEditCaptionWithoutRecoFromSongSearh");
        Intent intent = null;

        long videoOrderId = DBManager.getInstance().queryVideoWorksByOrder(orderId);
        if (videoOrderId > 0) {
            intent = new Intent(this, ClipVideoActivity.class);
            // NEW_TASK with CLEAR_TOP brings back an existing ClipVideoActivity instance in place
            // of stacking a new one above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("video_order_id", videoOrderId);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. An export success posted from anywhere
     * closes this screen on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExportSuccess(ExportSuccessEvent event) {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 7 (the lyric screen) with RESULT_OK passes RESULT_OK, without data, to this
        // screen's caller and closes it. Any other result keeps the user here to choose again.
        if (requestCode == 7 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
