/*
 * Reads values back, in order, from the text format bytewriter produces: 'b', a decimal length, a
 * space and raw bytes for strings; 'l', decimal digits and a space for longs; a single 't' or 'f'
 * for booleans. Each successful read moves bytes_used past what it consumed. A read that finds the
 * wrong tag returns null, 0 or false and leaves the position where it was.
 */
package org.lantenia.pd;

import java.util.Arrays;

public class bytereader {
    byte bytes[] = null;
    int bytes_used = 0;

    public bytereader(String s) {
	bytes = s.getBytes();
	bytes_used = 0;
    }

    public byte [] getBytes() {
	int len = 0; // How many bytes in the message?
	// Example: "b5 hello" gives len 5, place 3 and lim 8. A length running past the end returns
	// null without moving the position.
	if (bytes_used < bytes.length && bytes[bytes_used] == (byte)'b') {
	    int place = bytes_used + 1;
	    for (; place < bytes.length; ++place) {
		if (bytes[place] == (byte)' ')
		    break;
		len *= 10;
		len += bytes[place] - (byte)'0';
	    }
	    ++place; // Skip the space
	    int lim = place + len;
	    if (lim > bytes.length) {
		return null;
	    }
	    byte b[] = Arrays.copyOfRange(bytes, place, lim);
	    bytes_used = lim;
	    return b;
	}
	return null;
    }

    public String getString() {
	byte b[] = getBytes();
	if (b != null)
	    return new String(b);
	return null;
    }

    public long getLong() {
	/* Returns 0 on failure. */
	long result = 0;
	if (bytes_used < bytes.length && bytes[bytes_used] == (byte)'l') {
	    boolean isNegative = false;
	    byte c = 0;
	    int place = bytes_used + 1;
	    for (; place < bytes.length; ++place) {
		c = bytes[place];
		if (c == (byte)' ')
		    break;
		else if (c == (byte)'-')
		    isNegative = true;
		else {
		    result *= 10;
		    result += c - (byte)'0';
		}
	    }
	    place += 1; // Move past the space

	    if (isNegative)
		result = -result;
	    bytes_used = place;
	}
	return result;
    }

    public boolean getBoolean() {
	boolean result = false;
	int place = bytes_used;

	if (place >= bytes.length)
	    return false;

	byte c = bytes[place];
	if (c == (byte)'t')
	    result = true;
	else if (c != (byte)'f')
	    return result;
	bytes_used = place + 1;

	return result;
    }
};
