package cn.norvofen.bigcaption.ass.subtitle.ass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ASS script: [Script Info], [V4+ Styles] and [Events]. toString gives the whole script; the
 * [Events] section ends with its Format line when there are no events yet, so Dialogue lines can
 * be appended to it.
 */
public class ASSSub implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String EVENTS_FORMAT = "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text";

    private ScriptInfo scriptInfo = new ScriptInfo();
    private List<V4Style> style = new ArrayList<>();
    private List<Events> events = new ArrayList<>();

    public void setScriptInfo(ScriptInfo scriptInfo) {
        this.scriptInfo = scriptInfo;
    }

    public void setStyle(List<V4Style> style) {
        this.style = style;
    }

    /**
     * The list itself, which callers change in place.
     */
    public List<Events> getEvents() {
        return events;
    }

    public void setEvents(List<Events> events) {
        this.events = events;
    }

    /**
     * The whole script with this script's header and styles and the given events in place of its
     * own. musicalKeys are the keys of the chosen musical-dance element; the script text has no
     * place for them, so they are not written.
     */
    public String getAssStringByEvents(List<Events> events, String[] musicalKeys) {
        return build(events);
    }

    private String build(List<Events> eventList) {
        StringBuilder sb = new StringBuilder();
        sb.append(scriptInfo).append('\n');
        sb.append("[V4+ Styles]\n").append(V4Style.FORMAT).append('\n');
        if (style != null) {
            for (V4Style s : style) {
                sb.append(s).append('\n');
            }
        }
        sb.append('\n').append("[Events]\n").append(EVENTS_FORMAT).append('\n');
        if (eventList != null) {
            for (Events e : eventList) {
                sb.append(e).append('\n');
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return build(events);
    }
}
