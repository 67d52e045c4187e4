package com.quamelia.entity;

/** An entry of a screen: "landing" opens the page named by typeExtra, any other type the URL in typeExtra. */
public class ScreenElement {
	private final String name;
	private final String type;
	private final String typeExtra;

	public ScreenElement(String name, String type, String typeExtra) {
		this.name = name;
		this.type = type;
		this.typeExtra = typeExtra;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getTypeExtra() {
		return typeExtra;
	}

	@Override
	public String toString() {
		return name;
	}
}
