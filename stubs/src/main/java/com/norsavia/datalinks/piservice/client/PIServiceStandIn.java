/*
 * Stand-in for the platform's PI service (the service PIServiceClient talks to on TCP port 16002)
 * and for the PI server behind it. It speaks the service's protocol on loopback, framed by
 * MessageStream, and holds PI tags in memory: numeric (Double) or text (String) values. It answers
 * CONNECT for any server name; LIST_SERVERS gives the names it was started with. When it has PI
 * users, a CONNECT must carry one of their logins and passwords.
 * Usage: PIServiceStandIn [PORT] [-server NAME]... [-user LOGIN:PASSWORD]... [TAG=VALUE]...
 */
package com.norsavia.datalinks.piservice.client;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class PIServiceStandIn implements Closeable {

	private final ServerSocket serverSocket;
	private final String[] servers;
	private final Map<String, String> users;
	/** PI tags by name, ignoring case as PI does. */
	private final TreeMap<String, Object> tags = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	/**
	 * Listens on the loopback port; users maps PI logins to passwords (empty: no login needed).
	 */
	public PIServiceStandIn(int port, String[] servers, Map<String, String> users) throws IOException {
		this.servers = servers;
		this.users = users;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::acceptClients, "PI service stand-in").start();
	}

	/** Sets a PI tag's value, creating the tag: a Double or a String. */
	public void putTag(String name, Object value) {
		synchronized (tags) {
			tags.put(name, value);
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		for (Socket client : clients)
			client.close();
	}

	private void acceptClients() {
		while (!serverSocket.isClosed()) {
			try {
				Socket client = serverSocket.accept();
				clients.add(client);
				Thread thread = new Thread(() -> serve(client), "PI service stand-in client");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException ex) {
				// closed
			}
		}
	}

	/** One client connection: its PI server connection and its tag groups. */
	private void serve(Socket client) {
		boolean[] connected = { false };
		Map<String, String[]> groups = new HashMap<>();
		try (client) {
			MessageStream stream = new MessageStream(client);
			while (true) {
				MessageFrame request = stream.readMessage();
				BinaryOutputStream reply = new BinaryOutputStream();
				try {
					answer(request, new BinaryInputStream(request.getMessage()), reply, connected, groups);
				} catch (IOException ex) {
					throw ex;
				} catch (Exception ex) {
					reply = new BinaryOutputStream();
					reply.writeUInt8(0);
					reply.writeString(String.valueOf(ex.getMessage()));
				}
				stream.writeMessage(new MessageFrame(request.getType(), reply.toBytes()));
				if (request.getType() == RequestResponse.RESTART_SERVICE_REQUEST) {
					// A restarted service has lost every client connection.
					for (Socket other : clients)
						other.close();
				}
			}
		} catch (IOException ex) {
			// client gone
		} finally {
			clients.remove(client);
		}
	}

	private void answer(MessageFrame request, BinaryInputStream in, BinaryOutputStream out, boolean[] connected,
			Map<String, String[]> groups) throws Exception {
		byte type = request.getType();
		if (type == RequestResponse.LIST_SERVERS_REQUEST) {
			out.writeUInt8(1);
			out.writeUInt8(servers.length);
			for (String server : servers)
				out.writeString(server);
			return;
		}
		if (type == RequestResponse.RESTART_SERVICE_REQUEST) {
			out.writeUInt8(1);
			return;
		}
		if (type == RequestResponse.CONNECT_REQUEST) {
			String server = in.getString();
			boolean useLogin = in.getInt8() != 0;
			String login = null;
			String password = null;
			if (useLogin) {
				in.getInt8(); // auth type
				login = in.getString();
				password = in.getString();
				in.getString(); // domain
			}
			connected[0] = false;
			if (!users.isEmpty() && (login == null || !password.equals(users.get(login))))
				throw new Exception("Login to PI server " + server + " failed");
			connected[0] = true;
			out.writeUInt8(1);
			return;
		}
		if (!connected[0])
			throw new Exception("Not connected to a PI server");
		synchronized (tags) {
			if (type == RequestResponse.SEARCH_REQUEST) {
				Pattern pattern = wildcardPattern(in.getString());
				ArrayList<String> matches = new ArrayList<>();
				for (String name : tags.keySet()) {
					if (pattern.matcher(name).matches())
						matches.add(name);
				}
				out.writeUInt8(1);
				out.writeUInt16(matches.size());
				for (String name : matches)
					out.writeString(name);
			} else if (type == RequestResponse.CREATE_TABLE_REQUEST) {
				String groupName = in.getString();
				int numTags = in.getUInt16();
				ArrayList<String> valid = new ArrayList<>();
				out.writeUInt8(1);
				out.writeUInt16(numTags);
				for (int i = 0; i < numTags; i++) {
					String name = in.getString();
					if (tags.containsKey(name)) {
						valid.add(name);
						out.writeUInt8(1);
					} else {
						out.writeUInt8(0);
						out.writeString("Tag " + name + " not found on PI server");
					}
				}
				groups.put(groupName, valid.toArray(new String[valid.size()]));
			} else if (type == RequestResponse.READ_TABLE_REQUEST) {
				String[] group = group(groups, in.getString());
				out.writeUInt8(1);
				out.writeUInt16(group.length);
				for (String name : group) {
					Object value = tags.get(name);
					out.writeUInt16(0); // good quality
					if (value instanceof Double) {
						out.writeInt8(0);
						out.writeDouble((Double) value);
					} else {
						out.writeInt8(2);
						out.writeString(String.valueOf(value));
					}
				}
			} else if (type == RequestResponse.WRITE_TABLE_REQUEST) {
				String groupName = in.getString();
				String[] group = group(groups, groupName);
				int numTags = in.getUInt16();
				out.writeUInt8(1);
				out.writeUInt16(numTags);
				for (int i = 0; i < numTags; i++) {
					String name = in.getString();
					Object value = in.getInt8() == 0 ? (Object) in.getDouble() : in.getString();
					boolean inGroup = false;
					for (String member : group)
						inGroup |= member.equalsIgnoreCase(name);
					if (inGroup) {
						tags.put(name, value);
						out.writeUInt8(1);
					} else {
						out.writeUInt8(0);
						out.writeString("Tag " + name + " is not in group " + groupName);
					}
				}
			} else {
				throw new Exception("Unknown request " + type);
			}
		}
	}

	private static String[] group(Map<String, String[]> groups, String groupName) throws Exception {
		String[] group = groups.get(groupName);
		if (group == null)
			throw new Exception("Tag group " + groupName + " not found");
		return group;
	}

	/** PI wildcards: * stands for any run of characters; case is ignored. */
	private static Pattern wildcardPattern(String key) {
		StringBuilder regex = new StringBuilder();
		for (String part : key.split("\\*", -1)) {
			if (regex.length() > 0)
				regex.append(".*");
			regex.append(Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	public static void main(String[] args) throws IOException {
		int port = 16002;
		ArrayList<String> servers = new ArrayList<>();
		Map<String, String> users = new HashMap<>();
		Map<String, Object> tags = new TreeMap<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-server")) {
				servers.add(args[++i]);
			} else if (args[i].equals("-user")) {
				String[] user = args[++i].split(":", 2);
				users.put(user[0], user[1]);
			} else if (args[i].contains("=")) {
				String[] tag = args[i].split("=", 2);
				try {
					tags.put(tag[0], Double.valueOf(tag[1]));
				} catch (NumberFormatException ex) {
					tags.put(tag[0], tag[1]);
				}
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		PIServiceStandIn service = new PIServiceStandIn(port, servers.toArray(new String[0]), users);
		tags.forEach(service::putTag);
		System.out.println("PI service stand-in on localhost:" + port + " with " + tags.size() + " tags; Ctrl-C stops it");
	}
}
