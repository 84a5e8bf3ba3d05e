/*
 * Builds the tagged text format that bytereader parses, appending to a growable byte buffer whose
 * filled length is bytes_used; toString returns only that filled part. Each put method first
 * reserves room with need_length, then writes its tag, any decimal digits through ltoa, and the
 * payload.
 */
package org.lantenia.pd;

public class bytewriter {
    byte bytes[] = new byte[16384];
    int bytes_used = 0;
    private byte[] ltoa_tmp = null;
    
    public String toString() {
	return new String(bytes, 0, bytes_used);
    }

    private void need_length(int more) {
	/* Make sure bytes can hold (more) more bytes. */
	if (bytes_used + more >= bytes.length) {
	    // Grows to the needed size plus 16384 spare bytes, copying only the filled part.
	    byte tmp2[] = new byte[bytes_used + more + 16384];
	    System.arraycopy(bytes, 0, tmp2, 0, bytes_used);
	    bytes = tmp2;
	}
    }

    private int ltoa(byte buf[], int start_place, long num) {
	/* Returns new place. */
	int ndx = 0;

	if (ltoa_tmp == null) ltoa_tmp = new byte [30];

	int place = start_place;
	if (num < 0) {
	    num = -num;
	    buf[place++] = (byte)'-';
	}
	if (num == 0) {
	    buf[place++] = (byte)'0';
	    return place;
	}

	// Digits are stored from the end of ltoa_tmp backward, then copied forward. For 120,
	// tmp[27..29] end up holding '1','2','0' and ndx is 3.
	for (ndx = 0; ndx < ltoa_tmp.length && num != 0; ++ndx, num /= 10) {
	    int digit = (int)(num % 10) + (byte)'0';
	    ltoa_tmp[ltoa_tmp.length - (ndx + 1)] = (byte)digit;
	}

	/* Now pull them out backward. */
	while (ndx != 0) {
	    buf[place++] = ltoa_tmp[ltoa_tmp.length - ndx];
	    --ndx;
	}

	return place;
    }

    public void putBytes(byte b[]) {
	/* First part is byte count, then ' ', then bytes. */
	int len = b.length;
	int place = bytes_used;
	// The 35 extra bytes cover the tag, the length digits and the space.
	need_length(len + 35);
    
	bytes[place++] = (byte)'b';
	place = ltoa(bytes, place, len);
	bytes[place++] = (byte)' ';
	System.arraycopy(b, 0, bytes, place, len);
	place += len;

	bytes_used = place;
    }

    public void putString(String s) {
	if (s == null) s = "";
	byte b[] = s.getBytes();
	putBytes(b);
    }

    public void putLong(long num) {
	int place = bytes_used;
	need_length(35); // Must make room first to avoid realloc.
	bytes[place++] = (byte)'l';
	place = ltoa(bytes, place, num);
	bytes[place++] = (byte)' ';
	bytes_used = place;
    }

    public void putBoolean(boolean v) {
	need_length(3);
	if (v)
	    bytes[bytes_used++] = (byte)'t';
	else
	    bytes[bytes_used++] = (byte)'f';
    }
};
