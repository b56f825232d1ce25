package com.welrero.lassopro;

/**
 * Stand-in for the host's integer holder, which a LassoCall getter fills.
 */
public class IntValue {
	private int value = 0;

	public int intValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
