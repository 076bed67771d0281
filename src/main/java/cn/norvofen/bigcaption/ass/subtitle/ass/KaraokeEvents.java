/*
 * Extends Events with an id, fade-in start and fade-out end times in milliseconds, a position Rect
 * and a softly held list of further Events. It is built like its parent from text, time and lines,
 * or copied from an Events, taking the inherited fields and setting the added ones to -1.
 */
package cn.norvofen.bigcaption.ass.subtitle.ass;

import android.graphics.Rect;

import java.lang.ref.SoftReference;
import java.util.List;

public class KaraokeEvents extends Events {
	private static final String TAG = "KaraokeEvents";
	private static final long serialVersionUID = -5420567732011984907L;
	private int id = 0;
	/**
	 * Holds a null referent at first, so get() returns null until a list is set; the collector may
	 * also clear it under memory pressure.
	 */
	private SoftReference<List<Events>> effectEventsList = new SoftReference<>(null);
	private long fadeInStartTimeMs;
	private long fadeOutEndTimeMs;
	private Rect positionRect;
	
	public KaraokeEvents() { }
	
	public SoftReference<List<Events>> getEffectEventsList() {
		return effectEventsList;
	}
	
	public long getFadeInStartTimeMs() {
		return fadeInStartTimeMs;
	}

	public long getFadeOutEndTimeMs() {
		return fadeOutEndTimeMs;
	}

	public int getId() {
		return id;
	}

	public Rect getPositionRect() {
		return positionRect;
	}

	public void setEffectEventsList(SoftReference<List<Events>> effectEventsList) {
		this.effectEventsList = effectEventsList;
	}

	public void setFadeInStartTimeMs(long fadeInStartTimeMs) {
		this.fadeInStartTimeMs = fadeInStartTimeMs;
	}

	public void setFadeOutEndTimeMs(long fadeOutEndTimeMs) {
		this.fadeOutEndTimeMs = fadeOutEndTimeMs;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPositionRect(Rect positionRect) {
		this.positionRect = positionRect;
	}

	public KaraokeEvents(final String text, final ASSTime time, final List<String> textLines) {
		super(text, time, textLines);
	}
	
	/**
	 * Needs getTime() to be non-null after the implicit Events() call, as start and end are
	 * written into it.
	 */
	public KaraokeEvents(final Events e) {
		this.setLayer(e.getLayer());
		this.getTime().setStart(e.getTime().getStart());
		this.getTime().setEnd(e.getTime().getEnd());
		this.setStyle(e.getStyle());
		this.setName(e.getName());
		this.setMarginL(e.getMarginL());
		this.setMarginR(e.getMarginR());
		this.setMarginV(e.getMarginV());
		this.setEffect(e.getEffect());
		this.setTextLines(e.getTextLines());
		this.id = -0x1;
		this.fadeInStartTimeMs = -0x1;
		this.fadeOutEndTimeMs = -0x1;
		this.positionRect = new Rect(-0x1, -0x1, -0x1, -0x1);
				
	}
	
}
