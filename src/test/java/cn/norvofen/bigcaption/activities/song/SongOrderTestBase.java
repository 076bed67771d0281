package cn.norvofen.bigcaption.activities.song;

import android.content.Context;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.HomeLogin;
import cn.norvofen.bigcaption.activities.ServerSession;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.utils.AppPreferences;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * A logged-in user with a song order (recoType 2) for an uploaded 12 s audio file, and the WORKS
 * row PayActivity.saveWork keeps for it.
 */
public abstract class SongOrderTestBase extends AppTestBase {

    protected final Context context = RuntimeEnvironment.getApplication();
    protected long userId;
    protected long orderId;
    protected File audio;

    @Before
    public void songOrder() throws Exception {
        userId = HomeLogin.login("13800000002");
        String token = AppPreferences.getInstance(context).getUserToken();
        // The 12 s length here is what the lyric tests expect as the player's duration.
        audio = ServerSession.wav(new File(context.getExternalCacheDir(), "song.wav"), 12);
        // The upload result feeds the order, and the last argument is the recoType 2 named above.
        JSONObject order = ServerSession.createOrder(token, ServerSession.upload(token, audio), audio.getAbsolutePath(), 2);
        orderId = order.getLong("orderId");
        // The duration and create date come from the server's order so the local row agrees with
        // it.
        DBManager.getInstance().insertWork(new Works(orderId, userId, audio.getAbsolutePath(), order.getLong("duration"),
                audio.length(), order.getLong("createDate"), -1L, false, "", "", 5, -1, null, 2, 1, null));
    }

    /** Makes the order the captions of a clip project, as ClipRecognizeFragment does; returns the project's local id. */
    protected long clipProject() {
        // Setting work type 2 and the audio path on the existing row, then adding a VideoWorks for
        // the order, is what sends "next" to ClipVideoActivity.
        Works works = DBManager.getInstance().queryWorksById(orderId);
        works.setWorkType(2);
        works.setAudioPath(audio.getAbsolutePath());
        DBManager.getInstance().updateWork(works);
        // The returned value is the project's local id, which tests compare with the editor
        // intent's video_order_id.
        return DBManager.getInstance().insertVideoWorks(new VideoWorks(null, 555L, orderId, 0, userId));
    }

    protected String remoteUserJsonPath() {
        try {
            // optString yields an empty string until the server has a path, so endsWith checks
            // keep polling instead of failing on a missing key.
            return new JSONObject(StandInServer.orderJson(orderId)).optString("remoteUserJsonPath");
        } catch (Exception e) {
            // Rethrowing unchecked lets the method be called inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }
}
