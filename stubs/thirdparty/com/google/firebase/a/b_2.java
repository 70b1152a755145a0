// Stands in for firebase-components' obfuscated EventHandler interface (needed by
// com.google.firebase.components.o).
package com.google.firebase.a;

public interface b_2<T> {
	void a(a_2<T> event);
}
