// Stands in for firebase-components' Subscriber interface (needed by
// com.google.firebase.components.EventBus).
package com.google.firebase.events;

import java.util.concurrent.Executor;

public interface Subscriber {
	<T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);

	<T> void subscribe(Class<T> type, EventHandler<? super T> handler);
}
