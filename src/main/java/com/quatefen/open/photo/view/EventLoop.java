/*
 * Drains a PhotoEvents queue from the consumer side. post adds an event, await blocks until one is
 * queued, and processEvents offers each queued event to the listeners, running the event's own
 * execute when no listener consumes it.
 */
package com.quatefen.open.photo.view;

import java.util.ArrayList;
import java.util.List;

/**
 * イベント送受信を管理する。リスナへのイベント配信を担う。
 */
public class EventLoop {
    /** イベント */
    private final PhotoEvents events = new PhotoEvents();

    /** リスナー */
    private final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * キューにあるイベントを処理する。停止イベントを受け取った場合はfalseを返す。
     */
    public boolean processEvents() {
        Object poll = events.poll();
        for(; poll != null; poll = events.poll()) {
            // A StopEvent returns at once, so any events queued after it stay for the next call.
            if(poll instanceof PhotoEvents.StopEvent) {
                return false;
            } else {
                boolean received = false;
                // Listeners are asked in the order they were added; the first one that returns
                // true consumes the event, and later listeners never see it.
                for(Listener listener : listeners) {
                    if(listener.onEvent(poll)) {
                        received = true;
                        break;
                    }
                }
                if(!received && poll instanceof PhotoEvents.Event) {
                    // リスナーに渡されないイベントのみ、イベントを実行する。
                    ((PhotoEvents.Event) poll).execute();
                }
            }
        }
        return true;
    }

    /**
     * リスナーを追加する。
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * イベントを送信する。
     */
    public void post(Object event) {
        events.post(event);
    }

    /**
     * イベントを待ち受け状態にする。
     */
    public void await() {
        events.waitForEvent();
    }

    public interface Listener {
        public boolean onEvent(Object event);
    }
}
