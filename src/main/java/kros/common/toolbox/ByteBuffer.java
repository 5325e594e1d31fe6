package kros.common.toolbox;

import java.io.ByteArrayOutputStream;

// growing byte buffer written as hex
public class ByteBuffer {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private boolean reverse;

	public ByteBuffer() {
	}

	public ByteBuffer(byte[] data) {
		bytes.writeBytes(data);
	}

	// following puts write the low byte first
	public ByteBuffer reverse(boolean reverse) {
		this.reverse = reverse;
		return this;
	}

	// six bytes of the value
	public ByteBuffer put6Word(long value) {
		for (int i = 0; i < 6; i++) {
			// The shift picks byte i from the top: 0x010203040506 gives 01 02 03 04 05 06,
			// reversed 06 05 04 03 02 01. Higher bits are dropped.
			bytes.write((int) (value >> 8 * (reverse ? i : 5 - i)));
		}
		return this;
	}

	public String toHex() {
		return toHex("");
	}

	// byte pairs joined by '-'
	public String toHexFormated() {
		return toHex("-");
	}

	private String toHex(String separator) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes.toByteArray()) {
			// A negative byte still gives two digits: -1 is FF.
			sb.append(sb.length() > 0 ? separator : "").append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
