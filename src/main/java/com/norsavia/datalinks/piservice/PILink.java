/*
 * Reads and writes PI tag values through a PIServiceClient that is connected lazily on the first
 * read or write. Connecting means opening the service with the login settings from the config and
 * creating one read group and one write group from the configured tag names. readTags matches the
 * returned values back to the requested tags by case-insensitive name, and writeTags reports each
 * successful write in a map keyed by tag name. Whenever a read or write throws, the client is
 * closed and set to null, so the next call reconnects and rebuilds both groups. closeLink tears
 * the client down without reporting errors.
 */
package com.norsavia.datalinks.piservice;

import com.norsavia.common.Data;
import com.norsavia.datalinks.AbstractDataLink;
import com.norsavia.datalinks.IDataLinkConfig;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.piservice.client.PIServiceClient;
import com.norsavia.datalinks.piservice.client.TagGroupInfo;
import com.norsavia.datalinks.piservice.client.TagGroupReadResult;
import com.norsavia.datalinks.piservice.client.TagGroupWriteResult;

import java.io.IOException;
import java.util.HashMap;

public class PILink extends AbstractDataLink {

	/**
	 * A null value means there is no open connection; both readTags and writeTags test it to
	 * decide whether to call setupClient.
	 */
	private PIServiceClient proxyClient;
	/**
	 * Both groups are filled by setupClient and reused on every later read and write until the
	 * client is dropped and rebuilt.
	 */
	private TagGroupInfo readGroup;
	private TagGroupInfo writeGroup;

	public PILink(IDataLinkConfig config) {
		super(config);
	}

	protected Data[] readTags(LinkTagInfo[] tags) throws Exception {
		try {
			if (proxyClient == null) {
				setupClient();
			}
			TagGroupReadResult result = proxyClient.readTagGroup(readGroup);
			Data[] retval = new Data[tags.length];
			// Results usually come back in request order, so each search starts just past the
			// previous match. For example, with request [A,B] and result names [B,A], A is found
			// at index 1, which moves the start to 2. B then finds nothing from index 2, and the
			// wrap-around pass over 0..1 finds it at index 0.
			int searchStartIdx = 0;
			for (int i = 0; i < tags.length; i++) {
				String[] resultTagNames = result.getTagNames();
				int searchIdx = searchStartIdx;
				int matchingIdx = -1;
				for (; searchIdx < resultTagNames.length; searchIdx++) {
					// if we found match, all is well
					if (resultTagNames[searchIdx].equalsIgnoreCase(tags[i].getLinkTagName())) {
						matchingIdx = searchIdx;
						break;
					}
				}
				if (matchingIdx < 0) {
					// we couldn't find a match, try the rest of the list
					// we already searched all elements from searchStartIdx onward
					for (searchIdx = 0; searchIdx < searchStartIdx && searchIdx < resultTagNames.length; searchIdx++) {
						// if we found match, all is well
						if (resultTagNames[searchIdx].equalsIgnoreCase(tags[i].getLinkTagName())) {
							matchingIdx = searchIdx;
							break;
						}
					}
				}
				if (matchingIdx < 0) {
					// we couldn't find a match in the entire list
					// mark as invalid with a placeholder numeric value
					logger.error("{} :  Invalid tag", tags[i].getLinkTagName());
					// A missing tag still gets a Data entry, so the returned array never has null
					// slots and keeps one entry per requested tag.
					retval[i] = new Data(System.currentTimeMillis(), -99999d, 2);
				} else {
					// we found a match
					retval[i] = result.getTagValues()[matchingIdx];
					// now begin next search from next index
					searchStartIdx = matchingIdx + 1;
				}
			}
			return retval;
		} catch (Exception ex) {
			logger.error("Error reading from PI service", ex);
			// The client is closed and dropped so the next read or write runs setupClient again,
			// and the exception is rethrown so the caller still sees the failure.
			if (proxyClient != null) {
				proxyClient.close();
			}
			proxyClient = null;
			throw ex;
		}
	}

	protected HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception {
		try {
			if (proxyClient == null) {
				setupClient();
			}
			TagGroupWriteResult result = proxyClient.writeTagGroup(writeGroup, tags, values);
			HashMap<String, Data> retval = new HashMap<String, Data>();
			// Tags whose write failed are only logged and left out of the map, so a caller tells
			// failure apart from success by the missing key.
			for (int i = 0; i < tags.length; i++) {
				if (result.isWriteSuccess(tags[i].getLinkTagName())) {
					// Two requested tags with the same link name share one key, so the later value
					// replaces the earlier one.
					retval.put(tags[i].getLinkTagName(), values[i]);
				} else {
					logger.error("Error writing to {}:{}",
							tags[i].getLinkTagName(),
							result.getErrorMessage(tags[i].getLinkTagName()));
				}
			}
			return retval;
		} catch (Exception ex) {
			logger.error("Error writing to PI service", ex);
			if (proxyClient != null) {
				proxyClient.close();
			}
			proxyClient = null;
			throw ex;
		}
	}

	/**
	 * The config is cast to the piservice PILinkConfig, so a link built with any other config type
	 * fails here with a ClassCastException on the first read or write.
	 */
	private void setupClient() throws IOException, Exception {
		PILinkConfig piConfig = (PILinkConfig) config;
		proxyClient = new PIServiceClient();
		proxyClient.connect(piConfig.getPiServer(),
				piConfig.isUseLogin(), piConfig.getAuthType(),
				piConfig.getLogin(), piConfig.getPassword(),
				piConfig.getDomain());

		// we only create a tag group if user specified any Tags
		int numReadTags = config.getReadTags().length;
		int numWriteTags = config.getWriteTags().length;
		if (numReadTags > 0) {
			String[] readTags = new String[numReadTags];
			for (int i = 0; i < numReadTags; i++) {
				readTags[i] = config.getReadTags()[i].getLinkTagName();
			}
			// now Create Tags Group
			readGroup = proxyClient.createTagGroup("ReadGroup", readTags);
			// Check Read Tags
			for (int i = 0; i < numReadTags; i++) {
				// An invalid tag is only logged and doesn't stop the connection; later reads then
				// fill that tag with the placeholder value because it has no match in the results.
				if (!readGroup.isValidTag(readTags[i])) {
					logger.error("{} : {}",
							readTags[i],
							readGroup.getTagError(readTags[i]));
				}
			}
		}
		if (numWriteTags > 0) {
			String[] writeTags = new String[numWriteTags];
			for (int i = 0; i < numWriteTags; i++) {
				writeTags[i] = config.getWriteTags()[i].getLinkTagName();
			}
			// now Create Tags Group
			writeGroup = proxyClient.createTagGroup("WriteGroup", writeTags);
			// Check Write Tags
			for (int i = 0; i < numWriteTags; i++) {
				if (!writeGroup.isValidTag(writeTags[i])) {
					logger.error("{} : {}",
							writeTags[i],
							writeGroup.getTagError(writeTags[i]));
				}
			}
		}
	}

	public void closeLink() {
		if (proxyClient != null) {
			try {
				// Errors from close are swallowed so shutting the link down never throws, and the
				// client is set to null either way.
				proxyClient.close();
			} catch (Exception ex) {
			}
		}
		proxyClient = null;
	}

}
