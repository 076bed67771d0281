/*
 * Keeps per-day usage counters for lyrics and speech as a JSON object that is DES-encrypted,
 * Base64-encoded and written to two files. Reads use the primary file and fall back to the backup
 * when the primary gives no valid JSON. recordLyric and addSpeech read both counts for the day,
 * raise one of them and rewrite the whole object. The written object holds only that day's two
 * keys, so entries for other days are not carried over.
 */
package cn.norvofen.bigcaption.manager;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.utils.CryptoUtils;
import cn.norvofen.bigcaption.utils.DateUtils;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.StringUtils2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SysDatManager {

  public static String TAG = "SysDatManager";

  private String primaryPath;

  private String backupPath;

  private static SysDatManager instance;

  /**
   * These defaults sit under the external storage root; on API 30 and later, getInstance replaces
   * them with paths in the app's documents directory.
   */
  private SysDatManager() {
    primaryPath =
        Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obj/.bp/sys.dat";
    backupPath =
        Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/.bp/sys.dat";
  }

  /**
   * Decodes the Base64 text and then decrypts it with the app key; any failure returns an empty
   * string, which readJson treats as unreadable.
   */
  private String decrypt(String data) {
    String key = getKey();
    try {
      byte[] bytes = CryptoUtils.decryptDes(key, Base64.decode(data, Base64.DEFAULT));
      return new String(bytes);
    } catch (Exception exception) {
      return "";
    }
  }

  /**
   * Synchronized so that concurrent first calls create only one instance and apply the path
   * override only once.
   */
  public synchronized static SysDatManager getInstance() {
    if (instance == null) {
      instance = new SysDatManager();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        instance.primaryPath =
            Application.appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()
                + "/.bp/sys_obj.dat";
        instance.backupPath =
            Application.appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()
                + "/.bp/sys_data.dat";
      }

    }
    return instance;
  }

  /**
   * Returns null when the file is empty or missing, when decryption fails, or when the result is
   * not a JSON object; otherwise it returns the decrypted text.
   */
  private String readJson(String path) {
    String encryptedContent = FileUtil.readFileAsText(path);
    if (!TextUtils.isEmpty(encryptedContent)) {
      encryptedContent = decrypt(encryptedContent);
      if (TextUtils.isEmpty(encryptedContent)) {
        return null;
      }
      try {
        // only returned when the decrypted content is valid JSON
        new JSONObject(encryptedContent);
        return encryptedContent;
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  private static String getKey() {
    return Application.encryptKey;
  }

  /**
   * Formats the day of ts as yyyyMMdd and adds "-lyric", giving one key per calendar day.
   */
  public static String getLyricKey(long ts) {
    return DateUtils.formatDate(ts, "yyyyMMdd") + "-lyric";
  }

  public static String getSpeechKey(long ts) {
    return DateUtils.formatDate(ts, "yyyyMMdd") + "-" + "speech";
  }

  /**
   * Both files get the same ciphertext. An exception from the primary write skips the backup
   * write, and all failures are dropped without notice.
   */
  private void writeData(String data) {
    try {
      String str = Base64.encodeToString(CryptoUtils.encryptDes(getKey(), data), Base64.DEFAULT);
      FileUtil.writeStringToFile(primaryPath, str, false);
      FileUtil.writeStringToFile(backupPath, str, false);
    } catch (Exception exception) {
      // write failures are ignored
    }
  }


  /**
   * The backup is read only when the primary yields nothing.
   */
  public String readData() {
    String s = readJson(primaryPath);
    return TextUtils.isEmpty(s) ? readJson(backupPath) : s;
  }

  /**
   * Returns 0 when there is no data, when the key is absent or when the JSON cannot be parsed.
   */
  public int getLyricCount(long ts) {
    String data = readData();
    if (!StringUtils2.isEmpty(data)) {
      JSONObject json;
      try {
        json = new JSONObject(data);
        return json.optInt(getLyricKey(ts), 0);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return 0;
  }

  public int getSpeechCount(long ts) {
    String data = readData();
    if (!StringUtils2.isEmpty(data)) {
      JSONObject json;
      try {
        json = new JSONObject(data);
        return json.optInt(getSpeechKey(ts), 0);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return 0;
  }

  public void recordLyric(long ts) {

    Map<String, Object> data = new HashMap<>();

    // Each getter reads the files again before the write; for example, a stored lyric count of 2
    // and speech count of 30 are written back as 3 and 30.
    data.put(getSpeechKey(ts), getSpeechCount(ts));
    data.put(getLyricKey(ts), getLyricCount(ts) + 1);

    JSONObject json = new JSONObject(data);

    writeData(json.toString());
  }

  public void addSpeech(long ts, long recognizingLength) {
    Map<String, Object> data = new HashMap<>();

    // Adds recognizingLength to the stored speech total and keeps the lyric count unchanged.
    data.put(getSpeechKey(ts), getSpeechCount(ts) + recognizingLength);
    data.put(getLyricKey(ts), getLyricCount(ts));

    JSONObject json = new JSONObject(data);

    writeData(json.toString());
  }
}
