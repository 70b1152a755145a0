// Stands in for firebase-components' obfuscated Publisher interface (needed by
// com.google.firebase.components.o).
package com.google.firebase.a;

public interface d {
	void a(a_2<?> event);
}
