/*
 * Stand-in for the platform's CSV writer (com.norsavia.utils.file.CsvFileWriterThread): appends one
 * time-stamped row per addRow call, a column per name, on its own thread.
 */
package com.norsavia.utils.file;

import com.norsavia.common.Data;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Logger;

public class CsvFileWriterThread extends Thread {

	private final File file;
	private final String[] columns;
	private final Logger logger;
	private final BlockingQueue<String> rows = new LinkedBlockingQueue<>();

	public CsvFileWriterThread(File file, String[] columns, Logger logger) {
		super("CsvFileWriter " + file.getName());
		setDaemon(true);
		this.file = file;
		this.columns = columns;
		this.logger = logger;
	}

	/** Values are looked up by column name; a missing one leaves its cell empty. */
	public void addRow(Map<String, Data> values) {
		StringBuilder row = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		for (String column : columns) {
			row.append(',');
			Data value = values.get(column);
			if (value != null)
				row.append(value.getValueType() == 0 ? String.valueOf(value.getDoubleValue()) : String.valueOf(value.getValue()));
		}
		rows.add(row.toString());
	}

	@Override
	public void run() {
		try {
			while (true) {
				String row = rows.take();
				boolean newFile = !file.exists() || file.length() == 0;
				try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
					if (newFile)
						out.println("Time," + String.join(",", columns));
					out.println(row);
				} catch (IOException ex) {
					logger.error("Error writing {}: {}", file, ex.getMessage());
				}
			}
		} catch (InterruptedException ex) {
			// stop writing
		}
	}
}
