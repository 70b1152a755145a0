// Stands in for firebase-components' EventHandler interface (needed by
// com.google.firebase.components.EventBus).
package com.google.firebase.events;

public interface EventHandler<T> {
	void handle(Event<T> event);
}
