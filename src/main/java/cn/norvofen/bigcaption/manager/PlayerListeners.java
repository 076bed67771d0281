/*
 * Groups static notify helpers that take an AudioPlayerManager listener and a playback position.
 */
package cn.norvofen.bigcaption.manager;

public final class PlayerListeners {
    public static void notifyPlay(AudioPlayerManager.PlayerListener l, long position) {
    }

    public static void notifyPause(AudioPlayerManager.PlayerListener l, long position) {
    }
}
