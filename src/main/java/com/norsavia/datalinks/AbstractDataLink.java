package com.norsavia.datalinks;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.histdb.client.InfluxDbInfo;
import com.norsavia.histdb.client.InfluxDbWriteClient;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.DataUpdateListener;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.WindowsServices;
import com.norsavia.utils.file.CsvFileWriterThread;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;

public abstract class AbstractDataLink implements IDataLink, DataUpdateListener {
	protected IDataLinkConfig config;
	protected Logger logger;
	protected GriffinMemDBConnection dbClient;
	protected TagInfo[] readTagInfos;
	protected LinkTagInfo[] readTags;
	protected String[] readVariableNames;
	protected String[] writeTagNames;
	protected String[] writeVariableNames;
	private final HashMap<String, LinkTagInfo> writeVariableLinkInfoMap = new HashMap<>();
	private final HashMap<String, Data> lastDCSWriteValues = new HashMap<>();
	private CsvFileWriterThread logWriter = null;

	

	private String linkName;
	protected InfluxDbWriteClient histClient;

	public AbstractDataLink(IDataLinkConfig config) {
		this.config = config;
	}

	@Override
	public IDataLinkConfig getLinkConfig() {
		return config;
	}

	@Override
	public void setLinkName(String name) {
		this.linkName = name;
	}

	/**
	 * Initializes the link and Griffin Database.
	 * 
	 * @param logger The logger to use
	 * @return False if the Griffin Database could not be initialized
	 */
	@Override
	public boolean initialize(Logger logger) {
		this.logger = logger;

		int readInterval = config.getReadInterval();
		if (readInterval > 0) {
			// Stays at Long.MAX_VALUE when the interval is 0 or less, so slow reads are then never
			// reported.
			maxReadDurationMs = readInterval * 1000L;
		}

		int readSampleValidPeriod = config.getReadValuesValidPeriodSeconds();
		readTags = config.getReadTags();
		readVariableNames = new String[readTags.length];
		readTagInfos = new TagInfo[readTags.length];

		for (int i = 0; i < readTags.length; i++) {
			readTagInfos[i] = new TagInfo(config.getReadTagsGroupName(), readTags[i].getVariableName(),
					readTags[i].getValueType(), readSampleValidPeriod, readTags[i].getDescription());
			readVariableNames[i] = readTags[i].getVariableName();
		}

		LinkTagInfo[] writeTags = config.getWriteTags();
		writeTagNames = new String[writeTags.length];
		writeVariableNames = new String[writeTags.length];
		for (int i = 0; i < writeTags.length; i++) {
			writeTagNames[i] = writeTags[i].getLinkTagName();
			writeVariableNames[i] = writeTags[i].getVariableName();
			// Keys are trimmed and lower-cased, the same as the lookup in dataUpdated.
			writeVariableLinkInfoMap.put(writeVariableNames[i].toLowerCase().trim(), writeTags[i]);
		}		

		// Connect to Griffin Database, register the read tags and publish the write tag descriptions
		try {
			initDBClient();
		} catch (Exception ex) {
			logger.fatal("Error intializing Griffin database with tags. {}", ex.getMessage(), ex);
			return false;
		}

		if (config.isLogWrites()) {
			logWriter = new CsvFileWriterThread(new File(config.getLogWritesFileName()), writeTagNames, logger);
			logWriter.start();
		}

		if (config.isSaveToHistoricalDb()) {
			// History is written only for a bucket that InfluxDbInfo recognizes.
			if (config.getHistoricalDbBucket() != null
					&& InfluxDbInfo.getBucketIndex(config.getHistoricalDbBucket()) >= 0) {
				try {
					initHistClient();
				} catch (Exception ex) {
					logger.fatal("Error intializing Timeseries database for bucket {}: {}",
							config.getHistoricalDbBucket(), ex.getMessage(), ex);
					// A history client failure is not fatal. With histClient null, readData skips
					// history.
					closeHistClient();
				}
			}
		}
		return true;
	}

	/**
	 * Initializes the client connection to the Griffin Database
	 */
	private void initDBClient() throws DBCallException, InterruptedException {

		boolean dbServerUp = false;
		while (!dbServerUp) {
			try {
				// Retries once per second for as long as getConnection throws IOException. An
				// interrupt propagates and makes initialize return false.
				dbClient = GriffinMemDBConnectionPool.getInstance().getConnection();
				dbServerUp = true;
			} catch (IOException ex) {
				logger.info("Waiting for the Griffin Database to be online.");
				Thread.sleep(1000);
			}
		}

		if (readTagInfos.length > 0) {
			dbClient.createTags(this.config.getReadTagsGroupName(), readTagInfos);
		}

		if (config.isCheckFrozenTags()) {
			if (!config.getFrozenStatusTag().trim().equals("")) {
				TagInfo[] miscTags = new TagInfo[1];
				miscTags[0] = new TagInfo(this.config.getReadTagsGroupName(), config.getFrozenStatusTag().trim(),
						(byte) 0, config.getReadInterval() * 2);
				dbClient.createTags(this.config.getReadTagsGroupName(), miscTags);
			}
		}
		
		publishWriteTagDescriptions(dbClient, config, logger);
	}

	/**
     * Writes tag descriptions to the in-memory database.
     * @param dbClient The opened Griffin connection.
     * @param config The data link config.
     * @param logger The logger.
     */
	public static void publishWriteTagDescriptions(

        GriffinMemDBConnection dbClient,

        IDataLinkConfig config,

        Logger logger) {

        ArrayList<String> names = new ArrayList<>();

        ArrayList<String> descriptions = new ArrayList<>();

        for (LinkTagInfo tag : config.getWriteTags()) {

            // Tags with an empty description or a blank variable name are skipped. Names and
            // descriptions are added in pairs, so their indexes line up.
            if (tag != null && !tag.getDescription().isEmpty() && !tag.getVariableName().trim().isEmpty()) {

                names.add(tag.getVariableName());

                descriptions.add(tag.getDescription());

            }

        }

        if (names.isEmpty()) {

            return;

        }

        try {

            dbClient.setTagDescriptions(

                    config.getWriteTagsGroupName(),

                    names.toArray(new String[0]),

                    descriptions.toArray(new String[0]));

        } catch (Exception ex) {

            // The logger may be null here because this method is static and public. A failure only
            // warns and does not stop initialization.
            if (logger != null) {

                logger.warn(

                        "Could not publish the write tag descriptions to the Griffin database: {}",

                        ex.getMessage());

            }

        }

    }

	/**
	 * Returns an open client connection to the Griffin Database, initializing it
	 * first, if necessary.
	 */
	private GriffinMemDBConnection getDBClient() throws Exception {
		// The connection is rebuilt lazily after closeDBClient has cleared it.
		if (dbClient == null) {
			initDBClient();
		}
		return dbClient;
	}

	/**
	 * Closes the connection to the Griffin Database
	 */
	private void closeDBClient() {
		if (dbClient != null) {
			dbClient.close();
			dbClient = null;
		}
	}

	/**
	 * Startup code that runs BEFORE entering the run loop. Can be overloaded in
	 * derived classes. This is where we set up the link to the datasource.
	 */
	public void initLink() {

	}

	/**
	 * Shutdown code that runs AFTER the run loop ends. Can be overloaded in derived
	 * classes. This is where we close the link to the datasource.
	 */
	public void closeLink() {

	}

	/**
	 * Checked at the top of each loop, so the loop ends after the current cycle.
	 */
	protected boolean stopLink = false;

	/**
	 * Starts the main loop that runs until the link is stopped. Reads or writes
	 * data to the Griffin Data according to the specified intervals.
	 */
	@Override
	public void start() {
		// Reads or writes count only when supported and at least one tag is configured.
		boolean doReads = config.isSupportsRead() && config.getReadTags() != null && config.getReadTags().length > 0;
		boolean doWrites = config.isSupportsWrite() && config.getWriteTags() != null
				&& config.getWriteTags().length > 0;
		if (!doReads && !doWrites) {
			logger.fatal("No read or write tags configured");
			return;
		}
		try {
			initLink();
			// When set, write tags are delivered through dataUpdated rather than polled on the
			// write interval.
			if (config.isUseSynchronousWrite()) {
				asyncWrites();
				
			} else if (config.isSupportsSyncRead() && config.isSupportsSyncWrite()) {
				syncReadAndWrites(doReads, doWrites);
			} else if (config.isSupportsRead()) {
				asyncReads();
			}
		} finally {
			closeLink();
			closeDBClient();
			closeHistClient();
		}
	}

	private void asyncReads() {
		// simple read loop
		while (!stopLink) {
			readData();
		}
	}

	private void syncReadAndWrites(boolean doReads, boolean doWrites) {
		// read/write loop, maintaining the intervals between reads/writes
		long lastReadTime = 0;
		long lastWriteTime = 0;

		while (!stopLink) {
			long curTime = new Date().getTime();

			// check if we have a read to do
			if (doReads) {
				long timeSinceRead = curTime - lastReadTime;
				// A zero lastReadTime makes the first loop read at once. Example: an interval of 5
				// reads when 5000 ms have passed.
				if (timeSinceRead >= config.getReadInterval() * 1000) {
					lastReadTime = curTime;
					readData();
				}
			}
			if (doWrites) {
				long timeSinceWrite = curTime - lastWriteTime;
				if (timeSinceWrite >= config.getWriteInterval() * 1000) {
					lastWriteTime = curTime;
					writeData();
				}
			}

			if (config.isCheckFailedLink()) {
				boolean allFailed = true;
				// Reports failure only if every enabled direction failed on its latest attempt.
				if (doReads && !readFailed) {
					allFailed = false;
				}
				if (doWrites && !writeFailed) {
					allFailed = false;
				}
				checkFailedLink(allFailed);
			}

			curTime = new Date().getTime();
			// Sleeps until the next due read or write, capped at 10 s. Example: a 2 s read
			// interval with the last read 300 ms ago sleeps 1700 ms. A due or overdue task gives a
			// sleep of zero or less, which skips the sleep.
			long sleepTime = 10000;
			if (doReads) {
				long nextReadTime = lastReadTime + config.getReadInterval() * 1000;
				if (sleepTime > (nextReadTime - curTime)) {
					sleepTime = nextReadTime - curTime;
				}
			}
			if (doWrites) {
				long nextWriteTime = lastWriteTime + config.getWriteInterval() * 1000;
				if (sleepTime > (nextWriteTime - curTime)) {
					sleepTime = nextWriteTime - curTime;
				}
			}
			if (sleepTime > 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
	}

	private void asyncWrites() {
		try {
			getDBClient().listenForUpdates(config.getWriteTagsGroupName(), writeVariableNames, this);
		} catch (Exception ex) {
			logger.fatal("Link write error: {}", ex.getMessage(), ex);
		}
	}

	/**
	 * Callback for tag updates. Invoked by the Griffin Database when one or more of
	 * the write tags change.
	 */
	public void dataUpdated(String groupName, String[] variableNames, Data[] variableValues) {
		try {

			LinkTagInfo[] dcsTags = new LinkTagInfo[variableNames.length];

			for (int i = 0; i < variableNames.length; i++) {
				// A name missing from the write config gives a null entry here.
				dcsTags[i] = writeVariableLinkInfoMap.get(variableNames[i].trim().toLowerCase());
			}
			checkAndWriteTags(dcsTags, variableValues);
			if (config.isCheckFailedLink()) {
				checkFailedLink(this.writeFailed);
			}
		} catch (Exception ex) {
			logger.error("Link write error: {}", ex.getMessage(), ex);
		}
	}

	/**
	 * Reads a list of underlying tagnames or IO addresses from the datasource. An
	 * array of Data objects that corresponds to the array of tagnames should be
	 * returned. If there is an error reading a value, the Data object should be set
	 * to Bad. Must be overriden in derived classes in order to implement actual
	 * data reading from the link endpoint.
	 * 
	 * @param tags The array of LinkTagInfo objects that contain the endpoint
	 *             references for each tag to read
	 * @return The array of Data objects that correspond to the read values. If
	 *         there are errors reading a value, the Data object should be set to
	 *         Bad.
	 */
	abstract protected Data[] readTags(LinkTagInfo[] tags) throws Exception;

	private long maxReadDurationMs = Long.MAX_VALUE;
	private boolean readFailed = false;

	/**
	 * Invokes readTags to read data from the source, writes the data to the
	 * Griffin Database and, if configured, to the historical database, checks for
	 * frozen tags and records whether all read values were bad.
	 */
	private void readData() {
		long startMs = System.currentTimeMillis();

		Data[] values = null;

		try {
			values = readTags(readTags);
			
			getDBClient().write(config.getReadTagsGroupName(), readVariableNames, values);

			if (config.isCheckFrozenTags()) {
				checkFrozenTags(readVariableNames, values);
			}
			
			if (histClient != null) {
				histClient.writeHistTags(config.getReadTagsGroupName(), readVariableNames, values);
			}
		} catch (Exception ex) {
			logger.error("Link read error: {}", ex.getMessage(), ex);
		}

		long elapsedMs = System.currentTimeMillis() - startMs;
		if (elapsedMs > maxReadDurationMs) {
			logger.error(
					"This data link is reading slower than its configured interval ({} seconds). The last read took {} seconds. "
							+ "Values may become invalid if they are not updated within {} seconds. This can be caused by network delays or a slow response from the data source.",
					config.getReadInterval(), elapsedMs / 1000, config.getReadValuesValidPeriodSeconds());
		}
		if (config.isCheckFailedLink()) {
			boolean allBad = true;
			// A null values array, meaning readTags or a later step threw before values was set,
			// counts as all bad, as does an empty array.
			if (values != null) {
				for (Data val : values) {
					if (!val.isBad()) {
						allBad = false;
						break;
					}
				}
			}
			this.readFailed = allBad;
		}

	}

	/**
	 * A convenience method for splitting a comma-separated list of tagnames
	 * 
	 * @param tagList The comma-delimited list of tagnames
	 * @return An array of separated tagnames
	 */
	public static String[] splitTagList(String tagList) {
		return TextUtils.tokenize(tagList, ',', -1, true);
	}

	private String[] tagsToCheckFrozen = null;
	private final HashMap<String, LinkedList<Data>> frozenCheckValues = new HashMap<>();


	/**
	 * Checks if the configured tags have stopped changing over the configured
	 * number of cycles. Updates the frozen status tag, if configured, and restarts
	 * the link if all checked tags are frozen and restarting is enabled.
	 * 
	 * @param tagNames The list of tagnames that was read from the datasource
	 * @param values   The list of values that was read
	 */
	private void checkFrozenTags(String[] tagNames, Data[] values) {
		if (values == null) {
			return;
		}
		// Parsed once, on the first check. Later config changes to the list are not picked up.
		if (tagsToCheckFrozen == null) {
			tagsToCheckFrozen = splitTagList(this.config.getFrozenTagsToCheck());
		}
		int numCyclesToCheck = this.config.getNumCyclesToCheckFrozen();
		int numTagsFrozen = 0;

		for (String tag : tagsToCheckFrozen) {
			for (int i = 0; i < tagNames.length; i++) {
				if (tag.equalsIgnoreCase(tagNames[i])) {
					// Bad values are neither stored nor counted, so a tag whose values are bad
					// this cycle does not count as frozen.
					if (!values[i].isBad()) {
						LinkedList<Data> histVals = this.frozenCheckValues.computeIfAbsent(tag,
								t -> new LinkedList<Data>());

						histVals.add(values[i]);
						// Keeps only the last numCyclesToCheck good values. Example: with 3 cycles
						// and values 5, 5, 5, the tag is frozen. A setting of 1 never reports
						// frozen, because isFrozen needs two values.
						while (histVals.size() > numCyclesToCheck) {
							histVals.remove();
						}
						if (histVals.size() == numCyclesToCheck && isFrozen(histVals)) {
							numTagsFrozen++;
						}
					}
					break;
				}
			}
		}
		// Every configured tag must be frozen. An empty list, or a name that is not among the read
		// tags, means the link is never reported frozen.
		boolean frozen = tagsToCheckFrozen.length > 0 && numTagsFrozen == tagsToCheckFrozen.length;

		if (!config.getFrozenStatusTag().trim().equals("")) {
			String[] writeTags = new String[1];
			writeTags[0] = config.getFrozenStatusTag().trim();
			Data[] writeValues = new Data[1];
			// Written after every read, as 1.0 or 0.0, so the status tag stays fresh within its
			// valid period.
			writeValues[0] = new Data(frozen ? 1.0 : 0.0);
			try {
				getDBClient().write(config.getReadTagsGroupName(), writeTags, writeValues);
			} catch (Exception ex) {
				this.closeDBClient();
				logger.error("Error writing to Griffin Database: {}", ex.getMessage(), ex);
			}
		}
		if (frozen && config.isRestartOnFrozenTags()) {
			restartLink();
		}
	}

	/**
	 * Restarts the link. The base implementation exits the process with status
	 * 10.
	 */
	@Override
	public void restartLink() {
		logger.info("Restarting Link");
		// Exit status 10 marks a requested restart.
		System.exit(10);
	}

	/**
	 * Detects if a list of values have not changed. This is used to determine if a
	 * tag is frozen
	 * 
	 * @param list The list of (previously read) tag values
	 * @return True if there is more than 1 value in the list and all the values are
	 *         identical
	 */
	public static boolean isFrozen(LinkedList<Data> list) {
		// Each later value is compared with the first, using the first value's type. Types outside
		// 0 to 3 are not compared, so such a list counts as frozen once it holds two values.
		if (list.size() < 2) {
			return false;
		}
		Iterator<Data> it = list.iterator();
		Data firstVal = it.next();
		while (it.hasNext()) {
			// value types: 0 double, 1 double array, 2 string, 3 string array
			switch (firstVal.getValueType()) {
			case 0:
				if (!DoubleMath.EqualTo(firstVal.getDoubleValue(), it.next().getDoubleValue())) {
					return false;
				}
				break;
			case 1:
				if (!Arrays.equals((double[]) firstVal.getValue(), (double[]) it.next().getValue())) {
					return false;
				}
				break;
			case 2:
				if (!Objects.equals(firstVal.getValue(), it.next().getValue())) {
					return false;
				}
				break;

			case 3:
				if (!Arrays.equals((String[]) firstVal.getValue(), (String[]) it.next().getValue())) {
					return false;
				}
				break;
			default:
				it.next();
				break;
			}
		}
		return true;
	}

	/**
	 * Detects if read values have failed, and restarts the link if they do.
	 */
	int numCyclesAllTagsAreBad = 0;

	/**
	 * Counts consecutive cycles in which everything failed. Any success resets the count.
	 */
	private void checkFailedLink(boolean allFailed) {
		if (allFailed) {
			numCyclesAllTagsAreBad++;
		} else {
			numCyclesAllTagsAreBad = 0;
		}
		// Example: with 3 configured, the third consecutive failed cycle triggers the action. A
		// setting of 0 or less triggers on every call.
		if (numCyclesAllTagsAreBad >= config.getNumCyclesToCheckFailed()) {
			logger.error("Link failure detected.");
			if (config.isRestartServicesOnFailedLink()) {
				String[] services = config.getServicesToRestartOnFailedLink();
				if (services != null && services.length > 0) {
					for (String service : services) {
						logger.error("Restarting service {}", service);
						try {
							// Stop and start are tried independently, so a failed stop still
							// attempts the start.
							WindowsServices.stopService(service);
						} catch (Exception ex) {
							logger.error(ex);
						}
						try {
							WindowsServices.startService(service);
						} catch (Exception ex) {
							logger.error(ex);
						}
					}
				}
			}
			if (config.isRestartOnFailedLink()) {
				restartLink();
			}
			// Reached only when restartLink returns; the base implementation exits the process.
			// After an action, a full run of failed cycles is needed before it triggers again.
			numCyclesAllTagsAreBad = 0;
		}
	}

	/**
	 * Writes a list of values to a list of tagnames or IO addresses. Returns a map
	 * of the tags that were written successfully with their values. Must be
	 * overridden in a derived class in order to write data to the link point.
	 * 
	 * @param tags   The tags to write
	 * @param values The values to write
	 * @return A map of the tags that successfully wrote to their values
	 */
	abstract protected HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception;

	private boolean writeFailed = false;

	private boolean sameWriteValuesAsPrevious(LinkTagInfo[] tags, Data[] values) {
		for (int i = 0; i < tags.length; i++) {
			// Looks up by trimmed, lower-cased link tag name. Any tag with no recorded value
			// forces a write, while an empty tag array counts as unchanged.
			Data previousData = lastDCSWriteValues.get(tags[i].getLinkTagName().trim().toLowerCase());
			if (previousData == null) {
				return false;
			}
			if (!values[i].isSameValueStatusTime(previousData, true)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks values that are going to be written for max/min and delta. If they are
	 * out of range the values are clamped to the min or max. Delta checking is done
	 * against the current DCS values.
	 * 
	 * @param wrtTagInfs The list of LinkTagInfos for the values to check
	 * @param values     The list of values to check
	 */
	private void checkAndWriteTags(LinkTagInfo[] wrtTagInfs, Data[] values) {
		ArrayList<LinkTagInfo> tagsToReadForDeltaCheckList = new ArrayList<LinkTagInfo>();
		ArrayList<Integer> tagIndexForDeltaCheck = new ArrayList<Integer>();
		for (int i = 0; i < wrtTagInfs.length; i++) {
			// Only good, non-bad double values (type 0) are clamped. Clamping changes the caller's
			// Data objects in place. The range clamp runs first, so the delta check sees the
			// clamped value.
			if (wrtTagInfs[i].getValueType() == 0
					&& values[i].isBad() == false && DoubleMath.IsBad(values[i].getDoubleValue()) == false) {

				if (wrtTagInfs[i].enableRangeCheck) {
					if (wrtTagInfs[i].getMinValue() > values[i].getDoubleValue()) {
						logger.warn("Tag value {} for {}({}) trimmed to min value {}", values[i].getDoubleValue(),
								wrtTagInfs[i].variableName, wrtTagInfs[i].linkTagName, wrtTagInfs[i].getMinValue());
						values[i].setDoubleValue(wrtTagInfs[i].getMinValue());
					} else if (wrtTagInfs[i].getMaxValue() < values[i].getDoubleValue()) {
						logger.warn("Tag value {} for {}({}) trimmed to max value {}", values[i].getDoubleValue(),
								wrtTagInfs[i].variableName, wrtTagInfs[i].linkTagName, wrtTagInfs[i].getMaxValue());
						values[i].setDoubleValue(wrtTagInfs[i].getMaxValue());
					}
				}

				if (wrtTagInfs[i].enableDeltaCheck) {
					tagsToReadForDeltaCheckList.add(wrtTagInfs[i]);
					tagIndexForDeltaCheck.add(i);
				}
			}
		}
		if (tagsToReadForDeltaCheckList.isEmpty() == false) {
			try {

				Data[] currentBiasVals = null;
				int numTagsToCheck = tagsToReadForDeltaCheckList.size();
				// The reference for the delta check is the endpoint's current value, read back
				// through readTags. If that read throws, or returns a bad value for the tag, the
				// last successfully written value is used instead.
				try {
					currentBiasVals = readTags(tagsToReadForDeltaCheckList.toArray(new LinkTagInfo[numTagsToCheck]));
				} catch (Exception ex) {
					// use the last set values
				}
				for (int i = 0; i < numTagsToCheck; i++) {
					int idx = tagIndexForDeltaCheck.get(i);
					String tagName = tagsToReadForDeltaCheckList.get(i).getLinkTagName();
					Data curVal = null;
					if (currentBiasVals != null && currentBiasVals[i].isBad() == false) {
						curVal = currentBiasVals[i];
					} else if (lastDCSWriteValues.containsKey(tagName.trim().toLowerCase())) {
						curVal = lastDCSWriteValues.get(tagName.trim().toLowerCase());

					}
					// With no reference value at all, no delta limit is applied. Example: current
					// 50, max delta 5, requested 62 becomes 55, and requested 40 becomes 45.
					if (curVal != null) {
						double delta = values[idx].getDoubleValue() - curVal.getDoubleValue();
						if (Math.abs(delta) > wrtTagInfs[idx].getMaxDelta()) {
							double prevVal = values[idx].getDoubleValue();
							if (delta > 0) {
								values[idx].setDoubleValue(
										curVal.getDoubleValue() + wrtTagInfs[idx].getMaxDelta());

							} else {
								values[idx].setDoubleValue(
										curVal.getDoubleValue() - wrtTagInfs[idx].getMaxDelta());
							}
							logger.warn("Tag value {} for {}({}) trimmed to max delta value {}", prevVal,
									wrtTagInfs[idx].variableName, wrtTagInfs[idx].linkTagName, values[idx].getDoubleValue());
						}
					}
				}
			} catch (Exception ex) {
				logger.error("Error doing delta check", ex);
			}
		}

		HashMap<String, Data> successWrites = null;
		try {
			// With writeOnlyIfValueChanged set and nothing changed since the last successful write,
			// writeTags is skipped, and the skip does not count as a failed write.
			if (config.isWriteOnlyIfValueChanged() == false || sameWriteValuesAsPrevious(wrtTagInfs, values) == false) {
				successWrites = writeTags(wrtTagInfs, values);
			} else {
				writeFailed = false;
				return;
			}
		} catch (Exception ex) {
			writeFailed = true;
			logger.error("Link write error: {}", ex.getMessage(), ex);
			// A throwing write returns before lastDCSWriteValues or the CSV log are updated.
			return;
		}

		writeFailed = (wrtTagInfs.length > 0 && (successWrites == null || successWrites.isEmpty()));

		if (successWrites != null) {
			for (Map.Entry<String, Data> entry : successWrites.entrySet()) {
				// Keys are normalized the same way as the lookups in sameWriteValuesAsPrevious and
				// the delta fallback, so case and padding differences still match.
				lastDCSWriteValues.put(entry.getKey().toLowerCase().trim(), entry.getValue());
			}
		}
		if (logWriter != null && successWrites != null) {
			logWriter.addRow(successWrites);
		}
	}

	/**
	 * Checks the write sync tag, if configured, then reads the write tag values
	 * from the Griffin Database and writes them to the DCS.
	 */
	private void writeData() {

		String writeSyncTagName = config.getWriteSyncTagName();
		if (writeSyncTagName != null && writeSyncTagName.trim().equals("") == false) {
			try {
				Data[] syncVal;
				String[] tags = new String[1];
				tags[0] = writeSyncTagName;
				syncVal = getDBClient().read(config.getWriteTagsGroupName(), tags);
				// A write happens only when the sync tag is good and at least 0.1. It is reset to
				// 0.0 before writing, so the next write waits for a new signal. If the reset
				// fails, this cycle is skipped.
				if (syncVal[0].isBad()) {
					logger.error("Write Sync Tag {} is bad. Skipping write to DCS", writeSyncTagName);
					return;
				} else if (syncVal[0].getDoubleValue() < 0.1) {
					logger.error("Write Sync Tag {}  is {}. Skipping write to DCS", writeSyncTagName,
							syncVal[0].getDoubleValue());
					return;
				}
				// reset sync tag
				syncVal[0].setDoubleValue(0.0);
				getDBClient().write(config.getWriteTagsGroupName(), tags, syncVal);
			} catch (Exception ex) {
				logger.error("Error reading/writing sync tag: {}", ex.getMessage(), ex);
				logger.error("Skipping write to DCS");
				return;
			}
		}

		Data[] values;
		try {
			values = getDBClient().read(config.getWriteTagsGroupName(), writeVariableNames);
		} catch (Exception ex) {
			// error reading from the Griffin Database
			closeDBClient();
			logger.error("Error reading from Griffin Database {}", ex.getMessage(), ex);
			return;
		}

		LinkTagInfo[] wrtTagInfs = config.getWriteTags();

		checkAndWriteTags(wrtTagInfs, values);

	}

	/**
	 * Sets an internal flag that causes the main loop to end.
	 */
	@Override
	public void stop() {
		stopLink = true;
	}

	/**
	 * Initialize the client connection to the influx db
	 */
    private void initHistClient() throws IOException  
    {
        // A client that already exists is closed before it is replaced.
        if (histClient != null)
            histClient.close();
        
        histClient = new InfluxDbWriteClient(config.getHistoricalDbBucket());
    }

	private void closeHistClient() {
		if (histClient != null) {
			histClient.close();
		}
		histClient = null;
	}

}
