// Stands in for firebase-components' obfuscated Event class (needed by
// com.google.firebase.components.o): an event of a type, a() gives the type.
package com.google.firebase.a;

public class a_2<T> {
	private final Class<T> type;
	private final T payload;

	public a_2(Class<T> type, T payload) {
		this.type = type;
		this.payload = payload;
	}

	public Class<T> a() {
		return type;
	}

	public T b() {
		return payload;
	}
}
