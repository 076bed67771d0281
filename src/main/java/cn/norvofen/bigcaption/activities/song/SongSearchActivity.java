/*
 * Runs a keyword song search against the remote API for one order and lets the user pick a result
 * or skip with an empty caption file. onCreate reads the order id, the auto-recognition flag and
 * any recognized name from the intent, wires the views and may open a dialog first. search()
 * checks the text, and requestSongSearch() posts it and, on success, rebuilds songs and a fresh
 * SearchResultAdapter. The songs list is shared by the response callback, the adapter and the row
 * click handler. The screen closes on RESULT_OK from a child launched with REQUEST_ACR, on an
 * ExportSuccessEvent from EventBus, or after the footer's edit-caption action.
 */
package cn.norvofen.bigcaption.activities.song;

import androidx.annotation.Nullable;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

public class SongSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys, read in onCreate and also written by this screen when it launches the
     * lyric or advanced search screens.
     */
    public static final String EXTRA_FROM_AUTO_RECO = "extra_from_auto_reco";
    public static final String EXTRA_SONG_NAME = "extra_song_name";

    private EditTextWithClear searchEditText;
    private TextView searchButton;
    private LinearLayout noResultLayout;
    private TextView noResultTipsView;
    private LinearLayout resultLayout;
    private TextView advancedSearchButton;
    private ListView resultListView;
    private LinearLayout footerView;
    private TextView editCaptionButton;

    private SearchResultAdapter searchAdapter;

    /**
     * Null until the first successful search; each successful response replaces it with a new
     * list.
     */
    private List<Song> songs;
    private Dialog loadingDialog;
    /**
     * Defaults to true when the extra is absent, so callers must pass false explicitly to skip the
     * recognition dialogs.
     */
    private boolean fromAutoReco;
    private String songName;
    /**
     * Defaults to 0 when no order id is passed; it names the local JSON files and keys database
     * lookups.
     */
    private long orderId;
    private boolean fromCaptionEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_search);

        // Pairs with the unregister in onDestroy; leaving either out would keep a destroyed
        // activity subscribed or drop the export event.
        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        orderId = intent.getLongExtra("extra_order_id", 0);
        fromAutoReco = intent.getBooleanExtra(EXTRA_FROM_AUTO_RECO, true);
        songName = intent.getStringExtra(EXTRA_SONG_NAME);
        // A recognized name is sent as autoKeywords with every later search, even after the user
        // edits the query text.
        if (songName != null) {
            autoKeywords = songName;
        }
        fromCaptionEdit = intent.getBooleanExtra("extra_from_caption_edit_activity", false);
        searchEditText = (EditTextWithClear) findViewById(R.id.edit_text);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The IME search action or an Enter key searches once; the key-up half of an
                // Enter press is consumed without searching again.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // For the IME search action the event is null, so that path searches on its
                    // own.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        search();
                    }
                    return true;
                }
                return false;
            }
        });

        searchButton = (TextView) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);

        advancedSearchButton = findViewById(R.id.start_advanced_search);
        advancedSearchButton.setOnClickListener(this);

        noResultLayout = findViewById(R.id.layout_auto_reco_no_result);
        noResultLayout.setVisibility(View.VISIBLE);
        noResultTipsView = findViewById(R.id.tv_tips_no_reco_result);
        // The no-result tip only makes sense when arriving from automatic recognition.
        noResultTipsView.setVisibility(fromAutoReco ? View.VISIBLE : View.GONE);

        resultLayout = (LinearLayout) findViewById(R.id.layout_search_result);

        resultListView = (ListView) findViewById(R.id.search_result_list);
        resultListView.setVisibility(View.GONE);
        footerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_song_search_result_footer, null, false);
        editCaptionButton = (TextView) footerView.findViewById(R.id.tv_edit_caption);
        editCaptionButton.setOnClickListener(this);
        // The footer is added once here, so it stays below the list across every adapter set later
        // by requestSongSearch().
        resultListView.addFooterView(footerView);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer counts as a row, at position songs.size(); with 3 songs a tap on
                // position 3 is the footer and is ignored here, since its button handles it.
                if (position < songs.size()) {
                    WindowUtils.ignoreIfEmpty("clickSongSearchResult");
                    Song song = songs.get(position);
                    Intent intent = new Intent(SongSearchActivity.this, SongLyricActivity.class);
                    intent.putExtra("extra_song_id", song.getId());
                    intent.putExtra(EXTRA_SONG_NAME, song.getNameAndArtists());
                    intent.putExtra("extra_order_id", orderId);
                    intent.putExtra("extra_start_from_tmp_file", false);
                    intent.putExtra("extra_start_from_auto_reco", false);
                    // With FLAG_ACTIVITY_FORWARD_RESULT the lyric screen's result goes straight to
                    // whoever started this activity, so this one can finish at once.
                    if (fromCaptionEdit) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        intent.putExtra("extra_from_caption_edit_activity", true);
                        intent.putExtra("extra_from_song_search_activity", false);
                        startActivity(intent);
                        finish();
                    } else {
                        intent.putExtra("extra_from_song_search_activity", true);
                        // Here the lyric screen reports back to onActivityResult, which finishes
                        // this screen on RESULT_OK.
                        startActivityForResult(intent, REQUEST_ACR);
                    }

                }
            }
        });

        // A non-empty recognized name offers to search it; a null or empty name shows the
        // not-recognized notice instead.
        if (fromAutoReco) {
            if (songName != null && !songName.isEmpty()) {
                showAutoRecoResultDialog();
            } else {
                showSongNotRecognizedDialog();
            }
        }

        // Created before onCreate returns, so the dialog buttons above, which can call search(),
        // always find loadingDialog set.
        createLoadingDialog();
        WindowUtils.ignoreIfEmpty("showSearchSongPage");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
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

    private void search() {
        // Only a zero-length query is refused; a query of spaces is still sent.
        if (!searchEditText.getText().toString().isEmpty()) {
            requestSongSearch();
        } else {
            showEmptyQueryDialog();
        }
    }

    /**
     * Empty unless a recognized song name arrived in the intent.
     */
    private String autoKeywords = "";

    private void requestSongSearch() {
        // Repeated searches while a request is pending don't reshow the dialog; each callback
        // dismisses it.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        Map<String, Object> bodyMap = new HashMap<>();
        String keywords = searchEditText.getText().toString();
        // The query is cut to its first 50 chars (UTF-16 units); a 60-char query sends only chars
        // 0 to 49.
        if (keywords != null && keywords.length() > 50) {
            keywords = keywords.substring(0, 50);
        }
        bodyMap.put("keywords", keywords);
        bodyMap.put("orderId", orderId);
        bodyMap.put("autoKeywords", autoKeywords);
        // The map becomes a JSON object of the three fields, orderId as a number.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new JSONObject(bodyMap).toString());
        // enqueue runs the call in the background; Retrofit on Android delivers these callbacks on
        // the main thread, so they can touch views.
        NorvoFenApiClient.getInstance().songSearch(AppPreferences.getInstance(getApplicationContext()).getUserToken(), body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.dismiss();
                showSearchFailedDialog();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingDialog.dismiss();
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // Only code 0 counts as success; a missing code reads as -1 and shows the
                        // failure dialog.
                        if (jsonObject.optInt("code", -1) == 0) {
                            songs = new ArrayList<>();
                            // A missing data object or songs array throws a NullPointerException,
                            // which the catch below turns into the failure dialog.
                            JSONArray jsonArray = jsonObject.optJSONObject("data").optJSONArray("songs");
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                Song song = new Gson().fromJson(jsonArray.getJSONObject(i).toString(), Song.class);
                                songs.add(song);
                            }

                            // A new adapter is set rather than notifying the old one, so the list
                            // always reflects the new songs field.
                            searchAdapter = new SearchResultAdapter();
                            resultListView.setAdapter(searchAdapter);

                            // An empty songs array still reaches here and shows the list with only
                            // the footer row.
                            noResultLayout.setVisibility(View.GONE);
                            resultListView.setVisibility(View.VISIBLE);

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
        });
    }

    /**
     * Reads the enclosing activity's songs field directly, so its count and rows follow whatever
     * list that field holds.
     */
    public class SearchResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public Object getItem(int position) {
            return songs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; clicks are resolved by position in the activity's handler.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused, so every view below is set or hidden on each bind to avoid
            // showing another song's data.
            if (view == null) {
                view = LayoutInflater.from(SongSearchActivity.this).inflate(R.layout.item_song_search_result, resultLayout, false);
            }
            Song song = songs.get(position);
            TextView songNameView = view.findViewById(R.id.tv_song_name);
            TextView songArtistView = view.findViewById(R.id.tv_song_artist);
            TextView highlightTextView = view.findViewById(R.id.tv_highlight_text);
            TextView sourceTextView = view.findViewById(R.id.tv_song_source);

            // The highlight strings carry HTML markup for matched parts, rendered through
            // Html.fromHtml.
            songNameView.setText(Html.fromHtml(song.getHighlightSongName()));
            // Both artist and album non-blank use the combined format; otherwise the artist alone;
            // otherwise the album, even if that is blank too.
            if (!song.getHighlightArtistName().trim().isEmpty() && !song.getHighlightAlbumName().trim().isEmpty()) {
                songArtistView.setText(Html.fromHtml(String.format(getString(R.string.format_artist_album), song.getHighlightArtistName(), song.getHighlightAlbumName())));
            } else if (!song.getHighlightArtistName().trim().isEmpty()) {
                songArtistView.setText(Html.fromHtml(song.getHighlightArtistName()));
            } else {
                songArtistView.setText(Html.fromHtml(song.getHighlightAlbumName()));
            }

            // The lyric line is hidden for a null or empty highlight so rows without a lyric match
            // stay compact.
            if (song.getHighlightLyric() != null && !song.getHighlightLyric().isEmpty()) {
                highlightTextView.setVisibility(View.VISIBLE);
                highlightTextView.setText(Html.fromHtml(song.getHighlightLyric()));
            } else {
                highlightTextView.setVisibility(View.GONE);
            }

            //内部渠道显示歌曲来源
            if ("inner".equals(Application.channel)) {
                sourceTextView.setVisibility(View.VISIBLE);
                // Longer prefixes are tested first, because an id starting with "bp-1-" or "bp-2-"
                // also starts with "bp-" and would otherwise fall into the generic branch. Ids
                // matching no prefix show an empty source, not a recycled row's text.
                if (song.getId().startsWith("bp-1-")) {
                    sourceTextView.setText("Acme-Netease-" + song.getId().replace("bp-1-", ""));
                } else if (song.getId().startsWith("bp-2-")) {
                    sourceTextView.setText("Acme-QQ-" + song.getId().replace("bp-2-", ""));
                } else if (song.getId().startsWith("bp-")) {
                    sourceTextView.setText("Acme-" + song.getId().replace("bp-", ""));
                } else if (song.getId().startsWith("temp-1-")) {
                    sourceTextView.setText("Netease-" + song.getId().replace("temp-1-", ""));
                } else if (song.getId().startsWith("temp-2-")) {
                    sourceTextView.setText("QQ-" + song.getId().replace("temp-2-", ""));
                } else {
                    sourceTextView.setText("");
                }
            }


            return view;
        }
    }


    /**
     * Not cancelable by back or outside taps, so only the request callbacks can close it while a
     * search runs.
     */
    private void createLoadingDialog() {
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Builds a version-3 caption entity with no items, writes it locally and uploads the same
     * JSON; for order 42 both use the name "42.json".
     */
    private void saveEmptyCaptionFile() {
        CaptionResultEntity captionResultEntity = new CaptionResultEntity();
        List<CaptionItem> captionItems = new ArrayList<>();
        captionResultEntity.setVersion(3);
        captionResultEntity.setResults(captionItems);
        Gson gson = new Gson();
        String captionFileList = gson.toJson(captionResultEntity);
        // The JSON is encoded as UTF-8 bytes for the file write.
        InputStream captionInputStream = new ByteArrayInputStream(captionFileList.getBytes(StandardCharsets.UTF_8));
        writeJsonFile(captionInputStream, orderId + ".json");
        uploadJsonResult(captionFileList, orderId + ".json");
    }

    /**
     * Stores the written file's path on this order's Works row so other screens can find the
     * caption JSON.
     */
    private void saveSrtJsonPath(String srtJsonPath) {
        Works works = DBManager.getInstance().queryWorksById(orderId);
        works.setSrtJsonLocalPath(srtJsonPath);
        DBManager.getInstance().updateWork(works);
    }


    //将JSON写入本地文件并保存其路径
    private File writeJsonFile(InputStream inputStream, String fileName) {
        // A null name writes nothing and returns null.
        if (fileName != null) {
            try {
                // The app-specific external files directory is used, so no storage permission is
                // involved.
                File saveDirectory = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
                File jsonFile = new File(saveDirectory, fileName);
                // Creates missing parent folders, overwrites any existing file of that name and
                // closes the input stream.
                FileUtils.copyInputStreamToFile(inputStream, jsonFile);
                // The path is recorded only after a successful write; an IOException skips the
                // database update and returns null.
                saveSrtJsonPath(jsonFile.getAbsolutePath());
                return jsonFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    private void showAutoRecoResultDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_acr_song_result);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        String format = getString(R.string.dialog_msg_acr_song_result);
        // The message format takes the recognized name twice.
        String formatedMsg = String.format(format, songName, songName);

        TextView welcomeMsgView = dialog.findViewById(R.id.tv_dialog_title);
        welcomeMsgView.setText(Html.fromHtml(formatedMsg));

        dialog.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The text is set before search() so the check and request use the recognized
                // name.
                searchEditText.setText(songName);
                search();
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


    private void showSongNotRecognizedDialog() {
        WindowUtils.ignoreIfEmpty("showSongNotRecognized");
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_song_auto_reco_no_result);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Both close paths are off, so only the button dismisses this notice.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.findViewById(R.id.tv_i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                WindowUtils.ignoreIfEmpty("clickKnowOnSongNotRecognized");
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
        // Only dismisses; the user then edits the query and searches again.
        dialog.findViewById(R.id.tv_i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showSearchFailedDialog() {
        // Callbacks can arrive after the screen started finishing; showing a dialog then would
        // attach a window to an activity that is going away.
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

    private void openClipVideo(Long orderId) {
        // Looks up the video works id for this order, which the clip screen takes as its
        // video_order_id.
        long videoId = DBManager.getInstance().queryVideoWorksByOrder(orderId);
        Intent intent = new Intent(this, ClipVideoActivity.class);
        // CLEAR_TOP removes activities above an existing ClipVideoActivity in its task instead of
        // stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("video_order_id", videoId);
        startActivity(intent);
    }

    /**
     * Runs on the main thread; an export finishing anywhere in the app closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExportSuccess(ExportSuccessEvent exportSuccessEvent) {
        finish();
    }

    private void deleteTmpFile() {
        try {
            File saveDirectory = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
            // Deletes "<orderId>.json.tmp", for order 42 that is "42.json.tmp"; any error is only
            // printed.
            File jsonFile = new File(saveDirectory, orderId + JSON_FILE_SUFFIX + TMP_FILE_SUFFIX);
            if (jsonFile.exists()) jsonFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String JSON_FILE_SUFFIX = ".json";
    private static final String TMP_FILE_SUFFIX = ".tmp";
    /**
     * Shared by the lyric and advanced search launches, so a RESULT_OK from either finishes this
     * screen.
     */
    private static final int REQUEST_ACR = 7;

    public void uploadJsonResult(String captionFileList, String fileName) {
        // The caption JSON is sent as a form-data part named "file" with the URL-encoded file
        // name.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), captionFileList);
        String urlEncodeStr = StringUtils2.urlEncode(fileName);
        MultipartBody.Part bodyPart = MultipartBody.Part.createFormData("file", urlEncodeStr, requestBody);
        NorvoFenApiClient.getInstance().uploadJsonResult(AppPreferences.getInstance(getApplicationContext()).getUserToken(), orderId, bodyPart).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Upload failures are only logged; the user is not told and nothing is retried.
                Log.e("BPCP", "uploadEditedFileToServer onFailure: ", t);
            }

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
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes or a cancelled child leave this screen open for another search.
        if (requestCode == REQUEST_ACR && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                WindowUtils.ignoreIfEmpty("clickSearchSong");
                search();
                break;
            case R.id.start_advanced_search:
                // Advanced search always starts with auto-recognition off, so it shows none of the
                // recognition dialogs; its result comes back through REQUEST_ACR.
                Intent intent = new Intent(SongSearchActivity.this, AdvancedSongSearchActivity.class);

                intent.putExtra("extra_order_id", orderId);
                intent.putExtra(EXTRA_FROM_AUTO_RECO, false);
                startActivityForResult(intent, REQUEST_ACR);
                break;
            case R.id.tv_edit_caption:
                // Order matters: the temp file is removed, then the empty caption file is written,
                // recorded and uploaded, and only then is the caller answered or the clip screen
                // opened.
                deleteTmpFile();
                saveEmptyCaptionFile();
                WindowUtils.ignoreIfEmpty("clickEditCaptionWithoutRecoFromSongSearh");

                if (fromCaptionEdit) {
                    // The caller receives an empty JSON array, "[]", not the version-3 entity
                    // written to the file.
                    List<CaptionItem> captionItems = new ArrayList<>();
                    Gson gson = new Gson();
                    String captionFileList = gson.toJson(captionItems);
                    Intent intentAfterEdit = new Intent().putExtra("captionListStr", captionFileList);
                    setResult(RESULT_OK, intentAfterEdit);
                } else {
                    // Without a calling caption editor, the flow moves on to the clip screen for
                    // this order.
                    openClipVideo(orderId);
                }
                finish();
                break;
            default:
                break;
        }
    }
}
