/*
 * Holds one clip's captions in order of start time within the clip, and inserts, removes,
 * searches, loads and translates them. initObservables must run before loadCaptionJson or
 * subscribeTranslation, because both subscribe to the Observables it builds; each runs its work on
 * the io scheduler and delivers on the main thread. Loading parses a JSON file, retrying briefly
 * when parsing fails. Translation sends the caption text in batches of about 1800 bytes, polls
 * each batch and writes the results into the same CaptionItem objects. The path, order id and
 * languages are stored in fields just before subscribing and read by the background work.
 */
package cn.norvofen.bigcaption.activities.clipvideo.model.caption;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ClipVideoViewModel;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Emitter;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 管理字幕时间数据, 和相关实体
 */
public class CaptionManager {
    private static final String TAG = "CaptionManager";
    /**
     * The binary searches assume this list is ordered by start in clip; insertCaption keeps that
     * order by inserting before the following caption.
     */
    private List<CaptionItem> captions;
    /**
     * Upper bound for inserted captions and passed to the JSON parser.
     */
    private long clipDuration;
    private String captionJsonPath;
    private Observable<String> loadObservable;
    private Observable<Long> translateObservable;
    private long orderId;
    private long srcLang;
    private long dstLang;

    public CaptionManager() {
        captions = new ArrayList<>();
    }

    /**
     * 提取待翻译的文本
     */
    private String[] extractTexts(List<CaptionItem> captionItems) {
        // Line breaks are removed so each caption is one request string.
        String[] texts = new String[captionItems.size()];
        for (int i = 0; i < captionItems.size(); i++) {
            texts[i] = captionItems.get(i).getS().replace("\n", "");
        }
        return texts;
    }

    /**
     * 调整字幕时间
     */
    public void adjustCaptionTime(CaptionItem caption, boolean isHead, boolean isTail, long delta) {
        // Head edit: start moves earlier by delta and duration grows by delta, e.g. start 1000 and
        // delta 200 give start 800 and duration + 200. Tail edit: end becomes start + duration +
        // delta.
        if (isHead) {
            caption.setBt((int) (caption.getBtInClip() - delta));
            caption.setDuration(caption.getDuration() + delta);
        } else {
            caption.setEt((int) (caption.getDuration() + delta + caption.getBtInClip()));
        }
    }

    /**
     * 创建新的字幕片段
     */
    public CaptionItem insertCaption(long pos, int duration) {
        // The new caption ends at the earliest of pos + duration, 1 ms before the next caption,
        // and clip end. E.g. pos 5000, duration 2000, next start 6000 and clip 60000 give end 5999
        // and duration 999.
        CaptionItem behind = findCaptionAfter(pos);
        // With no following caption, Long.MAX_VALUE - 1 never wins the min below.
        long gap = (behind == null ? Long.MAX_VALUE : behind.getBtInClip()) - 1;
        long clipEndPos = Math.min(Math.min(gap, pos + duration), clipDuration);
        CaptionItem splitCaption = new CaptionItem((int) pos, (int) clipEndPos);
        splitCaption.setBtInClip(pos);
        splitCaption.setDuration(clipEndPos - pos);
        splitCaption.setBelong(ClipVideoViewModel.ITEM_TYPE_3);
        if (behind != null) {
            captions.add(captions.indexOf(behind), splitCaption);
        } else {
            captions.add(captions.size(), splitCaption);
        }
        return splitCaption;
    }

    /**
     * 删除某个片段
     */
    public boolean removeCaption(CaptionItem captionItem) {
        return captions.remove(captionItem);
    }

    /**
     * 寻找某个时间处的片段
     */
    public CaptionItem findCaptionAtTime(long pos) {
        // Binary search that matches when start ≤ pos ≤ start + duration, both ends inclusive; it
        // returns null for a gap or an empty list.
        int start = 0;
        int end = captions.size() - 1;
        int mid;
        CaptionItem midCaption;
        while (start <= end) {
            mid = (start + end) / 2;
            midCaption = captions.get(mid);
            if (midCaption.getBtInClip() > pos) {
                end = mid - 1;
            } else if (midCaption.getBtInClip() + midCaption.getDuration() < pos) {
                start = mid + 1;
            } else {
                return midCaption;
            }
        }
        return null;
    }

    /**
     * 寻找起始时间等于该时间的片段, 否则返回其后的第一个片段
     */
    private CaptionItem findCaptionAfter(long pos) {
        // Returns the caption starting exactly at pos, or else the last one seen with a larger
        // start, which is the nearest such. E.g. starts 0, 3000, 6000 and pos 4000: mid 1 is
        // below, so start = 2; mid 2 is above and is recorded, and the loop ends returning it.
        int start = 0;
        int end = captions.size() - 1;
        int mid;
        CaptionItem midCaption;
        CaptionItem result = null;
        // Stays true only if no visited caption started after pos, in which case null is returned.
        boolean passedRight = true;
        while (start <= end) {
            mid = (start + end) / 2;
            midCaption = captions.get(mid);
            if (midCaption.getBtInClip() > pos) {
                end = mid - 1;
                result = midCaption;
                passedRight = false;
            } else if (midCaption.getBtInClip() < pos) {
                start = mid + 1;
            } else {
                return midCaption;
            }
        }
        return passedRight ? null : result;
    }

    /**
     * Returns the live list, so outside changes affect the searches.
     */
    public List<CaptionItem> getCaptions() {
        return captions;
    }

    public void setClipDuration(long duration) {
        this.clipDuration = duration;
    }

    /**
     * 加载字幕
     */
    public void loadCaptionJson(String path, Observer<String> observer) {
        // The path must be set before subscribing, because loadCaptionsFromFile reads this field
        // when subscription starts the work.
        this.captionJsonPath = path;
        loadObservable.subscribe(observer);
    }

    /**
     * The int languages are stored as longs and sent as request fields by translateCaptions.
     */
    public void subscribeTranslation(long oderId, int srcLang, int dstLang, Observer<Long> observer) {
        this.dstLang = dstLang;
        this.srcLang = srcLang;
        this.orderId = oderId;
        translateObservable.subscribe(observer);
    }

    public CaptionItem getFirstCaption() {
        return captions != null && captions.size() > 0 ? captions.get(0) : null;
    }

    /**
     * 获取Asr原始字幕
     */
    public void fetchSrtFromRemote(String asrPath, String savePath, Observer<String> observer) {
        // Downloads on an io thread and hands the saved file's absolute path to the observer on
        // the main thread.
        Observable.<String>create(emitter -> fetchSrtJsonFromRemote(asrPath, savePath, emitter), Emitter.BackpressureMode.ERROR)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 从网络加载ASR字幕
     */
    private static void fetchSrtJsonFromRemote(String asrPath, String savePath, Emitter emitter) {
        // An empty path reports onError without connecting. A null result from saving gives
        // onError and then onCompleted. HttpURLConnection throws FileNotFoundException for a
        // not-found response, which is logged on its own. The connection is closed in every case.
        HttpURLConnection urlConnection = null;
        try {
            if (StringUtils2.isEmpty(asrPath)) {
                emitter.onError(new Throwable("getSrtJsonFromRemote, cannot find SrtRasrJsonRemotePath"));
                return;
            }
            URL url = new URL(asrPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            File saved = FileUtil.saveStreamToFile(inputStream, savePath);
            if (saved == null) {
                Logger.debug(TAG, "get srt json from remote failed");
                emitter.onError(new Throwable("get srt json from remote failed"));
            } else {
                emitter.onNext(saved.getAbsolutePath());
            }
            emitter.onCompleted();
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "can't find asr json from service, is it deleted ?");
            emitter.onError(e);
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Up to four reads: each failed parse waits 20 ms and increments count, and the error is
     * reported once count passes 3. On success the contents of the same list are replaced and
     * onCompleted is sent with no onNext.
     */
    private void loadCaptionsFromFile(Emitter emitter) {
        int count = 0;
        // An empty path or missing file emits onError followed by onCompleted.
        if (StringUtils2.isEmpty(captionJsonPath)) {
            emitter.onError(new Throwable("Not Find Caption Json Path"));
            emitter.onCompleted();
            return;
        }

        File captionJsonFile = new File(captionJsonPath);
        if (!captionJsonFile.exists()) {
            emitter.onError(new Throwable("Not Find Caption Json Path"));
            emitter.onCompleted();
            return;
        }
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            while (true) {
                fileReader = new FileReader(captionJsonFile);
                bufferedReader = new BufferedReader(fileReader);
                String line;
                // Buffer capacity is the file length, at least 150 characters.
                StringBuilder res = new StringBuilder((int) Math.max(captionJsonFile.length(), 150));
                while ((line = bufferedReader.readLine()) != null) {
                    res.append(line);
                }
                // Each attempt opens a new reader, so it is closed here; finally closes the last
                // pair.
                fileReader.close();
                List<CaptionItem> captions = ProjectJsonUtils.parseCaptionItemsFromString(res.toString(), clipDuration);
                if (captions != null) {
                    this.captions.clear();
                    this.captions.addAll(captions);
                    emitter.onCompleted();
                    break;
                }
                // 解析失败, 稍等后重新读取文件
                synchronized (loadObservable) {
                    loadObservable.wait(20);
                }
                count++;
                if (count > 3) {
                    emitter.onError(new Exception("read file failed , file path = " + captionJsonPath));
                    break;
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            emitter.onError(e);
        } finally {
            FileUtil.closeQuietly(fileReader);
            FileUtil.closeQuietly(bufferedReader);
        }
    }

    /**
     * Both Observables are cold: each subscription runs loading or translation again with the
     * current field values.
     */
    public void initObservables() {
        //字幕加载
        loadObservable = Observable.<String>create(this::loadCaptionsFromFile, Emitter.BackpressureMode.ERROR)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        //字幕翻译
        translateObservable = Observable.<Long>create(this::startTranslation, Emitter.BackpressureMode.ERROR)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void startTranslation(Emitter emitter) {
        translateCaptions(emitter, orderId);
    }

    /**
     * Posts the transKey and reads code, then state. Code 0 and state 1 copy each dsts entry onto
     * the caption at the same index, ignoring extra entries. State 0 waits 400 ms and recurses, so
     * each pending poll adds a stack frame. Any other code or state returns false.
     */
    private boolean pollTranslationState(List<CaptionItem> texts, String token, String transKey) throws IOException, JSONException, InterruptedException {
        boolean success = false;
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("transKey", transKey);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new JSONObject(postParams).toString());
        Response<ResponseBody> queryResponse = NorvoFenApiClient.getInstance().queryTranslation(token, body).execute();
        // The body is parsed and printed back to a string, then parsed again below.
        String queryRes = new JSONObject(queryResponse.body().string()).toString();
        JSONObject result = new JSONObject(queryRes);
        int code = result.optInt("code", -1);
        String message = result.optString("message", "");
        String data = result.optString("data", "");
        if (code == 0) {
            result = new JSONObject(data);
            int state = result.optInt("state");
            if (state == 1) {
                success = true;
                JSONArray dstArray = result.getJSONArray("dsts");
                for (int j = 0; j < dstArray.length(); ++j) {
                    if (j < texts.size())
                        texts.get(j).setT(dstArray.getString(j));
                }
            } else if (state == 0) {
                // 翻译尚未完成, 等待后重新查询
                synchronized (this) {
                    this.wait(400);
                }
                success = pollTranslationState(texts, token, transKey);
            }
        }

        return success;
    }

    private void translateCaptions(Emitter<Long> emitter, long orderId) {
        List<CaptionItem> unfinishedCaptions = new ArrayList<>();
        // Works on a copy of the list, but the CaptionItem objects are shared, so translations
        // land in the live captions.
        List<CaptionItem> curOrigCaptions = new ArrayList<>(captions);

        for (int i = 0; i < curOrigCaptions.size(); i++) {
            // Captions whose text is blank after trimming are not sent and keep their old
            // translation.
            if (!StringUtils2.isEmpty(curOrigCaptions.get(i).getS().trim())) {
                unfinishedCaptions.add(curOrigCaptions.get(i));
            }
        }

        // 按累计超过1800字节记录拆分位置
        int totalBytes = 0;
        // The index where the running byte total passes 1800 starts a new batch and the total
        // resets. E.g. sizes 1000, 900, 500: at index 1 the total is 1900, split 1; then 500 ends
        // the list, so splits are [1, 3] and batches are [0,1) and [1,3). Bytes use the platform
        // default charset.
        List<Integer> splits = new ArrayList<>();
        for (int i = 0; i < unfinishedCaptions.size(); ++i) {
            byte[] bytes = unfinishedCaptions.get(i).getS().replace("\n", "").getBytes();
            totalBytes += bytes.length;

            if (totalBytes > 1800) {
                splits.add(i);
                totalBytes = 0;
            }
        }
        // The final end closes the last batch.
        splits.add(unfinishedCaptions.size());
        Map<String, Object> postParams = new HashMap<>();

        String token = AppPreferences.getInstance(Application.appContext).getUserToken();
        int start = 0;
        for (int i = 0; i < splits.size(); ++i) {
            int nextEnd = splits.get(i);
            // A split at 0 would make an empty first batch, so it becomes 1 and that batch holds
            // the first caption. Later ends not past start are skipped.
            if (nextEnd == 0)
                ++nextEnd;
            if (nextEnd <= start)
                continue;
            List<CaptionItem> nextSplitContent = unfinishedCaptions.subList(start, nextEnd);
            start = nextEnd;
            String[] requestContent = extractTexts(nextSplitContent);
            try {
                JSONArray requestParts = new JSONArray(requestContent);
                // One map is reused, so each batch overwrites the same keys.
                postParams.put("orderId", orderId);
                postParams.put("srcLang", srcLang);
                postParams.put("dstLang", dstLang);
                postParams.put("srcs", requestParts);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                        new JSONObject(postParams).toString());
                // Blocking call, allowed because this runs on the io scheduler.
                Response<ResponseBody> startResponse = NorvoFenApiClient.getInstance().requestTranslate(token, requestBody).execute();
                boolean translateSuccess = false;
                if (startResponse.body() != null){
                    String startRet = new JSONObject(startResponse.body().string()).toString();
                    JSONObject ret = new JSONObject(startRet.toString());
                    int code = ret.optInt("code", -1);
                    String data = ret.optString("data", "");
                    if (code == 0) {
                        ret = new JSONObject(data);
                        String transKey = ret.optString("transKey");
                        // Polling writes the translations straight into this batch's caption
                        // objects.
                        translateSuccess = pollTranslationState(nextSplitContent, token, transKey);
                        // Any failed batch stops the run; batches already finished keep their
                        // translations.
                        if (!translateSuccess) {
                            emitter.onError(new Throwable("query error"));
                            return;
                        }
                    } else {
                        emitter.onError(new Throwable("network error"));
                        return;
                    }

                } else {
                    emitter.onError(new Throwable("network error"));
                    return;
                }
            } catch (IOException | JSONException | InterruptedException e1) {
                e1.printStackTrace();
                emitter.onError(e1);
                return;
            } finally {
                // Wakes threads waiting on this manager's monitor, the same one
                // pollTranslationState waits on.
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }

        // After all batches succeed, the target language is emitted once, then completion.
        emitter.onNext(dstLang);
        emitter.onCompleted();
    }
}
