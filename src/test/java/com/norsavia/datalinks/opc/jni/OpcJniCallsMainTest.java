/*
 * Runs `OpcJniCallsTest.main` with standard input holding a single newline, so any line read
 * returns at once, and with stdout and stderr captured in memory. The streams are restored in
 * `finally`, so a throwing `main` cannot leave later tests writing into the buffers. The checks
 * then look for the listed server ProgID, a browsed branch, one line of ten read values, exactly
 * two read failures and errors for tags 6 and 7, with no exception text.
 */
package com.norsavia.datalinks.opc.jni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class OpcJniCallsMainTest {

	@Test
	void mainRunsThroughItsCallsAgainstTheStandInBridge() {
		PrintStream out = System.out, err = System.err;
		InputStream in = System.in;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream("\n".getBytes()));
			System.setOut(new PrintStream(outBytes, true));
			System.setErr(new PrintStream(errBytes, true));
			OpcJniCallsTest.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		String output = outBytes.toString(), errors = errBytes.toString();
		assertTrue(output.contains("Matrikon.OPC.Simulation.1\n"), output);
		assertTrue(output.contains("+Bucket Brigade\n"), output);
		// the ten values read, the two "Read Error" items failing and the two "Write Error" items
		assertTrue(output.lines().anyMatch(l -> l.trim().split(" ").length == 10), output);
		// Splitting with limit −1 keeps trailing empty pieces, so the piece count minus one equals
		// the number of occurrences even when the text ends with the phrase.
		assertEquals(2, errors.split("Read failed", -1).length - 1, errors);
		assertTrue(errors.contains("Error with tag 6 :") && errors.contains("Error with tag 7 :"), errors);
		assertFalse(errors.contains("Exception"), errors);
	}
}
