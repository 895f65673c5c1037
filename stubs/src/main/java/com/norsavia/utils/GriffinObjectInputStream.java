/*
 * Stand-in for the platform's object stream (com.norsavia.utils.GriffinObjectInputStream) that
 * reads serialized link files.
 */
package com.norsavia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class GriffinObjectInputStream extends ObjectInputStream {

	public GriffinObjectInputStream(InputStream in) throws IOException {
		super(in);
	}
}
