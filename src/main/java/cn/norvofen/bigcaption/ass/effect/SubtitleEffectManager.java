/*
 * Turns a start-sorted list of caption items into ASS subtitle events, builds an effect event list
 * for each event through EffectDispatcher, and serves an ASS string and a position rectangle for
 * the current playback time. configure loads settings and queues a full rebuild on a background
 * HandlerThread; rebuildEvents converts every caption into a KaraokeEvents, and buildEffectGroups
 * and pruneCachedEvents keep effect lists ready around the playback time. Each event caches its
 * effect list in a SoftReference, and effectGroups holds strong references to the lists near the
 * current time. notifyCurrentTimeChange compares the new time with a highlight window and a
 * refresh window, and queues work only when the time leaves one of them. getEffectString and
 * getPositionRect run on the calling thread and reuse the cached assString and currentEvents until
 * these are cleared, while the volatile cancelled flag stops loops running on the background
 * thread.
 */
package cn.norvofen.bigcaption.ass.effect;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.EffectContext;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.EffectDispatcher;
import cn.norvofen.bigcaption.ass.subtitle.ass.ASSSub;
import cn.norvofen.bigcaption.ass.subtitle.ass.Events;
import cn.norvofen.bigcaption.ass.subtitle.ass.KaraokeEvents;
import cn.norvofen.bigcaption.ass.subtitle.ass.ScriptInfo;
import cn.norvofen.bigcaption.ass.subtitle.ass.V4Style;
import cn.norvofen.bigcaption.models.CaptionConfigEntity;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.utils.CaptionItemStartTimeComparator;
import cn.norvofen.bigcaption.utils.FontManager;
import cn.norvofen.bigcaption.utils.KaraokeUtil;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.MusicalDanceManager;
import cn.norvofen.bigcaption.utils.TraditionalChineseConverter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SubtitleEffectManager {

    /**
     * Message codes handled on the background thread by handleFactoryMessage: BUILD selects the
     * effect lists around the current time, REBUILD recreates every event from the captions, and
     * PRUNE fills caches inside the limited window.
     */
    private static final int MSG_BUILD_EVENTS = 1;
    private static final int MSG_RESERVED_TWO = 2;
    private static final int MSG_REBUILD_EVENTS = 3;
    private static final int MSG_PRUNE_EVENTS = 4;

    private static final String TAG = "ASSSubManager";
    /**
     * limitEventList trims only when a list has at least 60 events and spans at least four
     * minutes; below either bound the whole list is processed.
     */
    private static final int LIMIT_EVENT_COUNT = 60;
    private static final int LIMIT_DURATION_MS = 4 * 60 * 1000;
    /**
     * Fraction by which limitEventList pulls each refresh bound back toward the current time, so a
     * prune is queued before the time reaches the edge of the cached range.
     */
    private static final float FADE_RATIO = 0.2f;
    /**
     * A groups list grows only while it holds ten or fewer entries, so buildEffectGroupsWithPaint
     * returns at most eleven lists even when more events are dispatched; every event still gets
     * its own cache.
     */
    private static final int MAX_GROUP_SIZE = 10;

    private Handler handler;
    private Looper looper;

    /**
     * Settings copied in SetupBuilder.setConfig; updateAllCaption copies new values into this same
     * object.
     */
    private CaptionConfigEntity config;
    private EffectStep changeListener;
    private EffectStep refreshListener;
    /**
     * Caption source list, sorted by start time in SetupBuilder.setItems; it is the caller's own
     * list, and addCaption appends to it.
     */
    private List<CaptionItem> captionItems = new ArrayList<>();

    private ASSSub assSub = new ASSSub();
    /**
     * Event last chosen as current by getEffectString, buildEffectGroups,
     * notifySingleCaptionChange or addCaption; getPositionRect returns its rectangle while it is
     * set. configure, notifySingleCaptionChange and notifyCurrentTimeChange clear it together with
     * assString.
     */
    private KaraokeEvents currentEvents;

    /**
     * 0 disables all output, 1 renders the karaoke events themselves, and 2 and 3 render the
     * dispatcher-built effect lists (2 with effect id -1 and the musical keys, 3 with the
     * configured dynamic lyric id).
     */
    private int effectType;
    /**
     * Last string returned by getEffectString; it is returned as is until some method sets it back
     * to null.
     */
    private String assString;
    private long currentTimeMs;
    /**
     * Text padding from the builder, subtracted from the video width to give the line width passed
     * to KaraokeUtil.buildKaraokeText.
     */
    private int marginOffset;
    /**
     * Written by calling threads and read inside the loops on the background thread.
     * createEffectGroups and rebuildEvents check it between events and stop, pruneCachedEvents
     * returns at once while it is set, and rebuildEvents resets it to false when it starts.
     */
    private volatile boolean cancelled;

    private Paint paint;
    private int videoWidth;
    private int videoHeight;
    /**
     * Chooses the translated text (getT) over the source text (getS) when events are built; it is
     * unboxed there, so configure must have set it first.
     */
    private Boolean useTranslation;
    /**
     * Refresh window [refreshLowerMs, refreshUpperMs] set by limitEventList;
     * notifyCurrentTimeChange queues a prune once the time leaves it, and configure and
     * updateAllCaption reset it to the full long range.
     */
    private long refreshUpperMs;
    private long refreshLowerMs;
    /**
     * Highlight window [highlightStartMs, highlightEndMs] during which the current choice of
     * events stays valid; leaving it clears the cached string and queues MSG_BUILD_EVENTS.
     */
    private long highlightStartMs;
    private long highlightEndMs;
    /**
     * Strong references to the lists that each event also holds through a SoftReference; while a
     * list sits here it stays reachable, so buildEffectGroups swaps in the lists around the
     * current time and lets the rest become collectable.
     */
    private List<List<Events>> effectGroups = new ArrayList<>();

    private int lastIndex;
    private int pendingIndex;

    /**
     * Starts the background thread; every queued build, rebuild and prune runs on it.
     */
    public SubtitleEffectManager() {
        initHandlerThread();
    }

    /**
     * With skipHandlerThread true, handler and looper stay null and no background work can be
     * queued.
     */
    public SubtitleEffectManager(boolean skipHandlerThread) {
        if (!skipHandlerThread) {
            initHandlerThread();
        }
    }

    /**
     * Runs on the background thread. It walks the events in order, keeping the last five karaoke
     * events in a sliding window; the first event that starts at or after currentTimeMs, or else
     * the last event, becomes the active one. The effect lists of the window and of the five
     * events after it are gathered into newGroups, and the highlight window is set to the span in
     * which this selection stays valid. Example: previous event 10000–14000 ms, active event at
     * 15000 ms, time 12000 gives highlight 10000–14000 with the previous event current.
     */
    private void buildEffectGroups() {
        assString = null;
        List<List<Events>> newGroups = new ArrayList<>();
        List<Events> window = new ArrayList<>();
        int remaining = -1;

        for (int i = 0; i < assSub.getEvents().size(); i++) {
            Events event = assSub.getEvents().get(i);
            boolean isKaraoke = event instanceof KaraokeEvents;
            // A non-karaoke event is replaced in place by a KaraokeEvents wrapper whose effect
            // list is built at once; it is skipped for the rest of this pass, so it joins the
            // effect groups only on a later build.
            if (!isKaraoke) {
                KaraokeEvents karaoke = new KaraokeEvents(event);
                createEffectGroups(Collections.singletonList(karaoke));
                assSub.getEvents().set(i, karaoke);
                Logger.debug(TAG, "notifyCurrentTimeChange: error events is no instanceof karaokeEvents");
            }

            if (!isKaraoke) {
                continue;
            }

            // remaining counts down from 5 after the active event, gathering the lists of the next
            // five events; once it reaches 0 no further event can become active, because isActive
            // requires remaining to be -1.
            if (remaining > 0) {
                remaining--;
                List<Events> cached = ((KaraokeEvents) event).getEffectEventsList().get();
                if (cached == null) {
                    newGroups.addAll(createEffectGroups(Collections.singletonList(event)));
                } else {
                    newGroups.add(cached);
                }
                continue;
            }

            // The window holds at most five events with the newest last, so the four events before
            // the active one are gathered too.
            window.add(event);
            if (window.size() > 5) {
                window.remove(0);
            }

            // Event times are normalized and multiplied by 10 before they are compared with
            // currentTimeMs; the same conversion is used throughout this class.
            long startMs = EffectUtils.normalizeTime(event.getTime().getStart()) * 10;
            boolean isActive = remaining == -1 && (startMs >= currentTimeMs || i == assSub.getEvents().size() - 1);
            if (!isActive) {
                continue;
            }

            for (int j = 0; j < window.size(); j++) {
                KaraokeEvents karaoke = (KaraokeEvents) window.get(j);
                List<Events> cached = karaoke.getEffectEventsList().get();
                // A cleared SoftReference means the list was collected; rebuilding it here also
                // stores a new SoftReference on the event.
                if (cached == null) {
                    newGroups.addAll(createEffectGroups(Collections.singletonList((Events) karaoke)));
                } else {
                    newGroups.add(cached);
                }
            }

            // The last event has already started: the highlight runs to its end or its fade-out
            // end, whichever is later, and past that point the window stays open up to
            // Long.MAX_VALUE, so no more builds are queued until the time moves back.
            if (i == assSub.getEvents().size() - 1 && startMs < currentTimeMs) {
                long endMs = EffectUtils.normalizeTime(event.getTime().getEnd()) * 10;
                KaraokeEvents karaoke = (KaraokeEvents) event;
                long end = Math.max(endMs, karaoke.getFadeOutEndTimeMs());
                if (currentTimeMs <= end) {
                    highlightEndMs = end;
                    currentEvents = karaoke;
                } else {
                    highlightStartMs = end;
                    highlightEndMs = Long.MAX_VALUE;
                    currentEvents = null;
                }
            } else if (window.size() == 1) {
                highlightStartMs = 0L;
                highlightEndMs = startMs;
                currentEvents = null;
            } else {
                // Otherwise the time lies either inside the previous event, which becomes current
                // for its own span, or in the gap between the previous end and the active start.
                // Example: previous 10000–14000 and active at 15000 with time 14500 give the gap
                // 14000–15000 and no current event.
                long prevStart = EffectUtils.normalizeTime(window.get(window.size() - 2).getTime().getStart()) * 10;
                long prevEnd = EffectUtils.normalizeTime(window.get(window.size() - 2).getTime().getEnd()) * 10;
                if (prevStart > currentTimeMs || prevEnd < currentTimeMs) {
                    highlightStartMs = prevEnd;
                    highlightEndMs = startMs;
                    currentEvents = null;
                } else {
                    highlightStartMs = prevStart;
                    highlightEndMs = prevEnd;
                    currentEvents = (KaraokeEvents) window.get(window.size() - 2);
                }
            }
            remaining = 5;
        }

        // Replacing the list drops the strong references to lists outside the window, leaving them
        // reachable only through their SoftReference.
        effectGroups = newGroups;
    }

    /**
     * Returns the list unchanged unless it has at least 60 events spanning at least four minutes.
     * Otherwise it walks the started events, dropping the head while the kept list has more than
     * 30 and the head's midpoint lies before a threshold 120 s back, then adds up to 30 upcoming
     * events. Caches of dropped events are cleared. When an upcoming event exists, refreshLowerMs
     * and refreshUpperMs are set around the kept range as a side effect.
     */
    private List<Events> limitEventList(List<Events> events) {
        if (events.size() < LIMIT_EVENT_COUNT) {
            return events;
        }

        long endTimeMs = EffectUtils.normalizeTime(events.get(events.size() - 1).getTime().getEnd());
        long startTimeMs = EffectUtils.normalizeTime(events.get(0).getTime().getStart());
        // The span is scaled by 10 before it is compared with the four-minute limit.
        if ((endTimeMs - startTimeMs) * 10 < LIMIT_DURATION_MS) {
            return events;
        }

        Logger.debug(TAG, "limitKaraokeEventList limit event num, original num = " + events.size());
        List<Events> limited = new ArrayList<>();
        // Events whose midpoint falls before this threshold may be trimmed; early in playback the
        // threshold would be zero or negative, so trimming is switched off.
        long trimThreshold = currentTimeMs - 120 * 1000L;
        boolean trimmed = false;
        if (trimThreshold <= 0L) {
            trimmed = true;
            trimThreshold = 0L;
        }

        int index = 0;
        while (index < events.size()) {
            Events event = events.get(index);
            long eventStart = EffectUtils.normalizeTime(event.getTime().getStart()) * 10;
            // First event still to come: both refresh bounds are set, up to 30 upcoming events are
            // taken, and the walk stops.
            if (eventStart > currentTimeMs) {
                // Lower bound example: time 300000, threshold 180000 and first kept start 170000
                // ms give clamped 170000 and bound 170000 + 130000 * 0.2 = 196000. With trimming
                // off or 30 or fewer kept events there is no lower bound.
                if (limited.size() > 30 && trimThreshold != 0L) {
                    long start = EffectUtils.normalizeTime(limited.get(0).getTime().getStart());
                    long clampedStart = Math.min(start * 10, trimThreshold);
                    refreshLowerMs = (long) (clampedStart + (currentTimeMs - clampedStart) * FADE_RATIO);
                } else {
                    refreshLowerMs = Long.MIN_VALUE;
                }

                for (int i = 0; i < LIMIT_EVENT_COUNT / 2 && index < events.size(); i++) {
                    limited.add(events.get(index));
                    index++;
                }

                // Every event was taken, so no upper refresh is needed.
                if (index == events.size()) {
                    refreshUpperMs = Long.MAX_VALUE;
                } else {
                    // The upper bound is the later of the last kept end and 120 s ahead, pulled
                    // back by 20%: time 300000 with last end 400000 gives upper 420000 and bound
                    // 420000 − 120000 * 0.2 = 396000. Caches of the events beyond the kept range
                    // are then cleared.
                    long nextEnd = EffectUtils.normalizeTime(limited.get(limited.size() - 1).getTime().getEnd()) * 10;
                    long upper = Math.max(nextEnd, currentTimeMs + 120 * 1000L);
                    refreshUpperMs = (long) (upper - (upper - currentTimeMs) * FADE_RATIO);
                    for (int i = index; i < events.size(); i++) {
                        if (((KaraokeEvents) events.get(i)).getEffectEventsList().get() != null) {
                            ((KaraokeEvents) events.get(i)).getEffectEventsList().clear();
                        }
                    }
                }
                break;
            }

            limited.add(event);
            // (start + end) * 5 is the head event's midpoint scaled by 10: start 1000 and end 1400
            // give 12000, which is compared with the threshold. Once a head passes the test,
            // trimming stops for the rest of the walk.
            if (!trimmed && limited.size() > 30) {
                long start = EffectUtils.normalizeTime(limited.get(0).getTime().getStart());
                long end = EffectUtils.normalizeTime(limited.get(0).getTime().getEnd());
                if ((start + end) * 5L > trimThreshold) {
                    trimmed = true;
                } else {
                    if (((KaraokeEvents) limited.get(0)).getEffectEventsList().get() != null) {
                        ((KaraokeEvents) limited.get(0)).getEffectEventsList().clear();
                    }
                    limited.remove(0);
                }
            }
            index++;
        }

        return limited;
    }

    private List<List<Events>> createEffectGroups(List<Events> noEvents) {
        return buildEffectGroupsWithPaint(noEvents, paint);
    }

    /**
     * Produces effect lists only for effect types 2 and 3; other types get an empty list. Each
     * processed event gets a new results list that EffectDispatcher.apply fills and that is stored
     * on the event as a SoftReference, and the same list joins the returned groups while they hold
     * ten or fewer. The input first passes through limitEventList, so long lists shrink to the
     * window around currentTimeMs and the refresh bounds move.
     */
    private List<List<Events>> buildEffectGroupsWithPaint(List<Events> events, Paint paintToUse) {
        // Alignment 2 centres the text and zeroes the horizontal margin, as in applyStyle; margins
        // are fractions of the video size, so width 1080 with margin 0.05 gives 54.
        int align = config.isCenterHorizontal() ? 2 : 1;
        int fontSize = (int) FontManager.measureFontHeight(paintToUse, config.getFontFamilyId());
        int margin = align != 2 ? (int) (videoWidth * config.getMarginH()) : 0;
        int marginV = (int) (videoHeight * config.getMarginV());
        List<List<Events>> groups = new ArrayList<>();

        // The context carries the paint, the musical-dance settings for the configured musical id,
        // the video size, alignment, margins, the two musical colours in ASS colour form and the
        // measured font height; one builder is reused, and only the event and output list change
        // per event.
        EffectContext.Builder builder = new EffectContext.Builder();
        builder.setPaint(paintToUse)
                .setSegments(MusicalDanceManager.getInstance().getKeys(config.getMusicalId()))
                .setRatio(0.8)
                .setLayerIndex(MusicalDanceManager.getInstance().getAngle(config.getMusicalId()))
                .setGap(MusicalDanceManager.getInstance().getRotate(config.getMusicalId()))
                .setRowHeight(MusicalDanceManager.getInstance().getSampleRate(config.getMusicalId()))
                .setLineHeight(videoWidth)
                .setMaxWidth(videoHeight)
                .setText("Default")
                .setSpacing(align)
                .setFadeInMs(margin)
                .setFadeOutMs(marginV)
                .setOriginX(0)
                .setWidth(0)
                .setTextLength(align)
                .setFontName(KaraokeUtil.toAssColorNoAlpha(config.getMusicalColor()))
                .setStyle(KaraokeUtil.toAssColorNoAlpha(config.getMusicalDownColor()))
                .setEffectName("000000")
                .setTag("000000")
                .setLayer(fontSize)
                .setEnabled(false);

        List<Events> limited = limitEventList(events);
        if (effectType == 2 || effectType == 3) {
            int effectId = effectType == 2 ? -1 : config.getDynamicLyricId();
            for (int i = 0; i < limited.size(); i++) {
                List<Events> results = new ArrayList<>();
                if (groups.size() <= MAX_GROUP_SIZE) {
                    groups.add(results);
                }

                KaraokeEvents karaokeEvents = (KaraokeEvents) limited.get(i);
                // An empty or blank first line gets an empty cached list, so it is not rebuilt,
                // and the dispatcher is skipped.
                if (StringUtils.isEmpty(karaokeEvents.getTextLines().get(0)) || StringUtils.isEmpty(karaokeEvents.getTextLines().get(0).trim())) {
                    karaokeEvents.setEffectEventsList(new SoftReference<>(results));
                    continue;
                }

                builder.setKaraokeEvents((KaraokeEvents) limited.get(i));
                builder.setOutputEvents(results);
                EffectDispatcher.apply(effectId, builder.build());
                ((KaraokeEvents) limited.get(i)).setEffectEventsList(new SoftReference<>(results));
                // Checked after the event has been cached, so a cancelled run leaves the earlier
                // events with valid lists.
                if (cancelled) {
                    break;
                }
            }
        }

        return groups;
    }

    private KaraokeEvents createKaraokeEvent(CaptionItem item) {
        return createKaraokeEventWithPaint(item, paint);
    }

    /**
     * Builds one "Default" event from a caption with zero margins, an empty name and effect, and a
     * single text line laid out by KaraokeUtil.buildKaraokeText from the chosen text, the caption
     * timing and the word durations.
     */
    private KaraokeEvents createKaraokeEventWithPaint(CaptionItem item, Paint paintToUse) {
        int align = config.isCenterHorizontal() ? 2 : 1;
        KaraokeEvents karaokeEvents = new KaraokeEvents();
        karaokeEvents.setLayer(0);

        // Whole seconds stay as thousands and the leftover milliseconds become hundredths: 12345
        // ms gives 12000 + 34 = 12034.
        long startTimeSec = item.getStartTime() / 1000 * 1000L + (item.getStartTime() % 1000) / 10;
        long endTimeSec = item.getEndTime() / 1000 * 1000L + (item.getEndTime() % 1000) / 10;
        karaokeEvents.getTime().setStart(startTimeSec);
        karaokeEvents.getTime().setEnd(endTimeSec);
        karaokeEvents.setStyle("Default");
        karaokeEvents.setName("");
        karaokeEvents.setMarginL("0");
        karaokeEvents.setMarginR("0");
        karaokeEvents.setMarginV("0");
        karaokeEvents.setEffect("");

        List<String> textLines = new ArrayList<>();
        String text;
        // For a traditional-script font the text is converted with TraditionalChineseConverter
        // before layout.
        if (FontManager.getInstance().isTraditionalFont(null, config.getFontFamilyId())) {
            text = TraditionalChineseConverter.getInstance().toTraditional(useTranslation ? item.getT() : item.getS());
        } else {
            text = useTranslation ? item.getT() : item.getS();
        }

        textLines.add(KaraokeUtil.buildKaraokeText(
                align,
                paintToUse,
                videoWidth - marginOffset,
                text,
                item.getStartTime(),
                item.getEndTime(),
                item.getWordsDuration()));
        karaokeEvents.setTextLines(textLines);
        return karaokeEvents;
    }

    /**
     * Collects the values configure needs; configure ignores a builder for which isValid returns
     * false.
     */
    public static class SetupBuilder {
        private CaptionConfigEntity config;
        private EffectStep changeListener;
        private EffectStep refreshListener;
        private int items;
        private long startTimeMs;
        private int textPadding;
        private List<CaptionItem> captionItems;
        private int videoWidth;
        private int videoHeight;
        private Boolean useTranslation;

        public SetupBuilder setChangeListener(EffectStep changeListener) {
            this.changeListener = changeListener;
            return this;
        }

        public SetupBuilder setRefreshListener(EffectStep refreshListener) {
            this.refreshListener = refreshListener;
            return this;
        }

        public SetupBuilder setConfig(CaptionConfigEntity captionConfig) {
            // A fresh entity is filled through copyValuesFrom, so the builder does not hold the
            // caller's object.
            this.config = new CaptionConfigEntity();
            config.copyValuesFrom(captionConfig);
            return this;
        }

        /**
         * A null list is ignored. The caller's list is sorted by start time in place and kept as
         * is, so after configure it becomes captionItems and later changes to it are seen by the
         * manager.
         */
        public SetupBuilder setItems(List<CaptionItem> captionItems) {
            if (captionItems == null) {
                return this;
            }
            Collections.sort(captionItems, new CaptionItemStartTimeComparator());
            this.captionItems = captionItems;
            return this;
        }

        public SetupBuilder setStartTimeMs(long startTime) {
            // Negative start times are clamped to 0.
            this.startTimeMs = Math.max(startTime, 0);
            return this;
        }

        /**
         * The effect type is stored in items, which configure copies into effectType.
         */
        public SetupBuilder setEffectType(int effectType) {
            this.items = effectType;
            return this;
        }

        public SetupBuilder setTextPadding(int padding) {
            this.textPadding = padding;
            return this;
        }

        public SetupBuilder setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
            return this;
        }

        public SetupBuilder setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
            return this;
        }

        public SetupBuilder setUseTranslation(boolean useTranslation) {
            this.useTranslation = useTranslation;
            return this;
        }

        /**
         * Requires a non-zero effect type and video size, a caption list and a config; an empty
         * caption list still counts as valid.
         */
        public boolean isValid() {
            return this.items != 0 && videoHeight != 0 && videoWidth != 0
                    && this.captionItems != null && this.config != null;
        }
    }

    /**
     * Rebuilds only the event at the current time, without its neighbours.
     */
    public void notifyEffectTypeChange(int effectType) {
        notifySingleCaptionChange(effectType, -1, true);
    }

    /**
     * Replaces one event with a fresh one built from its caption and, for effect types other than
     * 0 and 1, rebuilds its effect list on the calling thread, then calls refreshListener. A
     * negative captionItemIndex looks up the caption and event active at currentTimeMs; otherwise
     * the event is matched by its converted start or end time. When nothing matches or no group
     * comes back, a full rebuild is queued 200 ms later instead.
     */
    public void notifySingleCaptionChange(int effectType, int captionItemIndex, boolean parseAllList) {
        this.effectType = effectType;
        currentEvents = null;
        assString = null;
        if (assSub.getEvents().size() == 0 || captionItems.size() == 0 || effectType == 0) {
            return;
        }

        int captionIndex = captionItemIndex;
        int eventIndex = -1;
        if (captionItemIndex < 0) {
            // Captions and events are walked in parallel by index, so both lists must line up one
            // to one; the latest active match before the early exit is taken.
            for (int i = 0; i < assSub.getEvents().size() && i < captionItems.size(); i++) {
                if (isEventActiveAt(assSub.getEvents().get(i), currentTimeMs)) {
                    eventIndex = i;
                }
                if (captionItems.get(i).getStartTime() <= currentTimeMs
                        && captionItems.get(i).getEndTime() >= currentTimeMs) {
                    captionIndex = i;
                }
                if (eventIndex > 0 && captionIndex > 0) {
                    break;
                }
            }
        } else {
            // Caption times are divided by 10 and converted with EffectUtils.toAssTime to compare
            // with the stored event times; a match on either start or end is enough.
            long start = EffectUtils.toAssTime(captionItems.get(captionItemIndex).getStartTime() / 10);
            long end = EffectUtils.toAssTime(captionItems.get(captionItemIndex).getEndTime() / 10);
            for (int i = 0; i < assSub.getEvents().size(); i++) {
                if (assSub.getEvents().get(i).getTime().getStart() == start
                        || assSub.getEvents().get(i).getTime().getEnd() == end) {
                    eventIndex = i;
                    break;
                }
            }
        }

        if (eventIndex < 0 || captionIndex < 0) {
            Logger.debug(TAG, "notifySingleCaptionChange: error single change, but not find current karaoke events or caption");
            // The delayed task clears every pending message and queues a full rebuild;
            // rebuildEvents resets cancelled when it starts.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelled = true;
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessage(MSG_REBUILD_EVENTS);
                }
            }, 200);
            return;
        }

        KaraokeEvents karaokeEvents = createKaraokeEvent(captionItems.get(captionIndex));
        assSub.getEvents().set(eventIndex, karaokeEvents);
        if (this.effectType != 1 && this.effectType != 0) {
            List<Events> effectEvents = new ArrayList<>();
            // With parseAllList false, the previous and next events are rebuilt in the same call
            // along with the replaced one.
            if (!parseAllList && eventIndex > 0) {
                effectEvents.add(assSub.getEvents().get(eventIndex - 1));
            }

            effectEvents.add(karaokeEvents);

            if (!parseAllList && eventIndex + 1 < assSub.getEvents().size()) {
                effectEvents.add(assSub.getEvents().get(eventIndex + 1));
            }

            // Only a time-based lookup makes the new event current, because an explicit index is
            // not tied to the playback time.
            if (captionItemIndex < 0) {
                currentEvents = karaokeEvents;
            }

            List<List<Events>> groups = createEffectGroups(effectEvents);
            if (groups.size() > 0) {
                // The strong references keep the new lists alive next to their SoftReferences.
                effectGroups.addAll(groups);
            } else {
                Logger.debug(TAG, "error, create effect list error");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelled = true;
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessage(MSG_REBUILD_EVENTS);
                    }
                }, 200);
                return;
            }
        }

        if (refreshListener != null) {
            refreshListener.run();
        }
    }

    /**
     * Effect type 0 makes getEffectString return null and stops notifyCurrentTimeChange from
     * queuing work; the config copy is set to 0 as well.
     */
    public void resetEffectType() {
        this.effectType = 0;
        if (config != null) {
            config.setEffectTypeId(0);
        }
    }

    /**
     * Records the playback time and queues background work only when the time leaves a window:
     * leaving the highlight window queues MSG_BUILD_EVENTS, and leaving the refresh window queues
     * MSG_PRUNE_EVENTS. Repeating the same time does nothing. Example: highlight 10000–15000 and
     * time 16000 clear the cached string and queue a build.
     */
    public void notifyCurrentTimeChange(int timeMs) {
        if (timeMs == currentTimeMs) {
            return;
        }
        currentTimeMs = timeMs;
        if (effectType == 0) {
            return;
        }
        if (timeMs < highlightStartMs || timeMs > highlightEndMs) {
            currentEvents = null;
            assString = null;
            // Removing the pending message before sending keeps a single build queued however
            // often the time changes.
            handler.removeMessages(MSG_BUILD_EVENTS);
            handler.sendEmptyMessage(MSG_BUILD_EVENTS);
        }
        if (timeMs < refreshLowerMs || timeMs > refreshUpperMs) {
            handler.removeMessages(MSG_PRUNE_EVENTS);
            handler.sendEmptyMessage(MSG_PRUNE_EVENTS);
        }
    }

    /**
     * Returns the cached string when there is one. Otherwise it collects the events visible at
     * currentTimeMs, including those still fading in or out, picks the current one with a
     * neighbour, and joins their effect lists (for type 1, the current event alone) into an ASS
     * string through assSub. Returns null when nothing is visible. Runs on the calling thread and
     * may build missing effect lists there.
     */
    public String getEffectString() {
        if (effectType == 0) {
            assString = null;
            return null;
        }
        if (assString != null) {
            return assString;
        }
        List<Events> eventList = assSub.getEvents();
        List<KaraokeEvents> events = new ArrayList<>();
        KaraokeEvents currentKaraokeEvents = null;

        for (int i = 0; i < eventList.size(); i++) {
            // Every stored event is cast to KaraokeEvents; buildEffectGroups wraps any other kind.
            KaraokeEvents eventItem = (KaraokeEvents) eventList.get(i);
            long startMs = EffectUtils.normalizeTime(eventItem.getTime().getStart()) * 10;
            long endMs = EffectUtils.normalizeTime(eventItem.getTime().getEnd()) * 10;
            // The time lies inside this event: it becomes current and sets the highlight window to
            // its span. If more than one fading event was collected, only the event just before it
            // is kept; the next event is added after it.
            if (startMs <= currentTimeMs && endMs >= currentTimeMs) {
                currentKaraokeEvents = eventItem;
                highlightStartMs = startMs;
                highlightEndMs = endMs;
                if (events.size() > 1) {
                    events.clear();
                    events.add((KaraokeEvents) eventList.get(i - 1));
                }
                events.add(eventItem);
                if (i + 1 < eventList.size()) {
                    events.add((KaraokeEvents) eventList.get(i + 1));
                }
                break;
            } else if (eventItem.getFadeInStartTimeMs() >= 0 && eventItem.getFadeInStartTimeMs() <= currentTimeMs
                    && eventItem.getFadeOutEndTimeMs() > currentTimeMs) {
                events.add(eventItem);
            } else if (eventItem.getFadeInStartTimeMs() >= 0 && eventItem.getFadeInStartTimeMs() > currentTimeMs
                    || startMs > currentTimeMs) {
                if (events.size() == 0) {
                    return null;
                }
                events.add(eventItem);
                break;
            }

            // Once the last event has fully ended, fade-out included, there is nothing to show.
            if (i == eventList.size() - 1 && events.size() == 0
                    && Math.max(endMs, eventItem.getFadeOutEndTimeMs()) < currentTimeMs) {
                return null;
            }
        }

        // Fallback when the scan found nothing: events are built on this thread from each caption
        // whose own millisecond range contains the time, without being stored in assSub, and the
        // last match becomes current.
        if (events.size() == 0) {
            Logger.debug(TAG, "getEffectString: error not find event ");
            for (CaptionItem item : captionItems) {
                if (currentTimeMs >= item.getStartTime()
                        && currentTimeMs <= item.getEndTime()) {
                    KaraokeEvents karaokeEvents = createKaraokeEvent(item);
                    currentKaraokeEvents = karaokeEvents;
                    if (effectType != 1) {
                        List<List<Events>> groups = createEffectGroups(Collections.singletonList((Events) karaokeEvents));
                        effectGroups.addAll(groups);
                    }
                }
            }

            handler.sendEmptyMessage(MSG_RESERVED_TWO);
            if (currentKaraokeEvents == null) {
                Logger.debug(TAG, "getEffectString: create karaokeEvent error");
                return null;
            }

            events.add(currentKaraokeEvents);
        }

        // Several fading events and none containing the time: one is picked and the list is
        // trimmed around it. Example: A and B started with C and D still to come gives index 1,
        // current B and list [A, B]; if A, B and C have all started, current is C and the list
        // becomes [B, C].
        if (currentKaraokeEvents == null) {
            if (events.size() == 1) {
                currentKaraokeEvents = events.get(0);
            } else {
                // Walk back from the end; the last event passed is the earliest one still to start
                int currentIndex = events.size() - 1;
                while (currentIndex >= 0) {
                    KaraokeEvents karaokeEvents = events.get(currentIndex);
                    if (EffectUtils.normalizeTime(karaokeEvents.getTime().getStart()) * 10 <= currentTimeMs) {
                        break;
                    }
                    currentIndex--;
                    currentKaraokeEvents = karaokeEvents;
                }

                // After the walk, currentKaraokeEvents only tells whether an event still to start
                // was seen; the index is raised to at least 1, and when none is still to start the
                // last event is used.
                if (currentIndex <= 0) {
                    currentIndex = 1;
                }
                if (currentKaraokeEvents == null) {
                    currentIndex = events.size() - 1;
                }
                currentKaraokeEvents = events.get(currentIndex);
                // Removing everything after the chosen event and then all but one before it leaves
                // exactly the chosen event and the one before it.
                while (events.size() > currentIndex + 1) {
                    events.remove(events.size() - 1);
                }
                for (int i = 0; i < currentIndex - 1; i++) {
                    events.remove(0);
                }
            }
        }

        List<Events> effectEvents = new ArrayList<>();
        // Types other than 1 need the cached lists; a missing list for the current event is built
        // here on the calling thread, while missing lists of neighbours are left out.
        if (effectType != 1) {
            if (currentKaraokeEvents.getEffectEventsList().get() == null) {
                List<List<Events>> groups = createEffectGroups(Collections.singletonList((Events) currentKaraokeEvents));
                effectGroups.addAll(groups);
                Logger.debug(TAG, "getAssString: error, mEffectType != DBConstants.EFFECT_KARAOKE but effect list is null");
            }
            for (KaraokeEvents listedEvents : events) {
                List<Events> effectList = listedEvents.getEffectEventsList().get();
                if (effectList != null) {
                    effectEvents.addAll(effectList);
                } else {
                    Logger.debug(TAG, "getAssString: error, add events list to ass lists, but SoftReference has been released");
                }
            }
        } else {
            effectEvents.add(currentKaraokeEvents);
        }

        // Every list was collected or empty, so there is no string.
        if (effectEvents.size() == 0) {
            return null;
        }

        String resultString = null;
        // Only type 2 passes the musical keys to the ASS writer; types 1 and 3 pass null, and any
        // other type leaves the result null.
        switch (effectType) {
            case 1:
                resultString = assSub.getAssStringByEvents(effectEvents, null);
                break;
            case 2:
                resultString = assSub.getAssStringByEvents(effectEvents,
                        MusicalDanceManager.getInstance().getKeys(config.getMusicalId()));
                break;
            case 3:
                resultString = assSub.getAssStringByEvents(effectEvents, null);
                break;
        }

        // With both cached, later calls return at once until something clears assString, such as
        // notifyCurrentTimeChange when the time leaves the highlight window.
        currentEvents = currentKaraokeEvents;
        assString = resultString;
        return resultString;
    }

    /**
     * Returns (-1, -1, -1, -1) for type 1 or when no event is on screen. Otherwise it uses
     * currentEvents or searches for one, widening each event's span by its fade-in and fade-out
     * times, and caches the match.
     */
    public Rect getPositionRect() {
        if (effectType == 1) {
            return new Rect(-1, -1, -1, -1);
        }
        if (currentEvents != null) {
            return currentEvents.getPositionRect();
        }

        List<Events> eventList = assSub.getEvents();
        for (Events eventItem : eventList) {
            long startMs = EffectUtils.normalizeTime(eventItem.getTime().getStart()) * 10;
            long endMs = EffectUtils.normalizeTime(eventItem.getTime().getEnd()) * 10;
            KaraokeEvents karaokeEvents = (KaraokeEvents) eventItem;
            if (karaokeEvents.getFadeInStartTimeMs() >= 0
                    && karaokeEvents.getFadeInStartTimeMs() < startMs) {
                startMs = karaokeEvents.getFadeInStartTimeMs();
            }
            if (karaokeEvents.getFadeOutEndTimeMs() > endMs) {
                endMs = karaokeEvents.getFadeOutEndTimeMs();
            }
            // The start test rounds the time down to 10 ms (12345 becomes 12340); a later matching
            // event replaces an earlier one, and the scan stops at the first event starting after
            // the time.
            if (startMs <= currentTimeMs / 10 * 10 && endMs >= currentTimeMs) {
                currentEvents = karaokeEvents;
                continue;
            }
            if (startMs > currentTimeMs) {
                break;
            }
        }

        if (currentEvents != null) {
            return currentEvents.getPositionRect();
        } else {
            return new Rect(-1, -1, -1, -1);
        }
    }

    /**
     * Runs on the background thread after the time leaves the refresh window. limitEventList trims
     * the full list, clears caches outside the kept range and sets new refresh bounds; then only
     * kept events without a live cached list are built.
     */
    private void pruneCachedEvents() {
        if (cancelled) {
            return;
        }
        List<Events> events = assSub.getEvents();
        // Copied because limitEventList may return the events list itself, which the iterator
        // below must not change.
        List<Events> limited = new ArrayList<>(limitEventList(events));
        Iterator<Events> iterator = limited.iterator();
        while (iterator.hasNext()) {
            KaraokeEvents karaokeEvents = (KaraokeEvents) iterator.next();
            if (karaokeEvents.getEffectEventsList() == null
                    || karaokeEvents.getEffectEventsList().get() == null) {
                continue;
            }
            iterator.remove();
        }
        createEffectGroups(limited);
    }

    private boolean isEventActiveAt(Events events, long timeMs) {
        return EffectUtils.normalizeTime(events.getTime().getStart()) * 10 <= timeMs
                && EffectUtils.normalizeTime(events.getTime().getEnd()) * 10 >= timeMs;
    }

    /**
     * Runs on the background thread. Builds a new event for every caption and, for types other
     * than 1, their effect lists, and only then swaps the new list into assSub, clears the caches
     * of the old events and calls changeListener. Cancelling during the first loop leaves assSub
     * unchanged.
     */
    private void rebuildEvents() {
        cancelled = false;
        if (effectType == 0) {
            return;
        }
        // Iterating a copy means captions added while the loop runs do not affect it.
        List<CaptionItem> itemsCopy = new ArrayList<>(captionItems);
        List<Events> events = new ArrayList<>();
        for (int i = 0; i < itemsCopy.size(); i++) {
            CaptionItem textItem = itemsCopy.get(i);
            KaraokeEvents karaokeEvents = createKaraokeEvent(textItem);
            events.add(karaokeEvents);
            if (cancelled) {
                return;
            }
        }
        if (effectType != 1) {
            if (events.size() > 0) {
                createEffectGroups(events);
            }
            // The queued build runs on this same thread after this method returns, so it sees the
            // new list set below.
            handler.removeMessages(MSG_BUILD_EVENTS);
            handler.sendEmptyMessage(MSG_BUILD_EVENTS);
        }
        List<Events> removed = assSub.getEvents();
        assSub.setEvents(events);
        for (Events event : removed) {
            ((KaraokeEvents) event).getEffectEventsList().clear();
        }
        if (changeListener != null) {
            changeListener.run();
        }
    }

    public void configure(SetupBuilder builder) {
        configure(builder, false);
    }

    /**
     * Applies a valid builder: resets cached state and both windows, replaces the captions, builds
     * a new paint and the ASS style, then queues a full rebuild. With skipRestart true, pending
     * work is kept, nothing is queued, and the highlight window is set to Long.MIN_VALUE so the
     * next time change queues a build.
     */
    public void configure(SetupBuilder builder, boolean skipRestart) {
        if (!builder.isValid()) {
            return;
        }
        currentEvents = null;
        assString = null;
        if (!skipRestart) {
            cancelled = true;
            handler.removeCallbacksAndMessages(null);
        } else {
            highlightStartMs = Long.MIN_VALUE;
            highlightEndMs = Long.MIN_VALUE;
        }
        refreshLowerMs = Long.MIN_VALUE;
        refreshUpperMs = Long.MAX_VALUE;
        captionItems = builder.captionItems;
        if (assSub.getEvents().size() != 0) {
            assSub.getEvents().clear();
            // Called before the listeners are replaced below, so the previous refreshListener is
            // told that the events were cleared.
            if (refreshListener != null) {
                refreshListener.run();
            }
        }

        useTranslation = builder.useTranslation;
        this.effectType = builder.items;
        marginOffset = builder.textPadding;
        currentTimeMs = builder.startTimeMs;
        config = builder.config;
        videoWidth = builder.videoWidth;
        videoHeight = builder.videoHeight;
        changeListener = builder.changeListener;
        refreshListener = builder.refreshListener;

        // Text size and typeface come from the config; the font height measured from this paint
        // sets the style's font size and the effect layout.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(config.getFontSize());
        String fontPath = FontManager.getInstance().getFontPath(Application.appContext, config.getFontFamilyId());
        if (fontPath != null) {
            Typeface typeface = Typeface.createFromFile(fontPath);
            paint.setTypeface(typeface);
        }

        // applyStyle needs the video size, so it runs after those fields are set.
        applyStyle(config, paint, assSub);
        if (!skipRestart) {
            handler.sendEmptyMessage(MSG_REBUILD_EVENTS);
        }
    }

    /**
     * Appends a caption and builds its event and effect list on the calling thread, making it the
     * current event with a ready string. The caption's bt and et receive the event's fade-in start
     * and fade-out end. The highlight window is opened to the full range, so time changes alone do
     * not replace this string.
     */
    public void addCaption(CaptionItem item) {
        captionItems.add(item);
        KaraokeEvents karaokeEvents = createKaraokeEvent(item);
        List<List<Events>> groups = createEffectGroups(Collections.singletonList((Events) karaokeEvents));

        effectGroups.addAll(groups);
        // The event is stored when exactly one group came back, or always for plain karaoke.
        if (groups.size() == 1 || effectType == 1) {
            assSub.getEvents().add(karaokeEvents);
        }
        currentEvents = karaokeEvents;
        List<Events> effectList = karaokeEvents.getEffectEventsList().get();
        assString = assSub.getAssStringByEvents(effectList != null ? effectList : Collections.singletonList((Events) karaokeEvents), null);
        item.setBt((int) karaokeEvents.getFadeInStartTimeMs());
        item.setEt((int) karaokeEvents.getFadeOutEndTimeMs());
        highlightStartMs = Long.MIN_VALUE;
        highlightEndMs = Long.MAX_VALUE;
    }

    /**
     * Inserts the event for a caption already present in captionItems, keeping the events ordered
     * by start time, and builds its effect list for types other than 0 and 1. Does nothing when
     * the two lists already have the same size; when the caption is not found, a full rebuild is
     * queued after 100 ms.
     */
    public void notifyAddCaption(CaptionItem item) {
        handler.removeCallbacksAndMessages(null);
        if (assSub.getEvents().size() == captionItems.size()) {
            return;
        }
        int captionIndex = -1;
        int index = assSub.getEvents().size();

        for (int i = 0; i < captionItems.size(); i++) {
            if (captionItems.get(i).getStartTime() == item.getStartTime()
                    && captionItems.get(i).getEndTime() == item.getEndTime()) {
                captionIndex = i;
                break;
            }
        }
        // The insertion point is the first event starting later than the caption; when there is
        // none, the event goes at the end.
        for (int i = 0; i < assSub.getEvents().size(); i++) {
            if (assSub.getEvents().get(i).getTime().getStart() > EffectUtils.toAssTime(item.getStartTime() / 10)) {
                index = i;
                break;
            }
        }
        if (captionIndex < 0) {
            Logger.debug(TAG, "notifyAddCaption: error can find caption which should be added");
            cancelled = true;
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(MSG_REBUILD_EVENTS, 100);
            return;
        }

        KaraokeEvents karaokeEvents = createKaraokeEvent(captionItems.get(captionIndex));
        if (assSub.getEvents().size() == 0) {
            assSub.getEvents().add((Events) karaokeEvents);
        } else {
            assSub.getEvents().add(index, karaokeEvents);
        }
        if (effectType == 1 || effectType == 0) {
            if (refreshListener != null) {
                refreshListener.run();
            }
            return;
        }

        List<List<Events>> groups = createEffectGroups(Collections.singletonList((Events) karaokeEvents));
        // For type 2 or 3 a single event always yields one group, which is held strongly and set
        // again as the event's cache.
        effectGroups.add(groups.get(0));
        karaokeEvents.setEffectEventsList(new SoftReference<>(groups.get(0)));
        if (refreshListener != null) {
            refreshListener.run();
        }
    }

    /**
     * Applies new settings to every caption. It copies updates into the config (null keeps the
     * current config, the same object stops early), reloads the typeface only when the font family
     * changed, resets the style, and rebuilds the current event and its neighbours on the calling
     * thread. It then clears effectGroups, cancels background work and queues a full rebuild.
     */
    public void updateAllCaption(int currentEffect, boolean translation, CaptionConfigEntity updates) {
        effectType = currentEffect;
        if (currentEffect == 0) {
            return;
        }

        handler.removeCallbacksAndMessages(null);
        long previousFontFamilyId = config.getFontFamilyId();
        if (updates != null && config != updates) {
            config.copyValuesFrom(updates);
        } else if (updates == null) {
        } else {
            Logger.debug(TAG, "updateAllCaption: config is same as original config, nothing need to change");
            return;
        }

        refreshLowerMs = Long.MIN_VALUE;
        refreshUpperMs = Long.MAX_VALUE;
        useTranslation = translation;

        if (previousFontFamilyId != config.getFontFamilyId()) {
            String fontPath = FontManager.getInstance().getFontPath(Application.appContext, config.getFontFamilyId());
            if (fontPath != null) {
                Typeface typeface = Typeface.createFromFile(fontPath);
                paint.setTypeface(typeface);
            }
        }

        paint.setTextSize(config.getFontSize());
        applyStyle(config, paint, assSub);
        // Rebuilds the current event and its neighbours right away, ahead of the queued full
        // rebuild.
        notifySingleCaptionChange(effectType, -1, false);
        effectGroups.clear();
        cancelled = true;
        if (captionItems.size() > 0) {
            handler.sendEmptyMessage(MSG_REBUILD_EVENTS);
        }
    }

    /**
     * Removes the first event whose stored start equals the caption's converted start time and
     * notifies refreshListener; captionItems is not changed here. With no match, a full rebuild is
     * queued after 100 ms.
     */
    public void removeCaption(CaptionItem textItem) {
        handler.removeCallbacksAndMessages(null);
        for (int i = 0; i < assSub.getEvents().size(); i++) {
            if (assSub.getEvents().get(i).getTime().getStart() == EffectUtils.toAssTime(textItem.getStartTime() / 10)) {
                assSub.getEvents().remove(i);
                if (refreshListener != null) {
                    refreshListener.run();
                }
                return;
            }
        }

        Logger.debug(TAG, "notifyAddCaption: error can find caption which should be removed");
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(MSG_REBUILD_EVENTS, 100);
    }

    /**
     * Stops the background thread; after looper.quit, messages sent to the handler are no longer
     * delivered. Does nothing for an instance built without the thread.
     */
    public void release() {
        if (handler != null && looper != null) {
            cancelled = true;
            handler.removeCallbacksAndMessages(null);
            looper.quit();
        }
    }

    /**
     * Ready once configure has run and both the captions and the events are non-empty.
     */
    public boolean isReady() {
        return config != null && captionItems.size() != 0 && assSub.getEvents().size() != 0;
    }

    /**
     * Writes the script info, with the video size as play resolution, and a single "Default"
     * style, the style name every event uses. Alignment 1 or 2 follows the ASS keypad layout
     * (bottom left or bottom centre); centred text gets no left margin, and the right margin is
     * fixed at 10.
     */
    private void applyStyle(CaptionConfigEntity captionConfig, Paint paintToUse, ASSSub targetSub) {
        int align = 1;
        long margin = (int) (videoWidth * captionConfig.getMarginH());
        long marginV = (int) (videoHeight * captionConfig.getMarginV());
        if (captionConfig.isCenterHorizontal()) {
            align = 2;
            margin = 0;
        }

        ScriptInfo scriptInfo = new ScriptInfo();
        scriptInfo.setScriptType("v4.00+");
        scriptInfo.setPlayResX(videoWidth);
        scriptInfo.setPlayResY(videoHeight);
        targetSub.setScriptInfo(scriptInfo);

        List<V4Style> styles = new ArrayList<>();
        V4Style style = new V4Style();
        style.setName("Default");
        style.setFontname(captionConfig.getFontFamilyName());
        // The font size is the height measured from the paint, so it follows the paint's text size
        // and typeface.
        style.setFontsize((int) FontManager.measureFontHeight(paintToUse, captionConfig.getFontFamilyId()));
        // Colours go through KaraokeUtil.toBgrValue because ASS stores colours in blue-green-red
        // order.
        style.setPrimaryColour(KaraokeUtil.toBgrValue(captionConfig.getColorTop()));
        style.setSecondaryColour(KaraokeUtil.toBgrValue(captionConfig.getColorBottom()));
        style.setOutlineColor(0);
        style.setBackColour(0);
        style.setBold(false);
        style.setItalic(false);
        style.setUnderline(false);
        style.setStrikeOut(false);
        style.setScaleX(100);
        style.setScaleY(100);
        style.setSpacing(0);
        style.setAngle(0.0d);
        style.setBorderStyle(1);
        style.setOutline(0);
        style.setShadow(0);
        style.setAlignment(align);
        style.setMarginL((int) margin);
        style.setMarginR(10);
        style.setMarginV((int) marginV);
        style.setEncoding(0);
        styles.add(style);
        targetSub.setStyle(styles);
    }

    /**
     * Dispatches queued work on the background thread, so builds, rebuilds and prunes run one at a
     * time in the order queued.
     */
    private void handleFactoryMessage(Message msg) {
        switch (msg.what) {
            case MSG_BUILD_EVENTS:
                buildEffectGroups();
                break;
            case MSG_REBUILD_EVENTS:
                rebuildEvents();
                break;
            case MSG_PRUNE_EVENTS:
                pruneCachedEvents();
                break;
        }
    }

    /**
     * getLooper waits until the new thread has prepared its looper, so the handler can be used as
     * soon as this returns.
     */
    private void initHandlerThread() {
        HandlerThread handlerThread = new HandlerThread("ASS_FACTORY");
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleFactoryMessage(msg);
            }
        };
    }
}
