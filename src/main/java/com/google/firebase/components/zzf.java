/*
 * Routes events to handlers keyed by event class. subscribe and unsubscribe edit a per-class
 * handler map under the object's lock, and publishing runs each handler on the executor it
 * subscribed with. Until a() is called, published events are held in a queue. a() swaps that queue
 * out and replays it, and after that publishing dispatches at once.
 */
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
 * Publishes events to the handlers subscribed per event type (on the default executor unless one
 * is given); events published before {@link #a()} is called are queued until then.
 */
class zzf implements Publisher, Subscriber {
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a =
      new HashMap<>();

  /**
   * Non-null means delivery has not started yet; a() sets it to null once and nothing sets it
   * back.
   */
  @GuardedBy("this")
  private Queue<Event<?>> b = new ArrayDeque<>();

  private final Executor c;

  zzf(Executor executor) {
    this.c = executor;
  }

  public void a(final Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    // Dispatch happens outside the lock. The entry set is a live view of a ConcurrentHashMap, so
    // handlers added or removed meanwhile cause no ConcurrentModificationException and may or may
    // not be reached.
    for (final Map.Entry<EventHandler<Object>, Executor> handlerEntry : b(event)) {
      handlerEntry.getValue().execute(() -> handlerEntry.getKey().a(event));
    }
  }

  @Override
  public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }
    // Subscribing the same handler again for a type only replaces its executor, so it still runs
    // once per event.
    a.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, c, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Map<EventHandler<Object>, Executor> handlers = a.get(type);
    if (handlers != null) {
      handlers.remove(handler);
      // Removes the empty per-type map, so b falls back to the empty set for that type.
      if (handlers.isEmpty()) {
        a.remove(type);
      }
    }
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> b(Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = a.get(event.a());
    if (handlers == null) {
      return Collections.emptySet();
    }
    return handlers.entrySet();
  }

  final void a() {
    Queue<Event<?>> oldQueue = null;
    synchronized (this) {
      if (b != null) {
        oldQueue = b;
        // Clearing under the lock and replaying outside it means each replayed a(event) sees a
        // null queue and dispatches directly; a second call finds null and does nothing.
        b = null;
      }
    }
    if (oldQueue != null) {
      for (Event<?> event : oldQueue) {
        a(event);
      }
    }
  }

}
