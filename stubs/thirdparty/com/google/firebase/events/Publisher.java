// Stands in for firebase-components' Publisher interface (needed by
// com.google.firebase.components.EventBus).
package com.google.firebase.events;

public interface Publisher {
	void publish(Event<?> event);
}
