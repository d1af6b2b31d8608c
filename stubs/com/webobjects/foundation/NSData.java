// Stand-in for WebObjects Foundation: an immutable byte buffer, written from this project's callers.
package com.webobjects.foundation;

import java.io.Serializable;
import java.util.Arrays;

public class NSData implements Serializable {

	private final byte[] bytes;

	public NSData() {
		this.bytes = new byte[0];
	}

	public NSData(byte[] bytes) {
		this.bytes = bytes == null ? new byte[0] : bytes.clone();
	}

	public int length() {
		return bytes.length;
	}

	public byte[] bytes() {
		return bytes.clone();
	}

	/** The given range of the bytes. */
	public byte[] bytes(int start, int length) {
		return Arrays.copyOfRange(bytes, start, start + length);
	}

	public boolean equals(Object o) {
		return o instanceof NSData && Arrays.equals(((NSData) o).bytes, bytes);
	}

	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	public String toString() {
		return "NSData(" + bytes.length + " bytes)";
	}
}
