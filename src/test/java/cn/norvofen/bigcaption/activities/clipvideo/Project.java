package cn.norvofen.bigcaption.activities.clipvideo;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.TestMedia;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ClipVideoViewModel;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.extendview.CaptionMoveView;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.models.VideoClipInfoEntity;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.TemplateFiles;
import cn.norvofen.bigcaption.utils.TemplateManager;
import cn.norvofen.bigcaption.utils.VipUtil;
import cn.norvofen.bigcaption.utils.WatermarkUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServer;

/**
 * For the editor tests: a logged-in user, a tiny video made with Debian's ffmpeg, a clip project
 * made as VideoPreviewPresenter.requestClipOrder makes it, and caption orders on the stand-in
 * server.
 */
public final class Project {

    public static final String CAPTIONS = "{\"version\":3,\"lang\":1,\"dstLang\":0,\"results\":["
            + "{\"seq\":1,\"bt\":\"00:00:00,100\",\"et\":\"00:00:00,900\",\"s\":\"第一句\"},"
            + "{\"seq\":2,\"bt\":\"00:00:01,000\",\"et\":\"00:00:01,800\",\"s\":\"第二句\"}]}";

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private Project() {
    }

    /**
     * Closes the editors a test opened, as leaving them does: the editor's shared layout and
     * player clock are reset only when its view model is cleared.
     */
    public static void closeAll() {
        for (ActivityController<?> c : OPEN) {
            c.pause().stop().destroy();
        }
        OPEN.clear();
    }

    static String token() {
        return AppPreferences.getInstance(Application.appContext).getUserToken();
    }

    /** What SplashActivity's PreloadTask copies out of the assets on the first launch. */
    public static void firstLaunch() throws Exception {
        Context c = Application.appContext;
        FileUtil.copyAssetDir(c, "effect/musical_dance", false);
        FileUtil.copyAssetDir(c, "effect/dynamic_lyric", false);
        FileUtil.copyAssetDir(c, "font", false);
        FileUtil.copyAssetFile(c, "template", "0.bpcts");
        TemplateFiles.unpackTemplate(c.getFilesDir() + "/template/0.bpcts");
        TemplateManager.getInstance().loadTemplates();
        FileUtil.copyAssetDir(c, "watermark", false);
        WatermarkUtil.loadWatermark(c.getFilesDir() + "/watermark/normal.bpwts");
        WatermarkUtil.loadWatermark(c.getFilesDir() + "/watermark/vip.bpwts");
    }

    /** After the first launch, logs a new user in (a VIP one if asked) and keeps its VIP info as the app does. */
    public static long login(boolean vip) throws Exception {
        firstLaunch();
        long uid = HomeLogin.login("13900000001");
        if (vip) {
            StandInServer.setVip(uid, System.currentTimeMillis() + 86400000L);
        }
        VipUtil.saveVipInfo(call(NorvoFenApiClient.getInstance().getUserVipInfo(token()).execute()).toString());
        return uid;
    }

    /** A video of the given seconds, w x h, with a tone, made with Debian's ffmpeg. */
    public static File video(String name, int seconds, int w, int h) throws Exception {
        File file = new File(Application.appContext.getExternalFilesDir(null), name);
        TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=16000",
                "-t", String.valueOf(seconds), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest", file.getPath());
        TestMedia.install();
        TestMedia.add(file);
        return file;
    }

    /** A clip project over the video: clip-order/create, VIDEO_WORKS row and project JSON. */
    public static VideoWorks clip(File video, long durationMs, long captionOrderId) throws Exception {
        VideoWorks works = new VideoWorks();
        works.setUserId(AccountManager.userId);
        works.setServerId(call(NorvoFenApiClient.getInstance().createClipOrder().execute()).getLong("clipOrderId"));
        works.setCaptionOrderId(captionOrderId);
        DBManager.getInstance().insertVideoWorks(works);
        VideoClipInfoEntity info = new VideoClipInfoEntity(video.getPath(), durationMs);
        info.setIdentifier(String.valueOf(video.length()));
        List<List<VideoClipInfoEntity>> tracks = new ArrayList<>();
        tracks.add(new ArrayList<>(Collections.singletonList(info)));
        FileUtil.writeStringToFile(ProjectJsonUtils.getVideoEditJsonPath(works),
                ProjectJsonUtils.toProjectJson(null, tracks).toString(), false);
        return works;
    }

    /** A recognised speech order on the server for the video's sound (clipOrderId set); returns its order id. */
    public static long speechOrder(File video, long clipOrderId) throws Exception {
        long orderId = order(video, clipOrderId, 1).getLong("orderId");
        call(NorvoFenApiClient.getInstance().freePay(token(), json("{\"orderId\":" + orderId + ",\"recoType\":1}")).execute());
        return orderId;
    }

    /** An order of the given recognition type created for the video's sound, as order/create answers it. */
    public static JSONObject order(File video, long clipOrderId, int recoType) throws Exception {
        File wav = new File(video.getParentFile(), video.getName() + ".wav");
        TestMedia.ffmpeg("-i", video.getPath(), "-ac", "1", "-ar", "16000", wav.getPath());
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", wav.getName(),
                RequestBody.create(MediaType.parse("audio/wav"), wav));
        long fileId = call(NorvoFenApiClient.getInstance().uploadSimpleFile(token(), 17, part).execute()).getLong("fileId");
        return call(NorvoFenApiClient.getInstance().createOrder(token(), json("{\"fileId\":" + fileId
                + ",\"recoType\":" + recoType + ",\"wordMaxCnt\":-1,\"lang\":1,\"videoPathInApp\":\"" + video.getPath()
                + "\",\"videoIdentifer\":\"" + video.length() + "\",\"clipOrderId\":" + clipOrderId + "}")).execute())
                .getJSONObject("order");
    }

    /** A local caption order (WORKS row and extFiles/<orderId>.json) as a finished recognition leaves it. */
    public static long localCaptions(File video, long orderId, String json) {
        File file = new File(Application.appContext.getExternalFilesDir(null), orderId + ".json");
        FileUtil.writeStringToFile(file.getPath(), json, false);
        DBManager.getInstance().insertWork(new Works(orderId, AccountManager.userId, video.getPath(), 2L,
                video.length(), System.currentTimeMillis(), 0, false, "http://127.0.0.1/none.json",
                file.getPath(), 5, -1, null, 1, 2, null));
        return orderId;
    }

    static RequestBody json(String s) {
        return RequestBody.create(MediaType.parse("application/json"), s);
    }

    static JSONObject call(retrofit2.Response<okhttp3.ResponseBody> response) throws Exception {
        JSONObject o = new JSONObject(response.body().string());
        if (o.optInt("code", -1) != 0) {
            throw new IllegalStateException(o.toString());
        }
        return o.optJSONObject("data");
    }

    /**
     * Opens the project as the works list does. Robolectric decodes no video frames, so the
     * player view never learns the video's shape; once the player is attached it is given the
     * aspect ratio the first decoded frame would give it (as PlayerView.onVideoSizeChanged does).
     */
    public static ActivityController<ClipVideoActivity> open(VideoWorks works, float aspect) {
        ActivityController<ClipVideoActivity> c = Robolectric.buildActivity(ClipVideoActivity.class, new Intent()
                .putExtra(ClipVideoActivity.VIDEO_ORDER_ID, works.getLocalId().longValue())).setup();
        OPEN.add(c);
        PlayerView player = c.get().findViewById(R.id.caption_player_view);
        AppTestBase.waitFor(() -> player.getPlayer() != null, 15000);
        find(player, AspectRatioFrameLayout.class).get(0).setAspectRatio(aspect);
        return c;
    }

    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    public static List<CaptionMoveView> captions(Activity a) {
        return find(a.findViewById(R.id.layout_select_caption_content), CaptionMoveView.class);
    }

    /** A logged-in user's 2 s 320x240 clip project whose speech order has the two CAPTIONS locally. */
    public static VideoWorks captionedClip(boolean vip) throws Exception {
        login(vip);
        File video = video("clip.mp4", 2, 320, 240);
        VideoWorks works = clip(video, 2000, -1);
        works.setCaptionOrderId(localCaptions(video, speechOrder(video, works.getServerId()), CAPTIONS));
        DBManager.getInstance().updateVideoWorks(works);
        return works;
    }

    /** ffprobe's width, height (first video stream) and duration in ms of a media file. */
    public static long[] probe(File file) throws Exception {
        String[] out = ffprobe(file, "-select_streams", "v:0", "-show_entries", "stream=width,height:format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1").split("\\s+");
        return new long[]{Long.parseLong(out[0]), Long.parseLong(out[1]), Math.round(Double.parseDouble(out[2]) * 1000)};
    }

    /** The kinds of a media file's streams in their order, as ffprobe lists them ("video,audio"). */
    public static String streams(File file) throws Exception {
        return ffprobe(file, "-show_entries", "stream=codec_type", "-of", "csv=p=0").replaceAll("\\s+", ",");
    }

    private static String ffprobe(File file, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(file.getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** Waits until the editor has loaded (its view model allows editing and saving) and its captions are laid out. */
    public static void ready(ActivityController<ClipVideoActivity> c) {
        AppTestBase.waitFor(() -> {
            for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
                if (f instanceof ClipVideoFragment && new ViewModelProvider(f).get(ClipVideoViewModel.class).isSaveFlagSet()) {
                    return DBManager.getInstance().queryVideoWorksByLocalId(c.getIntent().getLongExtra(
                            ClipVideoActivity.VIDEO_ORDER_ID, 0)).getCaptionOrderId() <= 0 || !captions(c.get()).isEmpty();
                }
            }
            return false;
        }, 15000);
    }
}
