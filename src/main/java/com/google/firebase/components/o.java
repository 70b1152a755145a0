package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events published before a() runs are queued, and later ones are sent straight to the executors
 * registered for their type.
 */
class o implements com.google.firebase.a.c, com.google.firebase.a.d {
    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor>> a = new HashMap<>();
    // Events queued until a() flushes them; null afterwards
    @GuardedBy("this")
    private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque<>();
    private final Executor c;

    o(Executor executor) {
        this.c = executor;
    }

    /**
     * While the queue exists the event is only stored. Dispatch happens outside the lock, so
     * executors are never called while this monitor is held.
     */
    public void a(final com.google.firebase.a.a_2<?> event) {
        com.google.android.gms.common.internal.p.a(event);
        synchronized (this) {
            if (this.b != null) {
                this.b.add(event);
                return;
            }
        }
        // The entries are a live ConcurrentHashMap view, so a handler added during this loop may
        // or may not be reached, and the loop never throws ConcurrentModificationException.
        for (final Map.Entry<com.google.firebase.a.b_2<Object>, Executor> entry : b(event)) {
            entry.getValue().execute(() -> ((com.google.firebase.a.b_2) entry.getKey()).a(event));
        }
    }

    /**
     * Looks up the map by the class from event.a(). An unregistered type gives an empty set, so
     * the event is dropped.
     */
    private synchronized Set<Map.Entry<com.google.firebase.a.b_2<Object>, Executor>> b(com.google.firebase.a.a_2<?> event) {
        ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor> handlers;
        handlers = this.a.get(event.a());
        return handlers == null ? Collections.emptySet() : handlers.entrySet();
    }

    @Override
    public synchronized <T> void a(Class<T> type, Executor executor, com.google.firebase.a.b_2<? super T> handler) {
        com.google.android.gms.common.internal.p.a(type);
        com.google.android.gms.common.internal.p.a(handler);
        com.google.android.gms.common.internal.p.a(executor);
        // The inner map is created once per type. Registering the same handler again replaces its
        // executor.
        if (!this.a.containsKey(type)) {
            this.a.put(type, new ConcurrentHashMap<>());
        }
        this.a.get(type).put((com.google.firebase.a.b_2<Object>) handler, executor);
    }

    @Override
    public <T> void a(Class<T> type, com.google.firebase.a.b_2<? super T> handler) {
        // Uses the executor given to the constructor.
        a(type, this.c, handler);
    }

    /**
     * Sets the queue to null under the lock so later a(event) calls dispatch instead of queueing.
     * The queued events are then replayed in FIFO order.
     */
    final void a() {
        Queue<com.google.firebase.a.a_2<?>> queue;
        synchronized (this) {
            if (this.b != null) {
                queue = this.b;
                this.b = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            for (com.google.firebase.a.a_2<?> event : queue) {
                a(event);
            }
        }
    }
}
