package com.welrero.lassopro;

/**
 * Stand-in for the host's name/data pair. Both start null, as the connector's checks expect, until
 * the host fills them.
 */
public class LassoValue {
	private String name = null;
	private String data = null;
	private int type = 0;

	public LassoValue() {
	}

	public LassoValue(String name, String data) {
		this.name = name;
		this.data = data;
	}

	public String name() {
		return name;
	}

	public String data() {
		return data;
	}

	public int type() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isEmpty() {
		return (name == null || name.length() == 0) && (data == null || data.length() == 0);
	}

	@Override
	public String toString() {
		return name + "=" + data;
	}
}
