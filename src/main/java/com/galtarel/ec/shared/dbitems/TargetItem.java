package com.galtarel.ec.shared.dbitems;

/**
 * A named value of an agreement target.
 */
public class TargetItem {

	private String name;
	private String value;

	public TargetItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
