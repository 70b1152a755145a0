// Stands in for firebase-components' obfuscated Subscriber interface (needed by
// com.google.firebase.components.o).
package com.google.firebase.a;

import java.util.concurrent.Executor;

public interface c {
	<T> void a(Class<T> type, Executor executor, b_2<? super T> handler);

	<T> void a(Class<T> type, b_2<? super T> handler);
}
