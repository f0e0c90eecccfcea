/*
 * Only holds Callback: one method receives the figures, the other receives the server's answer and
 * a failure code.
 */
package com.mivorio.dev455392.app1073054;

/** The callback form of a request for a live stream's listener figures. */
public final class ListenerStatsTask {
    public interface Callback {
        void onStatsLoaded(ListenerStats stats);

        /** The figures could not be had: html is what the server answered, code the failure. */
        void onError(String html, int code);
    }
}
