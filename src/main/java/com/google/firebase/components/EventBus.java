package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events published before enablePublishing() runs are queued, and later ones are sent straight to
 * the executors registered for their type.
 */
class EventBus implements Subscriber, Publisher {
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap<>();
    // Events queued until enablePublishing() flushes them; null afterwards
    @GuardedBy("this")
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    private final Executor defaultExecutor;

    EventBus(Executor executor) {
        this.defaultExecutor = executor;
    }

    /**
     * While the queue exists the event is only stored. Dispatch happens outside the lock, so
     * executors are never called while this monitor is held.
     */
    public void publish(final Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // The entries are a live ConcurrentHashMap view, so a handler added during this loop may
        // or may not be reached, and the loop never throws ConcurrentModificationException.
        for (final Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    /**
     * Looks up the map by the class from event.getType(). An unregistered type gives an empty set, so
     * the event is dropped.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers;
        handlers = this.handlerMap.get(event.getType());
        return handlers == null ? Collections.emptySet() : handlers.entrySet();
    }

    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // The inner map is created once per type. Registering the same handler again replaces its
        // executor.
        if (!this.handlerMap.containsKey(type)) {
            this.handlerMap.put(type, new ConcurrentHashMap<>());
        }
        this.handlerMap.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        // Uses the executor given to the constructor.
        subscribe(type, this.defaultExecutor, handler);
    }

    /**
     * Sets the queue to null under the lock so later publish(event) calls dispatch instead of queueing.
     * The queued events are then replayed in FIFO order.
     */
    final void enablePublishing() {
        Queue<Event<?>> queue;
        synchronized (this) {
            if (this.pendingEvents != null) {
                queue = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            for (Event<?> event : queue) {
                publish(event);
            }
        }
    }
}
