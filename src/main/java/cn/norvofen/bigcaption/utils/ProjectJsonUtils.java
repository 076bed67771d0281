/*
 * Converts editing data to and from JSON and builds file paths for it. toProjectJson turns
 * per-track lists of audio and video clips into a versioned object with video.tracks, audio.tracks
 * and an overall duration, and parseTracks reads one such tracks object back into lists through
 * Gson. Caption JSON is parsed into CaptionItem lists, with items cut to a given duration and then
 * sorted. The path helpers place config, .tran, audio and edit files under the app's external
 * cache or files directories, several keyed by AccountManager.userId.
 */
package cn.norvofen.bigcaption.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ClipVideoViewModel;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.models.AudioClipInfoEntity;
import cn.norvofen.bigcaption.models.VideoClipInfoEntity;
import cn.norvofen.bigcaption.models.item.CaptionItem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectJsonUtils {
    /**
     * Written as the "version" field of every object toProjectJson builds.
     */
    public static int getProjectVersion(){
        return 1;
    }
    @Nullable
    public static JSONObject toProjectJson(List<List<AudioClipInfoEntity>>audioTracks, List<List<VideoClipInfoEntity>>videoTracks){
        if (videoTracks==null) {
            videoTracks = new ArrayList<>();
        }
        if (audioTracks == null){
            audioTracks = new ArrayList<>();
        }
        JSONObject project = new JSONObject();
        try {
            project.put("version", getProjectVersion());
            long duration = 0;

            JSONObject video = new JSONObject();
            project.put("video",video);
            JSONArray tracks = new JSONArray();
            video.put("tracks",tracks);
            for (int i = 0; i < videoTracks.size(); i++) {
                JSONObject chunksObject = new JSONObject();
                JSONArray chunks = new JSONArray();
                chunksObject.put("chunks", chunks);
                for (int j = 0; j < videoTracks.get(i).size(); j++) {
                    // Each clip goes through Gson and is parsed again as a JSONObject, so the
                    // chunk holds whatever fields Gson writes for the entity.
                    Gson gson = new GsonBuilder().create();
                    String videoClipStr = gson.toJson(videoTracks.get(i).get(j));
                    chunks.put(j, new JSONObject(videoClipStr));
                    // duration is the latest clip end, btInClip plus duration, over video and
                    // audio together; clips (0, 5000) and (3000, 4000) give 7000, and no clips
                    // give 0.
                    duration = Math.max(duration,videoTracks.get(i).get(j).getBtInClip()+videoTracks.get(i).get(j).getDuration());
                }
                // Empty tracks are not written, but put(i, ...) keeps the original index, so an
                // empty track before a filled one leaves a null slot in the array; parseTracks
                // skips such slots through optJSONObject.
                if (chunks.length()!=0) {
                    tracks.put(i,chunksObject);
                }
            }
            JSONObject audio = new JSONObject();
            project.put("audio",audio);
            JSONArray audioTracksArray = new JSONArray();
            audio.put("tracks",audioTracksArray);
            for (int i = 0; i < audioTracks.size(); i++) {
                JSONObject chunksObject = new JSONObject();
                JSONArray chunks = new JSONArray();
                chunksObject.put("chunks", chunks);
                for (int j = 0; j < audioTracks.get(i).size(); j++) {
                    Gson gson = new GsonBuilder().create();
                    String videoClipStr = gson.toJson(audioTracks.get(i).get(j));
                    chunks.put(j, new JSONObject(videoClipStr));
                    duration = Math.max(duration,audioTracks.get(i).get(j).getBtInClip()+audioTracks.get(i).get(j).getDuration());
                }
                if (chunks.length()!=0) {
                    audioTracksArray.put(i,chunksObject);
                }
            }
            project.put("duration",duration);
            return project;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Expects the object under "video" or "audio", holding a "tracks" array. A null object gives
     * null and a missing "tracks" gives an empty list. Slots that are not objects or lack "chunks"
     * add no track, while a chunks array whose entries all fail still adds an empty track.
     */
    public static <T> List<List<T>> parseTracks(JSONObject object, Class<T> clazz){
        if(object!=null) {
            List<List<T>> tracks = new ArrayList<>();
            JSONArray tracksArray = object.optJSONArray("tracks");
            if (tracksArray != null) {
                for(int i=0;i<tracksArray.length();i++){
                    List<T> track = new ArrayList<>();
                    JSONObject trackObject = tracksArray.optJSONObject(i);
                    if (trackObject != null) {
                        JSONArray chunksArray = trackObject.optJSONArray("chunks");
                        if (chunksArray != null) {
                            for (int j = 0; j < chunksArray.length(); j++) {
                                // optString gives the JSON text of an object entry for Gson to
                                // parse; a missing entry gives "" and is skipped, as is any entry
                                // Gson turns into null.
                                String chunkStr = chunksArray.optString(j);
                                if (!StringUtils2.isEmpty(chunkStr)) {
                                    Gson gson = new GsonBuilder().create();
                                    T obj = gson.fromJson(chunkStr, clazz);
                                    if (obj != null) {
                                        track.add(obj);
                                    }
                                }
                            }
                            tracks.add(track);
                        }
                    }
                }
            }
            return tracks;
        }
        return null;
    }

    public static String getNewWavFilePath(String srcPath){
        // Names the file from the current local time to the second as yyyyMMdd_HHmmss.wav under
        // the cache audio folder, so two calls within the same second return the same path.
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String currentTime = df.format(date);
        String fileName = currentTime+".wav";
        return Application.appContext.getExternalCacheDir().getAbsolutePath()+File.separatorChar+"audio"+File.separatorChar+fileName;
    }
    public static String getMixedAudioDir() {
        return Application.appContext.getExternalCacheDir().getAbsolutePath()+File.separatorChar+"audio"+File.separatorChar+"mixed";
    }

    /**
     * Swaps the text after the last dot for .wav, or appends .wav when there is no dot: "song.mp3"
     * becomes "song.wav" and "take1" becomes "take1.wav". The whole srcPath, directories included,
     * goes under mixed/<userId>/, and an empty srcPath leaves the path ending in a separator.
     */
    public static String getMixedWavFilePath(String srcPath) {
        String fileName="";
        if (!StringUtils2.isEmpty(srcPath)) {
            int start = srcPath.lastIndexOf('.');
            if (start<0) {
                start = srcPath.length();
            }
            fileName = srcPath.substring(0,start)+".wav";
        }
        return Application.appContext.getExternalCacheDir().getAbsolutePath()+File.separatorChar+"mixed"+File.separatorChar+AccountManager.userId+File.separatorChar+fileName;
    }

    @Nullable
    public static String getConfigFilePath(long workId){
        if (workId<=0){
            return null;
        }
        File dir = Application.appContext.getExternalFilesDir(null);
        if (dir!=null) {
            return dir.getAbsolutePath() + File.separatorChar + workId + ".config";
        }
        return null;
    }
    @Nullable
    public static String getTranFilePath(long workId){
        String configPath = getConfigFilePath(workId);
        if (!StringUtils2.isEmpty(configPath)){
            return configPath+".tran";
        }
        return null;
    }
    public static final int DEFAULT_LIMIT = 200;
    /**
     * Malformed JSON is logged and gives null, whereas valid JSON without "results" gives an empty
     * list.
     */
    public static List<CaptionItem>parseCaptionItemsFromString(String captions,long duration) {
        try {
            return parseCaptionItemsFromObject(new JSONObject(captions),duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * captions must not be null. duration is the limit compared against each item's btInClip plus
     * duration, and the kept items are sorted with CaptionItemStartTimeComparator before
     * returning.
     */
    public static List<CaptionItem>parseCaptionItemsFromObject(JSONObject captions,long duration) {
        List<CaptionItem> captionItems = new ArrayList<>();
        try {
             JSONObject job = captions;
            // A missing version reads as 0 and is handled as the older nested format.
            int version = job.optInt("version");
            JSONArray results = job.optJSONArray("results");
            if (results != null) {
                for (int i = 0; i < results.length(); i++) {
                    JSONArray temp;
                    // Before version 3, results is an array of arrays and each inner array is read
                    // in turn; from version 3 it is a flat array of caption objects, read once
                    // before the loop breaks.
                    if (version<3){
                        temp = results.optJSONArray(i);
                    }else {
                        temp = results;
                    }
                    if (temp!=null) {
                        for (int j = 0; j < temp.length(); j++) {
                            JSONObject json = temp.optJSONObject(j);
                            if (json!=null) {
                                CaptionItem captionItem = new Gson().fromJson(json.toString(), CaptionItem.class);
                                // Every parsed caption is marked with
                                // ClipVideoViewModel.ITEM_TYPE_3.
                                captionItem.setBelong(ClipVideoViewModel.ITEM_TYPE_3);
                                captionItem.setBt(captionItem.getBt());
                                captionItem.setEt(captionItem.getEt());
                                // Items whose t and s are both empty are dropped.
                                if (!StringUtils2.isEmpty(captionItem.getT()) || !StringUtils2.isEmpty(captionItem.getS())) {
                                    JSONArray wordDurations = json.optJSONArray("words");
                                    if (wordDurations != null) {
                                        // A "words" array replaces whatever durations Gson filled
                                        // in, taking each entry's "time", but only when its length
                                        // equals the length of s; a non-object entry throws and
                                        // the whole parse returns null.
                                        if (captionItem.getS()!=null&&wordDurations.length() == captionItem.getS().length()) {
                                            captionItem.getWordsDuration().clear();
                                            for (int k = 0; k < wordDurations.length(); k++) {
                                                JSONObject wordDuration = wordDurations.getJSONObject(k);
                                                captionItem.getWordsDuration().add(wordDuration.optInt("time"));
                                            }
                                        }
                                    } else {
                                        // Without "words", the "wordsDuration" int array is used
                                        // only if the list is still empty and its length matches
                                        // s.
                                        if (captionItem.getWordsDuration().size()==0) {
                                            JSONArray wordsDuration = json.optJSONArray("wordsDuration");
                                            if (wordsDuration!=null&&captionItem.getS()!=null && wordsDuration.length() == captionItem.getS().length()) {
                                                for (int k = 0; k < wordsDuration.length(); k++) {
                                                    captionItem.getWordsDuration().add(wordsDuration.optInt(k));
                                                }
                                            }
                                        }
                                    }
                                    // Items are cut at duration: with duration 10000, one at
                                    // btInClip 8000 lasting 5000 is shortened to 2000, and one at
                                    // 12000 is dropped because it starts past the end.
                                    if (captionItem.getBtInClip()+captionItem.getDuration()>duration) {
                                        if (captionItem.getBtInClip()<duration) {
                                            captionItem.setDuration(duration - captionItem.getBtInClip());
                                            captionItems.add(captionItem);
                                        }
                                    }else{
                                        captionItems.add(captionItem);
                                    }
                                }
                            }
                        }
                    }

                    if (version >= 3) {
                        break;
                    }
                }
            }
            //排序
            Collections.sort(captionItems, new CaptionItemStartTimeComparator());
            return captionItems;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Makes sure the video-edit folder exists under the external files directory and returns
     * <folder>/<userId>/-<localId>.json; mkdirs covers only video-edit, not the per-user folder.
     * Gives null when the files directory is unavailable or the folder cannot be made.
     */
    @Nullable
    public static String getVideoEditJsonPath(@NonNull VideoWorks videoWorks){
        File dir = Application.appContext.getExternalFilesDir(null);
        if (dir!=null) {
            File folder = new File(dir,"video-edit");
            if ((folder.exists()&&folder.isDirectory())||folder.mkdirs()) {
                String fileName = folder.getAbsolutePath() + File.separatorChar + AccountManager.userId + File.separatorChar + "-" + videoWorks.getLocalId() + ".json";
                return fileName;
            }
        }
        return null;
    }
}
