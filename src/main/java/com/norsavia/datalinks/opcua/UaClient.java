/*
 * Connects to one OPC UA server through Eclipse Milo and moves tag values between it and the
 * application's Data objects. The constructor parses a 'Policy (Mode)' security string, picks a
 * matching endpoint, builds the Milo client on its own daemon thread under a time limit and then
 * connects; close() disconnects and clears the client. getNodeInfo finds tags by dotted path by
 * browsing down from the root folder, and browse lists one node's children. read and write both
 * call resolveNodes first, which reads each node's browse name, data type and value rank to settle
 * its builtin type and Data value type. They then read or write in batches sized by the server's
 * reported operation limits. The connected client, the cached batch size, the cached data type
 * tree and the retry timers persist across calls, and each NodeInfo keeps its own resolution state
 * between them.
 */
package com.norsavia.datalinks.opcua;

import com.norsavia.common.Data;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.utils.GriffinLogger;

import java.lang.reflect.Array;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.milo.opcua.sdk.client.DataTypeTreeBuilder;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.core.DataTypeTree;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.NamespaceTable;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.XmlElement;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;
import org.eclipse.milo.opcua.stack.core.util.ConversionUtil;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;

/**
 * An instance holds one session from construction until close(); every method that talks to the
 * server goes through the client field, so it needs an instance that has not been closed.
 */
public class UaClient {

    private static final String APPLICATION_NAME = "Griffin AI Toolkit OPC UA Client";
    private static final String PRODUCT_URI = "urn:Griffin:OPCUA:Client";

    /**
     * Session lifetime requested from the server; after close() fails, the server drops the
     * session once this much idle time has passed.
     */
    private static final int SESSION_TIMEOUT_MS = 30_000;
    /**
     * Number of missed keep-alive replies Milo tolerates before it treats the connection as lost.
     */
    private static final int KEEP_ALIVE_FAILURES_ALLOWED = 3;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Upper bound on OpcUaClient.create, which includes fetching the endpoint list, enforced by
     * createWithTimeout rather than by Milo.
     */
    private static final long CREATE_WAIT_TIMEOUT_MS = 30_000;
    /**
     * Upper bound on waiting for the connect future in the constructor, separate from the socket
     * connect timeout above.
     */
    private static final long CONNECT_WAIT_TIMEOUT_MS = 30_000;
    /**
     * Kept short so close() does not stall the caller for long when the server is gone.
     */
    private static final long DISCONNECT_WAIT_TIMEOUT_MS = 5_000;
    /**
     * Package-visible default for the per-request timeout given to Milo; getMaxNodesPerOperation
     * also uses it as its own wait on the limits read.
     */
    static final long DEFAULT_REQUEST_TIMEOUT_MS = 15_000;

    /**
     * Batch size used when the server reports no smaller positive limit; the effective size is the
     * lowest of this, MaxNodesPerRead and MaxNodesPerWrite.
     */
    private static final int DEFAULT_MAX_NODES_PER_OPERATION = 500;

    /**
     * After a failed resolution a node is not re-read until this many milliseconds have passed, so
     * a broken tag costs one attribute read per minute rather than one per poll.
     */
    private static final long RESOLVE_RETRY_INTERVAL_MS = 60_000;

    /**
     * Cap on BrowseNext calls for a single node, so a server that keeps returning continuation
     * points cannot hold a browse open without end.
     */
    private static final int MAX_BROWSE_CONTINUATIONS = 10_000;

    /**
     * Minimum gap between namespace table re-reads that toLocalNodeId triggers.
     */
    private static final long NAMESPACE_REFRESH_INTERVAL_MS = 60_000;

    /**
     * Minimum gap between attempts to build the data type tree after a failed build.
     */
    private static final long DATA_TYPE_TREE_RETRY_INTERVAL_MS = 60_000;

    /**
     * Group 1 is the text before an optional trailing parenthesised part and group 2 is the text
     * inside the parentheses: "Basic256Sha256 (SignAndEncrypt)" gives "Basic256Sha256" and
     * "SignAndEncrypt", while "None" gives "None" and null.
     */
    private static Pattern secModePattern;

    static {
        // Adds the BouncyCastle provider at the highest priority only when no provider named "BC"
        // is registered, so loading this class next to other code that registers it adds no second
        // copy.
        if (Security.getProvider("BC") == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }

        secModePattern = Pattern.compile("^(.*?)\\s*(?:\\((.*?)\\))?$");
    }

    /**
     * Null before creation succeeds and again after close(); package-visible, so other classes in
     * this package can reach the Milo client directly.
     */
    OpcUaClient client;
    Logger logger;
    private final String endpointUrl;
    /**
     * Zero means the batch size is not known yet; getMaxNodesPerOperation fills it on first use
     * and keeps it for the life of the instance.
     */
    private int maxNodesPerOperation = 0;
    /**
     * Epoch milliseconds before which refreshNamespaceTable refuses to re-read the table.
     */
    private long nextNamespaceRefreshTime = 0;
    /**
     * Built lazily by getDataTypeTree and kept once a build succeeds; stays null while builds
     * fail.
     */
    private DataTypeTree dataTypeTree;
    /**
     * Epoch milliseconds before which getDataTypeTree does not try another build.
     */
    private long nextDataTypeTreeAttemptTime = 0;

    /**
     * Create an OPC UA 'client' object that can be used to read/write to the specified end point
     * url using the provided credentials.
     *
     * @param endpointURL The endpoint to connect to
     * @param security The security mode in the format 'Policy (MessageSecurityMode)'
     * @param user The user name to login as (empty for anonymous login)
     * @param pass The password to use (or null to connect anonymously)
     * @throws java.lang.Exception Re-thrown from the underlying calls - the message describes which
     * stage failed
     */
    public UaClient(String endpointURL, String security, String user, String pass, Logger logger) throws Exception {
        // Uses DEFAULT_REQUEST_TIMEOUT_MS as the request timeout; everything else is done by the
        // other constructor.
        this(endpointURL, security, user, pass, logger, DEFAULT_REQUEST_TIMEOUT_MS);
    }

    /**
     * Create an OPC UA 'client' object that can be used to read/write to the specified end point
     * url using the provided credentials.
     *
     * @param endpointURL The endpoint to connect to
     * @param security The security mode in the format 'Policy (MessageSecurityMode)'
     * @param user The user name to login as (empty for anonymous login)
     * @param pass The password to use (or null to connect anonymously)
     * @param requestTimeoutMs How long any reader or writer may wait for a server reply before the
     * request is abandoned.
     * @throws java.lang.Exception Re-thrown from the underlying calls - the message describes which
     * stage failed
     */
    public UaClient(String endpointURL, String security, String user, String pass, Logger logger, long requestTimeoutMs) throws Exception {
        this.logger = logger;
        this.endpointUrl = endpointURL;

        // The key pair object is initialised before create runs, because the configuration lambda
        // below reads its application URI, key pair and certificate.
        ClientKeyPair clientKeyPair = new ClientKeyPair();
        clientKeyPair.initialize();
        try {
            // OpcUaClient.create fetches the server's endpoints from this URL, passes them to the
            // selector lambda and then builds the configuration; the whole call runs under
            // createWithTimeout's 30-second limit.
            client = createWithTimeout(endpointURL, () -> OpcUaClient.create(endpointURL,
                    endpoints -> {
                        // selectBestEndpoint throws a RuntimeException when the configured policy
                        // is not offered; that failure surfaces from create and is rewrapped by
                        // the catch below.
                        return selectBestEndpoint(endpoints, security, endpointURL, logger);
                    },
                    configBuilder -> {

                        configBuilder.setApplicationName(
                                LocalizedText.english(APPLICATION_NAME));

                        // The application URI comes from the same object as the certificate it is
                        // used with.
                        configBuilder.setApplicationUri(clientKeyPair.getApplicationUri());
                        configBuilder.setProductUri(PRODUCT_URI);

                        configBuilder.setKeyPair(clientKeyPair.getKeyPair());
                        configBuilder.setCertificate(clientKeyPair.getCertificate());

                        configBuilder.setSessionName(() ->
                                APPLICATION_NAME
                        );
                        configBuilder.setSessionTimeout(Unsigned.uint(SESSION_TIMEOUT_MS));
                        configBuilder.setKeepAliveFailuresAllowed(Unsigned.uint(KEEP_ALIVE_FAILURES_ALLOWED));
                        configBuilder.setConnectTimeout(Unsigned.uint(CONNECT_TIMEOUT_MS));
                        configBuilder.setRequestTimeout(Unsigned.uint(requestTimeoutMs));

                        // Username login needs a non-empty user and a non-null password; an empty
                        // password with a user name still logs in by name, while a null password
                        // or empty user falls back to anonymous.
                        if (user != null && pass != null && !user.isEmpty()) {
                            configBuilder.setIdentityProvider(
                                    new UsernameProvider(user, pass)
                            );
                        } else {
                            configBuilder.setIdentityProvider(
                                    new AnonymousProvider()
                            );
                        }
                        return configBuilder.build();
                    }));
        } catch (Exception ex) {

            // Leaves the field null so the object holds no half-built client; close() is not
            // needed here because nothing was created.
            this.client = null;

            // describeException unwraps the ExecutionException from the creation future, so the
            // message names the real cause rather than the wrapper.
            throw new Exception("Unable to create an OPC UA client for " + endpointURL + ": " + describeException(ex), ex);
        }

        try {
            // If connect fails or exceeds 30 seconds, close() disconnects the client that create
            // already built before the error is rethrown.
            this.client.connect().get(CONNECT_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            close();
            throw new Exception("Unable to connect to the OPC UA server at " + endpointURL + ": " + describeException(ex), ex);
        }

    }

    private static OpcUaClient createWithTimeout(String endpointURL, Callable<OpcUaClient> creator) throws Exception {
        // The thread is a daemon and carries the endpoint URL in its name, so a create call that
        // never returns cannot keep the JVM alive and can be identified in thread dumps.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "OPCUA-connect-" + endpointURL);
            thread.setDaemon(true);
            return thread;
        });

        try {
            Future<OpcUaClient> pending = executor.submit(creator);
            try {
                // On a timeout, interruption or creation failure the task is cancelled with
                // interruption and the original exception is rethrown; a failed create arrives as
                // an ExecutionException.
                return pending.get(CREATE_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                pending.cancel(true);
                throw ex;
            }
        } finally {
            // The executor serves one task only, so it is shut down in every case, including after
            // success.
            executor.shutdownNow();
        }
    }

    /**
     * Picks the endpoint for the configured 'Policy (Mode)' string: the first endpoint whose
     * policy name and, when given, mode match case-insensitively wins. A policy other than None
     * that no endpoint offers is an error. For a None policy the fallbacks are the first endpoint
     * whose policy is None, and failing that the first endpoint of any kind, each logged as a
     * warning. The chosen endpoint's host is then replaced by the configured one when they differ.
     */
    private static Optional<EndpointDescription> selectBestEndpoint(List<EndpointDescription> endpoints, String secOption, String configuredUrl, Logger logger) throws RuntimeException {
        Matcher smMatcher = secModePattern.matcher(secOption);

        // These defaults apply when the pattern does not match the option at all: policy None and
        // any mode.
        String secPolicy = "None";
        String secMode = null;
        if (smMatcher.matches()) {
            secPolicy = smMatcher.group(1);
            if (secPolicy != null) {
                secPolicy = secPolicy.trim();
                // A blank policy such as " (Sign)" is treated as None.
                if (secPolicy.isEmpty()) {
                    secPolicy = "None";
                }
            } else {
                secPolicy = "None";
            }
            // A null mode means any mode of the chosen policy is acceptable.
            secMode = smMatcher.group(2);
            if (secMode != null) {
                secMode = secMode.trim();
                if (secMode.isEmpty()) {
                    secMode = null;
                }
            }
        }

        EndpointDescription selected = null;
        EndpointDescription noneSp = null;
        for (EndpointDescription endpoint : endpoints) {
            String spUri = endpoint.getSecurityPolicyUri();
            String sm = endpoint.getSecurityMode().name();
            // The policy name is the part of the policy URI after '#'; a URI without '#' yields
            // "", which never equals the non-empty requested policy.
            String sp = spUri.contains("#") ? spUri.substring(spUri.indexOf('#') + 1) : "";

            // The loop stops at the first full match; noneSp only remembers the first None
            // endpoint seen before that point.
            if (sp.equalsIgnoreCase(secPolicy)
                    && (secMode == null || sm.equalsIgnoreCase(secMode))) {
                selected = endpoint;
                break;
            } else if (sp.equalsIgnoreCase("none") && noneSp == null) {
                noneSp = endpoint;
            }
        }

        if (selected == null) {
            // A secured policy that the server lacks is never downgraded: the connection attempt
            // fails instead.
            if (!secPolicy.equalsIgnoreCase("none")) {
                throw new RuntimeException("The OPC UA server at " + configuredUrl
                        + " does not offer the configured security policy '" + secOption + "'");
            }
            // This branch is reached only with policy None and a mode that matched nothing, as in
            // "None (Sign)" against a server whose None endpoints all have mode None.
            if (noneSp != null) {
                selected = noneSp;
                logWarn(logger, "The OPC UA server at " + configuredUrl
                        + " does not offer the configured security policy '" + secOption
                        + "'. Falling back to an unsecured endpoint.");
            } else {
                // With an empty endpoint list there is nothing to fall back to; otherwise the
                // first listed endpoint is used, whatever its security.
                if (endpoints.isEmpty()) {
                    throw new RuntimeException("The OPC UA server at " + configuredUrl + " returned no endpoints");
                }
                selected = endpoints.get(0);
                logWarn(logger, "The OPC UA server at " + configuredUrl
                        + " does not offer the configured security policy '" + secOption
                        + "'. Falling back to " + selected.getSecurityPolicyUri()
                        + " (" + selected.getSecurityMode().name() + ").");
            }
        }

        // The selector must return an Optional; it is never empty here, because every path without
        // a choice throws.
        return Optional.of(useConfiguredHost(selected, configuredUrl, logger));
    }

    /**
     * Servers often advertise an endpoint URL containing a host name that only resolves inside
     * their own network. This method keeps the advertised security settings but swaps in the host
     * from the URL the user configured. Any failure while parsing or rewriting is logged, and the
     * advertised endpoint is used unchanged.
     */
    private static EndpointDescription useConfiguredHost(
            EndpointDescription endpoint,
            String configuredUrl,
            Logger logger) {

        try {
            String configuredHost = EndpointUtil.getHost(configuredUrl);
            // A configured URL whose host cannot be extracted gives no replacement, so the
            // endpoint is returned as advertised.
            if (configuredHost == null || configuredHost.trim().isEmpty()) {
                return endpoint;
            }

            String advertisedHost = EndpointUtil.getHost(endpoint.getEndpointUrl());
            // Hosts are compared case-insensitively, so differing only in letter case does not
            // trigger a rewrite.
            if (configuredHost.equalsIgnoreCase(advertisedHost)) {
                return endpoint;
            }

            logInfo(logger, "The OPC UA server advertised the endpoint " + endpoint.getEndpointUrl()
                    + ". Connecting to the configured host " + configuredHost + " instead.");
            return EndpointUtil.updateUrl(endpoint, configuredHost);
        } catch (Exception ex) {
            logWarn(logger, "Unable to apply the configured host to the endpoint URL "
                    + endpoint.getEndpointUrl() + ": " + describeException(ex));
            return endpoint;
        }
    }

    /**
     * The static helpers are called both from instance methods and from static ones such as
     * selectBestEndpoint, so a missing logger falls back to the shared static GriffinLogger
     * instead of failing.
     */
    private static void logInfo(Logger logger, String message) {
        if (logger != null) {
            logger.info(message);
        } else {
            GriffinLogger.info(message);
        }
    }

    private static void logWarn(Logger logger, String message) {
        if (logger != null) {
            logger.warn(message);
        } else {
            GriffinLogger.warn(message);
        }
    }

    private static void logError(Logger logger, String message) {
        if (logger != null) {
            logger.error(message);
        } else {
            GriffinLogger.error(message);
        }
    }

    private static void logError(Logger logger, String message, Throwable ex) {
        if (logger != null) {
            logger.error(message, ex);
        } else {
            GriffinLogger.error(message, ex);
        }
    }

    /**
     * Turns an exception into a short message for logs and rethrown errors. One level of
     * ExecutionException is unwrapped; the cause's message is used, or its simple class name when
     * the message is blank. For example, a TimeoutException with no message from a future's get
     * gives "TimeoutException".
     */
    static String describeException(Throwable ex) {
        if (ex == null) {
            return "unknown error";
        }

        Throwable cause = ex instanceof ExecutionException && ex.getCause() != null ? ex.getCause() : ex;
        String message = cause.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return cause.getClass().getSimpleName();
        }

        return message;
    }

    /**
     * Returns the batch size for reads and writes. The first call reads the server's
     * MaxNodesPerRead and MaxNodesPerWrite and keeps the smallest positive value below 500.
     * Example: limits of 100 and 0 give 100, and limits of 1000 and 2000 give 500. The field is
     * set to 500 before the read, so when the read fails the default is both returned and cached,
     * and the server is never asked again.
     */
    private int getMaxNodesPerOperation() {
        if (maxNodesPerOperation > 0) {
            return maxNodesPerOperation;
        }

        maxNodesPerOperation = DEFAULT_MAX_NODES_PER_OPERATION;
        try {
            List<DataValue> limits = client
                    .readValues(0.0, TimestampsToReturn.Neither, Arrays.asList(
                            Identifiers.Server_ServerCapabilities_OperationLimits_MaxNodesPerRead,
                            Identifiers.Server_ServerCapabilities_OperationLimits_MaxNodesPerWrite))
                    .get(DEFAULT_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (limits != null) {
                for (DataValue limit : limits) {
                    // A limit that is missing, not Good or empty leaves the current size
                    // unchanged.
                    if (limit == null || !limit.getStatusCode().isGood() || limit.getValue() == null) {
                        continue;
                    }

                    Object value = limit.getValue().getValue();
                    // Only UInteger values count, the type these two properties carry; anything
                    // else is ignored.
                    if (!(value instanceof UInteger)) {
                        continue;
                    }

                    long serverLimit = ((UInteger) value).longValue();
                    if (serverLimit > 0 && serverLimit < maxNodesPerOperation) {
                        // The cast cannot overflow because serverLimit is already below the
                        // current size, which is at most 500.
                        maxNodesPerOperation = (int) serverLimit;
                    }
                }
            }
        } catch (Exception ex) {

            logInfo(logger, "The OPC UA server at " + endpointUrl
                    + " did not report its operation limits. Reads and writes will be sent in batches of "
                    + maxNodesPerOperation + ".");
        }

        return maxNodesPerOperation;
    }

    /**
     * Browse for all the children of the specified parent
     *
     * @param parent The parent to perform a query on (null for the top level)
     * @return All the discovered elements
     * @throws java.lang.Exception Re-thrown from underlying calls.
     */
    public NodeInfo[] browse(NodeInfo parent) throws Exception {
        // A NodeInfo with no parent, reference or id is passed on for the top-level browse, as the
        // javadoc's null case describes.
        if (parent == null) {
            parent = new NodeInfo(null, null, null);
        }

        List<ReferenceDescription> references = browseAll(parent.getUaNodeId());
        ArrayList<NodeInfo> retlist = new ArrayList<>(references.size());
        for (ReferenceDescription rd : references) {
            // References whose node id cannot be mapped to this server are dropped, so the result
            // can be shorter than what the server returned.
            NodeInfo node = toNodeInfo(parent, rd);
            if (node != null) {
                retlist.add(node);
            }
        }

        return retlist.toArray(new NodeInfo[0]);
    }

    private NodeInfo toNodeInfo(NodeInfo parent, ReferenceDescription rd) {
        NodeId nodeId = toLocalNodeId(rd);
        return nodeId == null ? null : new NodeInfo(parent, rd, nodeId);
    }

    /**
     * Turns a reference's ExpandedNodeId into a NodeId through the client's namespace table. If
     * that fails for a local id, a namespace may have been added since the table was read. In that
     * case the table is re-read at most once per minute and the conversion retried. Ids that name
     * another server are not retried. A null result is logged, and callers skip the reference.
     */
    private NodeId toLocalNodeId(ReferenceDescription rd) {
        NodeId nodeId = rd.getNodeId().toNodeId(client.getNamespaceTable()).orElse(null);

        if (nodeId == null && rd.getNodeId().isLocal()) {
            NamespaceTable refreshed = refreshNamespaceTable();
            if (refreshed != null) {
                nodeId = rd.getNodeId().toNodeId(refreshed).orElse(null);
            }
        }

        if (nodeId == null) {
            logWarn(logger, "The OPC UA server at " + endpointUrl
                    + " returned the node " + (rd.getBrowseName() == null ? "" : rd.getBrowseName().getName())
                    + " with the id " + rd.getNodeId().toParseableString()
                    + ", which does not name a node on this server. It will not be listed.");
        }

        return nodeId;
    }

    private NamespaceTable refreshNamespaceTable() {
        long now = System.currentTimeMillis();
        // Throttled calls return null, which toLocalNodeId treats the same as a failed read.
        if (now < nextNamespaceRefreshTime) {
            return null;
        }
        // The next allowed time is set before the read, so a failing read also waits the full
        // interval instead of being repeated on every unmapped reference.
        nextNamespaceRefreshTime = now + NAMESPACE_REFRESH_INTERVAL_MS;

        try {
            return client.readNamespaceTable();
        } catch (Exception ex) {
            logWarn(logger, "Unable to re-read the namespace table of the OPC UA server at "
                    + endpointUrl + ": " + describeException(ex));
            return null;
        }
    }

    /**
     * Collects every forward reference of the node, of any reference type including subtypes, to
     * Objects, Variables and Views only; methods and type nodes are left out. The first Browse
     * result is followed by BrowseNext calls until the server stops returning a continuation point
     * or the cap is hit. A bad status on any page throws and abandons the browse.
     */
    private List<ReferenceDescription> browseAll(NodeId nodeId) throws Exception {
        BrowseDescription browse = new BrowseDescription(
                nodeId,
                BrowseDirection.Forward,
                Identifiers.References,
                true,
                Unsigned.uint(NodeClass.Object.getValue()
                        | NodeClass.Variable.getValue()
                        | NodeClass.View.getValue()),
                Unsigned.uint(BrowseResultMask.All.getValue())
        );

        // Waits on the future with no local limit; each request is still bounded by the request
        // timeout set on the client.
        BrowseResult result = client.browse(browse).get();
        checkBrowseResult(nodeId, result);
        ArrayList<ReferenceDescription> references = new ArrayList<>(ConversionUtil.toList(result.getReferences()));

        ByteString continuationPoint = result.getContinuationPoint();
        try {
            int browseNextCount = 0;
            while (isPresent(continuationPoint)) {
                // Hitting the cap returns the references gathered so far; the finally block still
                // releases the open continuation point.
                if (browseNextCount >= MAX_BROWSE_CONTINUATIONS) {
                    logWarn(logger, "The OPC UA server at " + endpointUrl
                            + " is still returning references for node " + nodeId.toParseableString()
                            + " after " + references.size() + " of them. The remaining children of this node will not be listed.");
                    return references;
                }

                // The first argument false asks for the next page rather than releasing the point.
                result = client.browseNext(false, continuationPoint).get();
                checkBrowseResult(nodeId, result);
                references.addAll(ConversionUtil.toList(result.getReferences()));
                continuationPoint = result.getContinuationPoint();
                browseNextCount++;
            }
        } finally {
            // An unfinished browse leaves a continuation point the server keeps until it is released
            if (isPresent(continuationPoint)) {
                releaseContinuationPoint(continuationPoint);
            }
        }

        return references;
    }

    private static boolean isPresent(ByteString continuationPoint) {
        return continuationPoint != null && continuationPoint.isNotNull();
    }

    private static void checkBrowseResult(NodeId nodeId, BrowseResult result) throws Exception {
        // Uncertain and Good statuses pass; only a null result or a Bad status aborts the browse.
        if (result == null) {
            throw new Exception("The OPC UA server returned no browse result for node " + nodeId.toParseableString());
        }
        StatusCode status = result.getStatusCode();
        if (status != null && status.isBad()) {
            throw new Exception("The OPC UA server refused to browse node "
                    + nodeId.toParseableString() + ": " + status);
        }
    }

    private void releaseContinuationPoint(ByteString continuationPoint) {
        try {

            // Passing true tells the server to discard the continuation point without returning
            // more references; a failure here is only logged, since the browse result is already
            // settled.
            client.browseNext(true, continuationPoint).get();
        } catch (Exception ex) {
            logWarn(logger, "Unable to release a browse continuation point on the OPC UA server at "
                    + endpointUrl + ": " + describeException(ex));
        }
    }

    /**
     * This method will recursivly search for all the tags and give you their NodeInfo objects. Item
     * that are not found will come back as a null in the foundNodes array
     *
     * @param level The current level - should be 0 when starting the request.
     * @param parent The parent to search under (use null for the root)
     * @param tagPaths The tag paths (split by '.')
     * @param foundNodes The results, index aligned with tagPaths (null where not found yet)
     * @return The number of items found
     * @throws java.lang.Exception Re-thrown from underlying calls.
     */
    private int recursiveFind(int level, NodeInfo parent, String[][] tagPaths, NodeInfo[] foundNodes) throws Exception {
        // Depth-first search matching dotted tag paths against browse names, case-insensitively.
        // Variables at this level are tested as leaves, and any child whose name equals segment
        // level of an unfound longer path is descended into. Example: paths A.B.C and A.D both
        // enter A at level 0. At level 1, D matches as a leaf under parent path [A], and B is
        // explored. C then matches at level 2 under [A, B]. The search stops as soon as every
        // entry in foundNodes is filled.
        List<ReferenceDescription> references = browseAll(
                parent == null ? Identifiers.RootFolder : parent.getUaNodeId()
        );
        int numFound = 0;

        for (ReferenceDescription refdesc : references) {

            QualifiedName qualifiedName = refdesc.getBrowseName();
            String browseName = qualifiedName == null ? null : qualifiedName.getName();
            // References without a browse name can neither match a segment nor be descended into.
            if (browseName == null) {

                continue;
            }

            if (refdesc.getNodeClass().getValue() == NodeClass.Variable.getValue()) {

                // The count is rebuilt from zero on each pass because it includes entries found
                // earlier in other branches, not only the ones found here.
                numFound = 0;
                NodeId nodeId = null;
                boolean nodeIdResolved = false;
                for (int i = 0; i < tagPaths.length; i++) {
                    if (foundNodes[i] != null) {

                        numFound++;
                    } else if (matchesTagPath(tagPaths[i], parent == null ? null : parent.getPath(), browseName)) {
                        // The node id is converted once per reference and only when some path
                        // matches, so duplicate tag names for the same variable share one
                        // conversion and each gets its own NodeInfo.
                        if (!nodeIdResolved) {

                            nodeIdResolved = true;
                            nodeId = toLocalNodeId(refdesc);
                        }

                        if (nodeId != null) {
                            numFound++;
                            foundNodes[i] = new NodeInfo(parent, refdesc, nodeId);

                            // Returning here ends the whole search, since callers up the recursion
                            // return too once the count equals the number of paths.
                            if (numFound == tagPaths.length) {
                                return numFound;
                            }
                        }
                    }
                }

                if (numFound == tagPaths.length) {
                    return numFound;
                }
            }

            // Variables can be descended into as well as matched, because a variable may have
            // child nodes of its own.
            boolean explore = false;
            for (int i = 0; i < tagPaths.length; i++) {
                if (foundNodes[i] != null) {
                    continue;
                }
                // Only the segment at this level is compared, so a path with a different prefix
                // can cause an extra browse; matchesTagPath then checks the full path before
                // anything is recorded.
                if (tagPaths[i].length > level + 1 && browseName.equalsIgnoreCase(tagPaths[i][level])) {
                    explore = true;
                    break;
                }
            }

            if (explore) {

                NodeInfo child = toNodeInfo(parent, refdesc);
                // A child whose id cannot be mapped cannot be browsed, so its subtree is skipped.
                if (child == null) {

                    continue;
                }

                // The recursive call returns its own full count of filled entries, which replaces
                // this level's count.
                numFound = recursiveFind(level + 1, child, tagPaths, foundNodes);

                if (numFound == tagPaths.length) {
                    return numFound;
                }
            }
        }

        // The count reflects the last variable or explored child handled; getNodeInfo reads
        // foundNodes and ignores this value.
        return numFound;
    }

    /**
     * A leaf matches when the parent's path equals all but the last segment of the tag path and
     * the leaf name equals the last segment, all case-insensitively. Example: parent [A, B] and
     * leaf "c" match tag path [a, b, C], but not [A, C] (wrong length) or [A, X, C] (wrong
     * prefix).
     */
    private boolean matchesTagPath(String[] tagPath, String[] parent, String leafName) {
        if (parent != null && parent.length > 0) {

            if (parent.length + 1 != tagPath.length) {
                return false;
            }

            for (int i = 0; i < parent.length; i++) {
                if (!parent[i].equalsIgnoreCase(tagPath[i])) {
                    return false;
                }
            }

            return tagPath[tagPath.length - 1].equalsIgnoreCase(leafName);
        }

        // Under the root, only a one-segment tag path matches the leaf.
        return tagPath.length == 1 && tagPath[0].equalsIgnoreCase(leafName);
    }

    /**
     * Settles each node's builtin type, array flag and Data value type before read or write use
     * it. Null nodes, resolved nodes and nodes whose retry time has not arrived are skipped.
     * Browse name, data type and value rank are read together, three attributes per node, so node
     * i's values sit at positions 3i, 3i+1 and 3i+2. Nodes whose rank or type leaves the shape
     * open get a value read in resolveFromValue. Only nodes that end up with a supported type are
     * marked valid.
     */
    void resolveNodes(NodeInfo[] nodes) throws Exception {
        long now = System.currentTimeMillis();
        ArrayList<NodeInfo> unresolvedNodes = new ArrayList<>();
        for (NodeInfo node : nodes) {
            if (node == null || node.isResolved() || now < node.getNextResolveAttemptTime()) {

                continue;
            }

            unresolvedNodes.add(node);
        }

        if (unresolvedNodes.isEmpty()) {
            return;
        }

        // Room for three attribute reads per node.
        ArrayList<ReadValueId> readIds = new ArrayList<>(unresolvedNodes.size() * 3);
        for (NodeInfo node : unresolvedNodes) {
            NodeId nodeId = node.getUaNodeId();
            readIds.add(new ReadValueId(nodeId, AttributeId.BrowseName.uid(), null, null));
            readIds.add(new ReadValueId(nodeId, AttributeId.DataType.uid(), null, null));
            readIds.add(new ReadValueId(nodeId, AttributeId.ValueRank.uid(), null, null));
        }

        List<DataValue> vals = readAttributes(readIds);
        ArrayList<NodeInfo> resolvedNodes = new ArrayList<>(unresolvedNodes.size());
        ArrayList<NodeInfo> ambiguousNodes = new ArrayList<>();
        for (int i = 0; i < unresolvedNodes.size(); i++) {
            NodeInfo node = unresolvedNodes.get(i);
            DataValue bnVal = vals.get(i * 3);
            DataValue dtVal = vals.get(i * 3 + 1);
            DataValue rankVal = vals.get(i * 3 + 2);

            // The node is marked invalid with a retry time before any check, so every early
            // continue below leaves it skipped by read and write and eligible again after a
            // minute.
            node.setValidNode(false);
            node.setNextResolveAttemptTime(now + RESOLVE_RETRY_INTERVAL_MS);
            // Any non-Good status, including Uncertain, counts as a failed resolution.
            if (!bnVal.getStatusCode().isGood()
                    || !dtVal.getStatusCode().isGood()
                    || !rankVal.getStatusCode().isGood()) {
                logError(logger, "Tag with browse name " + node.getBrowseName() + " and node id " + node.getNodeId()
                        + " could not be read on the server. Browse name status "
                        + bnVal.getStatusCode() + ", data type status " + dtVal.getStatusCode()
                        + ", value rank status " + rankVal.getStatusCode() + ".");
                continue;
            }

            Object browseNameValue = bnVal.getValue().getValue();
            Object dataTypeValue = dtVal.getValue().getValue();
            Object valueRankValue = rankVal.getValue().getValue();
            // The attribute values must have the types OPC UA defines for them: QualifiedName,
            // NodeId and Int32.
            if (!(browseNameValue instanceof QualifiedName)
                    || !(dataTypeValue instanceof NodeId)
                    || !(valueRankValue instanceof Integer)) {
                logError(logger, "Tag with browse name " + node.getBrowseName() + " and node id " + node.getNodeId()
                        + " returned unexpected attribute values from the server");
                continue;
            }

            QualifiedName bn = (QualifiedName) browseNameValue;
            // The server's browse name must equal the configured one, ignoring case, so that a
            // stored node id that now names a different node is neither read nor written.
            if (bn.getName() == null || !bn.getName().equalsIgnoreCase(node.getBrowseName())) {
                logError(logger, "Configured tag with browse name " + node.getBrowseName() + " and node id " + node.getNodeId()
                        + " has a different browse name on server: " + bn.getName());
                continue;
            }

            // The value rank decides array-ness here; resolveFromValue may still replace it from
            // an actual value.
            node.setBuiltinType(resolveBuiltinType((NodeId) dataTypeValue));
            node.setValueRank((Integer) valueRankValue);
            node.setArrayValue(isArrayRank(node.getValueRank()));
            resolvedNodes.add(node);

            // Ranks -2 and -3, or a builtin type with no Data value type (such as a null or
            // Variant type), send the node to resolveFromValue.
            if (isAmbiguousRank(node.getValueRank())
                    || toGriffinValueType(node.getBuiltinType(), node.isArrayValue()) == -1) {
                ambiguousNodes.add(node);
            }
        }

        if (!ambiguousNodes.isEmpty()) {
            resolveFromValue(ambiguousNodes);
        }

        for (NodeInfo node : resolvedNodes) {
            node.setGriffinValueType(toGriffinValueType(node.getBuiltinType(), node.isArrayValue()));
            if (node.getGriffinValueType() == -1) {
                // An unsupported node stays invalid. It is marked resolved only when its type is
                // concrete, so nodes with a null or Variant type are tried again after the retry
                // interval, when a value may have appeared.
                node.setUnsupportedReason(describeUnsupportedType(node));

                node.setResolved(canSettleType(node));
                logError(logger, "Tag with browse name " + node.getBrowseName() + " and node id " + node.getNodeId()
                        + " cannot be read: " + node.getUnsupportedReason() + ".");
                continue;
            }

            node.setResolved(true);
            node.setUnsupportedReason(null);
            node.setValidNode(true);
        }
    }

    /**
     * A concrete builtin type that has no Data mapping will not change on a later read, so
     * retrying is pointless; a null or Variant type might be learned from a future value.
     */
    private static boolean canSettleType(NodeInfo node) {
        return node.getBuiltinType() != null && node.getBuiltinType() != BuiltinDataType.Variant;
    }

    /**
     * Maps a DataType node id to a builtin type. Standard builtin ids map directly; types the
     * server defines itself are looked up in the data type tree by their backing class, so a
     * server subtype of Double maps to Double. When the tree cannot be built, the result is null.
     */
    private BuiltinDataType resolveBuiltinType(NodeId dataTypeId) {
        BuiltinDataType builtinType = BuiltinDataType.fromNodeId(dataTypeId);
        if (builtinType != null) {
            return builtinType;
        }

        DataTypeTree tree = getDataTypeTree();
        if (tree == null) {

            return null;
        }

        Class<?> backingClass = tree.getBackingClass(dataTypeId);
        return backingClass == null ? null : BuiltinDataType.fromBackingClass(backingClass);
    }

    /**
     * Builds the server's data type hierarchy on first need and caches it. After a failed build,
     * further attempts wait at least a minute, and null is returned meanwhile. The time of the
     * next attempt is recorded before building, so a slow failing build is not repeated on every
     * resolution.
     */
    private DataTypeTree getDataTypeTree() {
        if (dataTypeTree != null) {
            return dataTypeTree;
        }

        long now = System.currentTimeMillis();
        if (now < nextDataTypeTreeAttemptTime) {
            return null;
        }
        nextDataTypeTreeAttemptTime = now + DATA_TYPE_TREE_RETRY_INTERVAL_MS;

        try {
            // Builds the tree from the server's type hierarchy over the live session.
            dataTypeTree = DataTypeTreeBuilder.build(client);
        } catch (Exception ex) {
            logWarn(logger, "Unable to read the data type hierarchy of the OPC UA server at "
                    + endpointUrl + ": " + describeException(ex)
                    + ". Tags whose data type the server defines itself cannot be read.");
        }
        return dataTypeTree;
    }

    /**
     * Reads the current value of nodes whose declared rank or type leaves their shape open, and
     * takes array-ness and, when needed, the builtin type from the Java value itself. Example: a
     * Variant-typed variable holding a Double[] becomes a Double array. If the read fails, the
     * nodes keep what their attributes said and may then be reported as unsupported.
     */
    private void resolveFromValue(List<NodeInfo> nodes) {
        ArrayList<ReadValueId> readIds = new ArrayList<>(nodes.size());
        for (NodeInfo node : nodes) {
            readIds.add(new ReadValueId(node.getUaNodeId(), AttributeId.Value.uid(), null, null));
        }

        List<DataValue> values;
        try {
            values = readAttributes(readIds);
        } catch (Exception ex) {
            logWarn(logger, "Unable to read the value of tags whose data type does not say what they hold, on the OPC UA server at "
                    + endpointUrl + ": " + describeException(ex) + ".");
            return;
        }

        for (int i = 0; i < nodes.size(); i++) {
            NodeInfo node = nodes.get(i);
            DataValue value = values.get(i);
            // A node with no usable value is left as its attributes described it.
            if (value == null || !value.getStatusCode().isGood() || value.getValue() == null) {

                continue;
            }

            Object rawValue = value.getValue().getValue();
            if (rawValue == null) {
                continue;
            }

            // Array-ness from the value's Java class overrides the flag set from the value rank.
            node.setArrayValue(rawValue.getClass().isArray());
            // The builtin type is replaced only when the declared one has no Data mapping; a
            // mapped type such as Int32 on a rank -2 variable is kept.
            if (toGriffinValueType(node.getBuiltinType(), node.isArrayValue()) == -1) {
                node.setBuiltinType(builtinTypeOf(rawValue));
            }
        }
    }

    /**
     * Strips every array dimension, so a Double[][] gives the builtin type backed by Double.
     */
    private static BuiltinDataType builtinTypeOf(Object value) {
        Class<?> valueClass = value.getClass();
        while (valueClass.isArray()) {
            valueClass = valueClass.getComponentType();
        }

        return BuiltinDataType.fromBackingClass(valueClass);
    }

    /**
     * Ranks -1 (scalar), -2 and -3 give false, so ambiguous ranks start as scalar until
     * resolveFromValue looks at a value.
     */
    private static boolean isArrayRank(int valueRank) {
        // 0 = one or more dimensions, 1 and up = that many dimensions
        return valueRank == 1
                || valueRank == 0
                || valueRank > 1;
    }

    private static boolean isAmbiguousRank(int valueRank) {
        // -2 = any, -3 = scalar or one dimension
        return valueRank == -2 || valueRank == -3;
    }

    /**
     * Maps a builtin type and array flag to the Data value type codes that toGriffinData handles:
     * 0 a number, 1 an array of numbers, 2 text, 3 an array of text, and -1 for no mapping.
     * Numeric types, Boolean and DateTime are numbers. Text-like types, including Guid and
     * StatusCode, are text. A scalar ByteString gives 1; for example, a three-byte string becomes
     * a three-number array.
     */
    static byte toGriffinValueType(BuiltinDataType builtinType, boolean array) {
        if (builtinType == null) {
            return -1;
        }

        switch (builtinType) {
            case Boolean:
            case SByte:
            case Byte:
            case Int16:
            case UInt16:
            case Int32:
            case UInt32:
            case Int64:
            case UInt64:
            case Float:
            case Double:
            case DateTime:
                return array ? (byte) 1 : (byte) 0;
            case ByteString:
                // A single byte string is delivered as an array of numbers
                return array ? (byte) -1 : (byte) 1;
            case String:
            case Guid:
            case NodeId:
            case ExpandedNodeId:
            case QualifiedName:
            case LocalizedText:
            case XmlElement:
            case StatusCode:
                // Any other builtin type, such as Variant, ExtensionObject or DataValue, has no
                // mapping.
                return array ? (byte) 3 : (byte) 2;
            default:
                return -1;
        }
    }

    /**
     * Builds the reason stored on an unsupported node; it is used in the error log and kept on the
     * node.
     */
    private static String describeUnsupportedType(NodeInfo node) {
        if (node.getBuiltinType() == null || node.getBuiltinType() == BuiltinDataType.Variant) {
            return "the server's data type for it says nothing about what it holds, and it holds no value to say instead";
        }

        if (node.getBuiltinType() == BuiltinDataType.ByteString && node.isArrayValue()) {
            return "it holds an array of byte strings, which Griffin has no type for";
        }

        return "it holds a " + node.getBuiltinType().name() + ", which Griffin has no type for";
    }

    /**
     * Fills in the Description attribute of each non-null node. The wanted list keeps results
     * aligned with reads after nulls are skipped. A failed or missing description leaves the
     * node's description unchanged. For LocalizedText only the text is kept, not its locale.
     */
    void readDescriptions(NodeInfo[] nodes) throws Exception {
        ArrayList<NodeInfo> wanted = new ArrayList<>();
        ArrayList<ReadValueId> readIds = new ArrayList<>();
        for (NodeInfo node : nodes) {
            if (node == null) {

                continue;
            }
            wanted.add(node);
            readIds.add(new ReadValueId(node.getUaNodeId(), AttributeId.Description.uid(), null, null));
        }

        if (readIds.isEmpty()) {
            return;
        }

        List<DataValue> values = readAttributes(readIds);
        for (int i = 0; i < wanted.size(); i++) {
            DataValue value = values.get(i);
            if (value == null || value.getStatusCode() == null
                    || !value.getStatusCode().isGood() || value.getValue() == null) {

                continue;
            }

            Object text = value.getValue().getValue();
            if (text instanceof LocalizedText) {
                wanted.get(i).setDescription(((LocalizedText) text).getText());
            } else if (text instanceof String) {
                wanted.get(i).setDescription((String) text);
            }
        }
    }

    /**
     * Reads arbitrary attributes in batches of the server's operation limit. The results are
     * returned in request order, one per ReadValueId. Example: 1,200 reads with a batch size of
     * 500 go out as 500, 500 and 200.
     */
    private List<DataValue> readAttributes(List<ReadValueId> readIds) throws Exception {
        ArrayList<DataValue> results = new ArrayList<>(readIds.size());
        int batchSize = getMaxNodesPerOperation();
        for (int start = 0; start < readIds.size(); start += batchSize) {
            List<ReadValueId> batch = readIds.subList(start, Math.min(start + batchSize, readIds.size()));

            ReadResponse response = client.read(0.0, TimestampsToReturn.Neither, batch).get();
            DataValue[] batchResults = response.getResults();
            // A batch whose result count differs from its request count aborts the whole call,
            // because callers index the results by request position.
            if (batchResults == null || batchResults.length != batch.size()) {
                throw new Exception("The OPC UA server returned " + (batchResults == null ? 0 : batchResults.length)
                        + " results for a read of " + batch.size() + " node attributes");
            }

            results.addAll(Arrays.asList(batchResults));
        }

        return results;
    }

    /**
     * Reads the current values of the given nodes, index-aligned with the result. Null and invalid
     * nodes get a new empty Data, which also becomes their last read value. Valid nodes are read
     * in batches and converted to the tag's configured value type. The status maps to 0 for Good,
     * 1 for Uncertain and 2 otherwise. A missing value or a failed conversion gives -99999.0 with
     * status 2.
     */
    public Data[] read(LinkTagInfo[] tags, NodeInfo[] nodes) throws Exception {
        // Resolution runs first on every read, so nodes that failed before are retried once their
        // interval has passed.
        resolveNodes(nodes);
        Data[] retval = new Data[nodes.length];
        ArrayList<Integer> readIndices = new ArrayList<>();
        ArrayList<NodeId> readNodeIds = new ArrayList<>();
        for (int i = 0; i < nodes.length; i++) {
            retval[i] = new Data();

            if (nodes[i] != null) {

                nodes[i].setLastReadValue(retval[i]);

                if (nodes[i].isValidNode()) {
                    readIndices.add(i);
                    readNodeIds.add(nodes[i].getUaNodeId());
                }
            }
        }
        if (readNodeIds.isEmpty()) {
            return retval;
        }

        // One result per valid node, in the order of readIndices.
        List<DataValue> readValues = readValuesInBatches(readNodeIds);
        // Every value in this read carries the same local time, not the server's source timestamp.
        long time = System.currentTimeMillis();
        for (int i = 0; i < readIndices.size(); i++) {
            int tagIndex = readIndices.get(i);
            NodeInfo node = nodes[tagIndex];
            Variant var = readValues.get(i).getValue();
            // A null variant gives -99999.0 with status 2, whatever status code the server sent.
            if (var == null || var.isNull()) {
                node.setLastReadValue(new Data(time, -99999.0, 2));
                retval[tagIndex] = node.getLastReadValue();
                continue;
            }

            StatusCode status = readValues.get(i).getStatusCode();
            try {
                int griffinStatus = status.isGood()
                        ? 0
                        : status.isUncertain() ? 1 : 2;
                // The configured value type wins over the one the server reports; a failed
                // conversion is caught below, so one bad tag does not stop the others.
                node.setLastReadValue(toGriffinData(targetValueType(tags, tagIndex, node), var.getValue(), time, griffinStatus));
            } catch (Exception ex) {
                node.setLastReadValue(new Data(time, -99999.0, 2));
                logError(logger, "Error reading data point " + node.getBrowseName() + ": " + describeException(ex), ex);
            }
            retval[tagIndex] = node.getLastReadValue();
        }

        return retval;
    }

    private byte targetValueType(LinkTagInfo[] tags, int index, NodeInfo node) {
        if (tags == null || index >= tags.length || tags[index] == null) {

            return node.getGriffinValueType();
        }

        byte configured = tags[index].getValueType();
        if (configured != node.getGriffinValueType() && !node.isTypeMismatchReported()) {
            node.setTypeMismatchReported(true);
            logError(logger, "Tag " + node.getBrowseName() + " is configured as "
                    + describeValueType(configured) + " but the OPC UA server at "
                    + endpointUrl + " reports it as "
                    + describeValueType(node.getGriffinValueType())
                    + ". Add the tag again to store the type the server reports.");
        }

        return configured;
    }

    private static String describeValueType(byte valueType) {
        // Codes outside the name table, such as -1, are described as unsupported.
        if (valueType < 0 || valueType >= Data.VALUE_TYPE_NAMES.length) {
            return "an unsupported type";
        }

        return Data.VALUE_TYPE_NAMES[valueType];
    }

    /**
     * Converts a raw Milo value to Data by the target value type: 0 to a double, 1 to a double
     * array, 2 to a string, 3 to a string array. Any other code throws, and the caller turns that
     * into a bad value.
     */
    private static Data toGriffinData(byte valueType, Object value, long time, int status) throws Exception {
        if (value == null) {

            return new Data(time, -99999.0, 2);
        }

        switch (valueType) {
            case 0:
                return new Data(time, toDouble(value), status);
            case 1:
                return new Data(time, (byte) 1, toNumericArray(value), status);
            case 2:
                return new Data(time, (byte) 2, toStringValue(value), status);
            case 3:
                return new Data(time, (byte) 3, toStringArray(value), status);
            default:

                throw new Exception("the tag is configured with a value type this link cannot deliver");
        }
    }

    /**
     * Reads a value as a double. Any Number works, including Milo's unsigned types; Boolean gives
     * 1.0 or 0.0; DateTime gives Java epoch milliseconds. A one-element array is unwrapped, so
     * Double[]{3.5} gives 3.5. Longer arrays, null and any other type throw.
     */
    private static double toDouble(Object value) throws Exception {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        if (value instanceof Boolean) {
            return (Boolean) value ? 1.0 : 0.0;
        }

        if (value instanceof DateTime) {
            return ((DateTime) value).getJavaTime();
        }

        if (value != null && value.getClass().isArray() && Array.getLength(value) == 1) {
            return toDouble(Array.get(value, 0));
        }

        throw new Exception("a " + describeValueClass(value) + " cannot be read as a number");
    }

    private static double[] toNumericArray(Object value) throws Exception {
        if (value instanceof ByteString) {
            UByte[] bytes = ((ByteString) value).uBytesOrEmpty();
            double[] retval = new double[bytes.length];
            for (int i = 0; i < retval.length; i++) {
                retval[i] = bytes[i].doubleValue();
            }

            return retval;
        }

        List<Object> elements = flatten(value);
        double[] retval = new double[elements.size()];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = toDouble(elements.get(i));
        }

        return retval;
    }

    /**
     * Converts one value to text: names and text are taken from QualifiedName and LocalizedText,
     * XmlElement gives its fragment, and node ids give their parseable form. StatusCode gives its
     * symbolic name, Guid, Boolean and numbers use String.valueOf, and DateTime gives epoch
     * milliseconds as text. A one-element array is unwrapped; anything else throws.
     */
    private static String toStringValue(Object value) throws Exception {
        if (value instanceof String) {
            return (String) value;
        }

        if (value instanceof LocalizedText) {
            return orEmpty(((LocalizedText) value).getText());
        }

        if (value instanceof QualifiedName) {
            return orEmpty(((QualifiedName) value).getName());
        }

        if (value instanceof XmlElement) {
            return orEmpty(((XmlElement) value).getFragment());
        }

        if (value instanceof NodeId) {
            return ((NodeId) value).toParseableString();
        }

        if (value instanceof ExpandedNodeId) {
            return ((ExpandedNodeId) value).toParseableString();
        }

        if (value instanceof StatusCode) {
            return describeStatusCode((StatusCode) value);
        }

        if (value instanceof UUID || value instanceof Boolean || value instanceof Number) {
            return String.valueOf(value);
        }

        if (value instanceof DateTime) {
            return String.valueOf(((DateTime) value).getJavaTime());
        }

        if (value != null && value.getClass().isArray() && Array.getLength(value) == 1) {
            return toStringValue(Array.get(value, 0));
        }

        throw new Exception("a " + describeValueClass(value) + " cannot be read as text");
    }

    /**
     * A scalar value flattens to one element, so a single text value read as type 3 becomes a
     * one-element array.
     */
    private static String[] toStringArray(Object value) throws Exception {
        List<Object> elements = flatten(value);
        String[] retval = new String[elements.size()];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = toStringValue(elements.get(i));
        }

        return retval;
    }

    private static List<Object> flatten(Object value) {
        ArrayList<Object> elements = new ArrayList<>();
        flatten(value, elements);
        return elements;
    }

    /**
     * Depth-first, so nested arrays are laid out in index order with the last index varying
     * fastest; null elements are kept as null entries.
     */
    private static void flatten(Object value, List<Object> elements) {
        if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                flatten(Array.get(value, i), elements);
            }
        } else {
            elements.add(value);
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Uses the first name the StatusCodes table gives for the code; a code not in the table prints
     * as 0x followed by eight upper-case hex digits.
     */
    private static String describeStatusCode(StatusCode status) {
        Optional<String[]> name = StatusCodes.lookup(status.getValue());
        if (name.isPresent() && name.get().length > 0) {
            return name.get()[0];
        }

        return String.format("0x%08X", status.getValue());
    }

    private static String describeValueClass(Object value) {
        return value == null ? "missing value" : value.getClass().getSimpleName();
    }

    /**
     * Same batching as readAttributes but for Value attributes, requesting both source and server
     * timestamps. A size mismatch in any batch aborts the read, because read pairs results with
     * readIndices by position.
     */
    private List<DataValue> readValuesInBatches(List<NodeId> nodeIds) throws Exception {
        ArrayList<DataValue> results = new ArrayList<>(nodeIds.size());
        int batchSize = getMaxNodesPerOperation();
        for (int start = 0; start < nodeIds.size(); start += batchSize) {
            List<NodeId> batch = nodeIds.subList(start, Math.min(start + batchSize, nodeIds.size()));

            List<DataValue> batchResults = client
                    .readValues(0.0, TimestampsToReturn.Both, batch)
                    .get();
            if (batchResults == null || batchResults.size() != batch.size()) {
                throw new Exception("The OPC UA server returned " + (batchResults == null ? 0 : batchResults.size())
                        + " values for a read of " + batch.size() + " tags");
            }

            results.addAll(batchResults);
        }

        return results;
    }

    /**
     * Writes each value to the matching node and returns the written values keyed by link tag
     * name, only for writes the server reported as Good. Null or invalid nodes, values marked bad
     * and values that cannot be converted to the node's type are skipped, the last two with an
     * error log. writeIndices maps each write result back to its position in tags and values.
     */
    public HashMap<String, Data> write(LinkTagInfo[] tags, NodeInfo[] nodes, Data[] values) throws Exception {
        HashMap<String, Data> retval = new HashMap<>();
        resolveNodes(nodes);
        ArrayList<DataValue> writeValues = new ArrayList<>();
        ArrayList<Integer> writeIndices = new ArrayList<>();
        ArrayList<NodeId> writeNodes = new ArrayList<>();
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == null || !nodes[i].isValidNode()) {
                continue;
            }

            if (values[i].isBad()) {
                logError(logger, "Skipping write for tag " + nodes[i].getBrowseName() + " with bad value");
                continue;
            }

            Variant val = null;
            try {
                val = toVariant(nodes[i], values[i]);
            } catch (Exception ex) {
                logError(logger, "Unable to write " + values[i].toString() + " to tag " + nodes[i].getBrowseName()
                        + ": " + describeException(ex));
            }

            if (val != null) {
                writeValues.add(new DataValue(val));
                writeIndices.add(i);
                writeNodes.add(nodes[i].getUaNodeId());
            }
        }
        if (writeNodes.isEmpty()) {
            return retval;
        }

        List<StatusCode> res = writeValuesInBatches(writeNodes, writeValues);
        for (int i = 0; i < res.size(); i++) {
            if (res.get(i).isGood()) {
                // Only Good statuses are reported back; Uncertain or Bad results leave the tag out
                // of the map.
                retval.put(tags[writeIndices.get(i)].getLinkTagName(), values[writeIndices.get(i)]);
            }
        }

        return retval;
    }

    /**
     * Converts a Data value to a Variant of the node's builtin type, choosing the array or scalar
     * form from the flag set during resolution.
     */
    private static Variant toVariant(NodeInfo node, Data value) throws Exception {
        BuiltinDataType builtinType = node.getBuiltinType();
        if (builtinType == null) {

            throw new Exception("the data type of the node is not one this link recognises");
        }

        if (node.isArrayValue()) {
            return toArrayVariant(builtinType, value);
        }

        return toScalarVariant(builtinType, value);
    }

    /**
     * Narrow signed types use Java casts, so an int of 300 written to an SByte wraps to 44. A
     * DateTime is built from the value as epoch milliseconds. A ByteString needs an array of
     * numbers. Text-like types first turn the Data into a string, then parse it into the node's
     * type.
     */
    private static Variant toScalarVariant(BuiltinDataType builtinType, Data value) throws Exception {
        switch (builtinType) {
            case Boolean:
                return new Variant(value.getDigtialValue());
            case SByte:
                return new Variant((byte) value.getIntValue());
            case Byte:
                return new Variant(UByte.valueOf(value.getLongValue()));
            case Int16:
                return new Variant((short) value.getIntValue());
            case UInt16:
                return new Variant(UShort.valueOf(value.getIntValue()));
            case Int32:
                return new Variant(value.getIntValue());
            case UInt32:
                return new Variant(UInteger.valueOf(value.getLongValue()));
            case Int64:
                return new Variant(value.getLongValue());
            case UInt64:
                return new Variant(ULong.valueOf(value.getLongValue()));
            case Float:
                return new Variant((float) value.getDoubleValue());
            case Double:
                return new Variant(value.getDoubleValue());
            case DateTime:
                return new Variant(new DateTime(new Date(value.getLongValue())));
            case ByteString:
                return new Variant(ByteString.of(toWrittenBytes(value)));
            case String:
            case Guid:
            case NodeId:
            case LocalizedText:
            case XmlElement:
                return new Variant(toWrittenText(builtinType, toWrittenText(value)));
            default:

                throw new Exception("a " + builtinType.name() + " cannot be written by this link");
        }
    }

    /**
     * Text-like arrays are handled first and need a string-array Data. QualifiedName and
     * StatusCode arrays are refused. Every other array needs a numeric-array Data, converted
     * element by element with the static helpers. Example: [1, 0, 2.5] written to a Boolean array
     * gives [true, false, true].
     */
    private static Variant toArrayVariant(BuiltinDataType builtinType, Data value) throws Exception {
        switch (builtinType) {
            case String:
            case Guid:
            case NodeId:
            case LocalizedText:
            case XmlElement:
                return new Variant(toWrittenTextArray(builtinType, value));
            case QualifiedName:
            case StatusCode:
                throw new Exception("an array of " + builtinType.name() + " cannot be written by this link");
            default:
                break;
        }

        if (value.getValueType() != 1) {
            throw new Exception("the node holds an array of numbers and the value is not one");
        }

        // The cast holds because value type 1 was checked just above.
        double[] numbers = (double[]) value.getValue();
        switch (builtinType) {
            case Boolean:
                return new Variant(toBooleanArray(numbers));
            case SByte:
                return new Variant(toByteArray(numbers));
            case Byte:
                return new Variant(toUByteArray(numbers));
            case Int16:
                return new Variant(toShortArray(numbers));
            case UInt16:
                return new Variant(toUShortArray(numbers));
            case Int32:
                return new Variant(toIntegerArray(numbers));
            case UInt32:
                return new Variant(toUIntegerArray(numbers));
            case Int64:
                return new Variant(toLongArray(numbers));
            case UInt64:
                return new Variant(toULongArray(numbers));
            case Float:
                return new Variant(toFloatArray(numbers));
            case Double:
                return new Variant(toDoubleArray(numbers));
            case DateTime:
                return new Variant(toDateTimeArray(numbers));
            default:

                throw new Exception("an array of " + builtinType.name() + " cannot be written by this link");
        }
    }

    /**
     * Text Data is used as is; anything else is written as its double value, so 3 becomes "3.0".
     */
    private static String toWrittenText(Data value) {

        if (value.getValueType() == 2 && value.getValue() != null) {
            return value.getValue().toString();
        }

        return String.valueOf(value.getDoubleValue());
    }

    /**
     * Parses text into the node's text-like type. Null becomes "", a Guid must be a UUID string, a
     * NodeId must be in parseable form, and a LocalizedText gets the English locale. Parse errors
     * that raise IllegalArgumentException become a message naming the text and type.
     */
    private static Object toWrittenText(BuiltinDataType builtinType, String text) throws Exception {
        String written = text == null ? "" : text;
        try {
            switch (builtinType) {
                case String:
                    return written;
                case Guid:
                    return UUID.fromString(written);
                case NodeId:
                    return NodeId.parse(written);
                case LocalizedText:
                    return LocalizedText.english(written);
                case XmlElement:
                    return new XmlElement(written);
                default:

                    throw new Exception("a " + builtinType.name() + " cannot be written by this link");
            }
        } catch (IllegalArgumentException ex) {
            throw new Exception("\"" + written + "\" is not a " + builtinType.name());
        }
    }

    /**
     * The array's element class is the builtin type's backing class, so a Guid node gets a UUID[]
     * and a String node a String[], each element parsed by toWrittenText.
     */
    private static Object toWrittenTextArray(BuiltinDataType builtinType, Data value) throws Exception {
        if (value.getValueType() != 3) {
            throw new Exception("the node holds an array of text and the value is not one");
        }

        String[] texts = (String[]) value.getValue();
        Object retval = Array.newInstance(builtinType.getBackingClass(), texts.length);
        for (int i = 0; i < texts.length; i++) {
            Array.set(retval, i, toWrittenText(builtinType, texts[i]));
        }

        return retval;
    }

    /**
     * Each number is narrowed with a Java cast, so 255 is sent as the byte 0xFF and 256 as 0.
     */
    private static byte[] toWrittenBytes(Data value) throws Exception {
        if (value.getValueType() != 1) {
            throw new Exception("the node holds a byte string and the value is not an array of numbers");
        }

        double[] numbers = (double[]) value.getValue();
        byte[] retval = new byte[numbers.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = (byte) numbers[i];
        }

        return retval;
    }

    /**
     * Splits ids and values into matching sublists of the same range so that each batch pairs them
     * by position. A batch whose result count differs aborts the write, because write maps results
     * back through writeIndices.
     */
    private List<StatusCode> writeValuesInBatches(List<NodeId> nodeIds, List<DataValue> values) throws Exception {
        ArrayList<StatusCode> results = new ArrayList<>(nodeIds.size());
        int batchSize = getMaxNodesPerOperation();
        for (int start = 0; start < nodeIds.size(); start += batchSize) {
            int end = Math.min(start + batchSize, nodeIds.size());
            List<NodeId> nodeBatch = nodeIds.subList(start, end);
            List<DataValue> valueBatch = values.subList(start, end);

            List<StatusCode> batchResults = client.writeValues(nodeBatch, valueBatch).get();
            if (batchResults == null || batchResults.size() != nodeBatch.size()) {
                throw new Exception("The OPC UA server returned " + (batchResults == null ? 0 : batchResults.size())
                        + " results for a write of " + nodeBatch.size() + " tags");
            }

            results.addAll(batchResults);
        }

        return results;
    }

    /**
     * Retrieve the node info objects for the provided tags if found. Paths can be separated with .
     *
     * @param tagNames The tag names to find
     * @return The found tags with the index aligned to the input array
     * @throws java.lang.Exception Re-thrown from underlying calls.
     */
    public NodeInfo[] getNodeInfo(String[] tagNames) throws Exception {
        // Entries that are not found stay null in the returned array.
        NodeInfo[] foundTags = new NodeInfo[tagNames.length];
        String[][] tagPaths = new String[tagNames.length][];
        for (int i = 0; i < tagNames.length; i++) {
            // Splits on every literal dot, so "A.B.C" becomes [A, B, C]; a browse name that itself
            // contains a dot cannot be addressed this way.
            tagPaths[i] = tagNames[i].split("\\.");
        }

        // The search always starts at the root folder; its return count is not needed because
        // foundTags is filled in place.
        recursiveFind(0, null, tagPaths, foundTags);

        return foundTags;
    }

    /**
     * Disconnect from the OPC UA server
     */
    public void close() {
        // The field is cleared before disconnecting, so a second call, or a call made after the
        // constructor's own cleanup, finds nothing and returns at once.
        OpcUaClient toClose = client;
        client = null;

        if (toClose == null) {
            return;
        }

        try {
            // Waits at most five seconds; a failure is only logged, because the session then ends
            // on the server's timeout.
            toClose.disconnect().get(DISCONNECT_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {

            logWarn(logger, "The OPC UA session at " + endpointUrl + " was not closed cleanly: "
                    + describeException(ex) + ". The server will release it when its session timeout expires.");
        }
    }

    /**
     * Get the security modes that the OPC UA server at the endpoint offers. The results are in the
     * format 'Policy (MessageSecurityMode)', for example Basic256Sha256 (SignAndEncrypt).
     *
     * @param endpointURL The endpoint to get the results for;
     * @return The list of 'Security Policy (Message Security Mode)', not sorted in any way
     * @throws java.lang.Exception Re-thrown from underlying calls.
     */
    public static String[] getSecurityModes(String endpointURL) throws Exception {
        // Asks the discovery service for the endpoint list without opening a session, and waits on
        // it with no local limit. Policy URIs without '#' are skipped. Each distinct 'Policy
        // (Mode)' string appears once, in the server's order. The strings use the same format the
        // constructor's security parameter parses.
        List<EndpointDescription> endpoints = DiscoveryClient.getEndpoints(endpointURL).get();
        ArrayList<String> modes = new ArrayList<>();
        for (EndpointDescription endpoint : endpoints) {
            String secUri = endpoint.getSecurityPolicyUri();
            String sm = endpoint.getSecurityMode().name();
            String sp = secUri.contains("#") ? secUri.substring(secUri.indexOf('#') + 1) : "";

            if (!sp.isEmpty()) {

                String newMode = sp + " (" + sm + ")";
                if (!modes.contains(newMode)) {
                    modes.add(newMode);
                }
            }
        }

        return modes.toArray(new String[0]);
    }

    /**
     * Any non-zero number, including NaN, becomes true.
     */
    static Boolean[] toBooleanArray(double[] arr) {
        Boolean[] retval = new Boolean[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = arr[i] != 0;
        }

        return retval;
    }

    static Double[] toDoubleArray(double[] arr) {
        Double[] retval = new Double[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = arr[i];
        }

        return retval;
    }

    /**
     * The static array helpers below turn a double[] into the boxed element arrays that Variant
     * holds. Integer targets use Java casts, which truncate toward zero, so 2.9 gives 2 and -2.9
     * gives -2.
     */
    static Float[] toFloatArray(double[] arr) {
        Float[] retval = new Float[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = (float) arr[i];
        }

        return retval;
    }

    /**
     * The number is truncated to a long before UByte.valueOf, so 200.7 becomes 200.
     */
    static UByte[] toUByteArray(double[] arr) {
        UByte[] retval = new UByte[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = UByte.valueOf((long) arr[i]);
        }

        return retval;
    }

    static Byte[] toByteArray(double[] arr) {
        Byte[] retval = new Byte[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = (byte) arr[i];
        }

        return retval;
    }

    static UShort[] toUShortArray(double[] arr) {
        UShort[] retval = new UShort[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = UShort.valueOf((int) arr[i]);
        }

        return retval;
    }

    static Integer[] toIntegerArray(double[] arr) {
        Integer[] retval = new Integer[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = (int) arr[i];
        }

        return retval;
    }

    static UInteger[] toUIntegerArray(double[] arr) {
        UInteger[] retval = new UInteger[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = UInteger.valueOf((long) arr[i]);
        }

        return retval;
    }

    static ULong[] toULongArray(double[] arr) {
        ULong[] retval = new ULong[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = ULong.valueOf((long) arr[i]);
        }

        return retval;
    }

    static DateTime[] toDateTimeArray(double[] arr) {
        DateTime[] retval = new DateTime[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = new DateTime(new Date((long) arr[i]));
        }

        return retval;
    }

    static Short[] toShortArray(double[] arr) {
        Short[] retval = new Short[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = (short) arr[i];
        }

        return retval;
    }

    static Long[] toLongArray(double[] arr) {
        Long[] retval = new Long[arr.length];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = (long) arr[i];
        }

        return retval;
    }
}
