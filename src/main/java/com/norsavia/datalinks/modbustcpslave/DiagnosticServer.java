/*
 * Streams Modbus slave activity to local diagnostic clients over a loopback TCP socket.
 * serveSocket binds the first free port from START_PORT upward and writes that port to the link's
 * socket.id file. It accepts each client that sends this link's name, then sends it the current
 * list of Modbus clients. The connection and log methods queue DiagnosticData messages, and
 * processClientMessages serializes each message to every registered client. start() must run
 * first; stop() ends the accept loop by closing the server socket and wakes the processing thread
 * with an interrupt.
 */
package com.norsavia.datalinks.modbustcpslave;

import com.norsavia.common.PlatformSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.logging.log4j.Logger;

public class DiagnosticServer {
    /**
     * Ports are tried from 40010 up to 49999; MAX_PORT itself is never tried.
     */
    private static final int START_PORT = 40010;
    private static final int MAX_PORT = 50000;

    String linkName;
    Logger logger;
    ServerSocket serverSocket;
    File socketIdFile;
    boolean stopServing;
    Thread socketServeThread;
    Thread clientProcessThread;
    /**
     * The accepting thread and the processing thread both use this set, so each access
     * synchronizes on the set itself.
     */
    final HashSet<DiagnosticClient> diagnosticClients;
    /**
     * Guarded by its own monitor; getClientList copies it under that lock before sending.
     */
    final HashSet<String> modbusClients;
    ArrayBlockingQueue<DiagnosticData> messageQueue = new ArrayBlockingQueue<>(1024);

    public DiagnosticServer(ModbusSlaveServerConfig config, Logger logger) {
        this.diagnosticClients = new HashSet<>();
        this.modbusClients = new HashSet<>();
        this.stopServing = false;
        this.linkName = config.getLinkName();
        this.logger = logger;
        this.socketIdFile = getSocketIdFile(config.getLinkName());
    }

    /**
     * Creates the per-link directory under the runtime directory if it is missing and returns the
     * socket.id path inside it. Being static, it finds the same file without a server instance.
     */
    public static File getSocketIdFile(String linkFileName) {
        File dir = new File(PlatformSettings.GetRuntimeDirectory(), linkFileName);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return new File(dir, "socket.id");
    }

    public void start() throws IOException {
        // A previous server is stopped and each of its threads given up to one second before new
        // ones start.
        if (socketServeThread != null && socketServeThread.isAlive()) {
            stop();
            socketServeThread.interrupt();
            try {
                socketServeThread.join(1000);
                clientProcessThread.join(1000);
            } catch (InterruptedException ie) { }
        }

        stopServing = false;
        socketServeThread = new Thread(this::serveSocket);
        socketServeThread.start();

        clientProcessThread = new Thread(this::processClientMessages);
        clientProcessThread.start();
    }

    public void serveSocket() {
        try {
            int port;
            // A bind failure, such as a port already in use, moves on to the next port, and the
            // first success ends the loop. For example, if 40010 and 40011 are taken, the server
            // binds 40012. Binding to loopback admits only local connections.
            for (port = START_PORT; port < MAX_PORT; ++port) {
                try {
                    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                } catch (IOException ex) {
                    continue;
                }

                break;
            }

            // The port is written as decimal text, e.g. "40012", replacing any earlier value.
            // deleteOnExit removes the file when the JVM exits normally.
            try (FileWriter writer = new FileWriter(this.socketIdFile)) {
                writer.write("" + port);
                writer.flush();
                this.socketIdFile.deleteOnExit();
            }

            // Wait for clients to connect
            while (!stopServing) {
                // Once stop() closes serverSocket, accept throws; the outer catch logs it and the
                // thread ends.
                Socket clientSocket = serverSocket.accept();
                try {
                    DataInputStream clientInStream = new DataInputStream(clientSocket.getInputStream());
                    // A client that sends no name in time is dropped, so the loop can accept the next.
                    clientSocket.setSoTimeout(5000);

                    // read 'link name' from client
                    String name = clientInStream.readUTF();
                    // The name comparison ignores case; a client with a different name is closed
                    // without any reply.
                    if (name.equalsIgnoreCase(this.linkName)) {
                        DiagnosticClient cl = new DiagnosticClient(clientSocket);
                        // send initial information
                        DiagnosticData clientList = getClientList();
                        // The list is written before the client joins the set, so it reaches the
                        // client ahead of any message the processing thread sends.
                        clientList.serialize(cl.outStream);

                        synchronized (diagnosticClients) {
                            diagnosticClients.add(cl);
                        }
                    } else {
                        clientSocket.close();
                    }
                } catch (Exception e) {
                    // failed read
                    try {
                        // Any failure here, such as a timeout, malformed UTF or a write error,
                        // drops only this client, and the loop goes back to accept.
                        clientSocket.close();
                    } catch (IOException ex) {
                        //ignore
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Unable to serve diagnostic information to clients", ex);
        }
    }

    public void processClientMessages() {
        while (!stopServing) {
            try {
                // Blocks until a message arrives; stop() interrupts the wait.
                DiagnosticData diag = messageQueue.take();

                synchronized (diagnosticClients) {
                    ArrayList<DiagnosticClient> toDelete = new ArrayList<>();
                    // A client whose write fails is closed and marked. Removal waits until the
                    // iteration ends, because removing from a HashSet inside forEach throws
                    // ConcurrentModificationException.
                    diagnosticClients.forEach(cl -> {
                        try {
                            diag.serialize(cl.outStream);
                        } catch (Exception ex) {
                            try {
                                cl.outStream.close();
                                cl.socket.close();

                                toDelete.add(cl);
                            } catch (Exception ex1) {
                                //ignore
                            }
                        }
                    });

                    toDelete.forEach(cl -> diagnosticClients.remove(cl));
                }
            } catch (InterruptedException ie) {
                // The interrupt from stop() ends the loop here. Other exceptions are logged and
                // the loop continues.
                break;
            } catch (Exception ex) {
                logger.error(ex);
            }
        }

        // Once stopped, the clients are closed so they see the server end.
        synchronized (diagnosticClients) {
            diagnosticClients.forEach(cl -> {
                try {
                    cl.socket.close();
                } catch (Exception ex) {
                    //ignore
                }
            });
            diagnosticClients.clear();
        }
    }

    /**
     * Returns without waiting for either thread to finish; start() does the joining.
     */
    public void stop() {
        stopServing = true;

        try {
            serverSocket.close();
        } catch (Exception ex) {
            //ignore
        }
        // The interrupt ends the processing thread's wait on the queue.
        if (clientProcessThread != null) {
            clientProcessThread.interrupt();
        }
    }

    /**
     * Copies the set under its lock and builds the message outside the lock.
     */
    private DiagnosticData getClientList() {
        String[] list;

        synchronized (modbusClients) {
            list = modbusClients.toArray(new String[modbusClients.size()]);
        }

        return new DiagnosticData(list);
    }

    /**
     * Adding an address already present changes nothing, but the full list is queued again
     * regardless.
     */
    public void clientConnected(String client) {
        synchronized (modbusClients) {
            modbusClients.add(client);
        }

        // offer drops the message when 1024 are already queued (a stalled diagnostic client), so
        // the Modbus request that logs it is still answered.
        messageQueue.offer(getClientList());
    }

    public void clientDisconnected(String client) {
        synchronized (modbusClients) {
            modbusClients.remove(client);
        }

        messageQueue.offer(getClientList());
    }

    /**
     * None of the log methods block, so Modbus handling is never held up by a slow diagnostic
     * client.
     */
    public void logReadCoil(String remoteAddress, int address, int numBits, byte[] bits) {
        messageQueue.offer(new DiagnosticData(DiagnosticData.READ_COIL_INFO_TYPE, remoteAddress, address, numBits, bits));
    }

    void logWriteCoil(String remoteAddress, int address, int numBits, byte[] bitValues) {
        messageQueue.offer(new DiagnosticData(DiagnosticData.WRITE_COIL_INFO_TYPE, remoteAddress, address, numBits, bitValues));
    }

    void logReadHoldingRegisters(String remoteAddress, int address, int numRegs, byte[] values) {
        messageQueue.offer(new DiagnosticData(DiagnosticData.READ_REGISTER_INFO_TYPE, remoteAddress, address, numRegs, values));
    }

    void logWriteHoldingRegisters(String remoteAddress, int address, int numRegs, byte[] values) {
        messageQueue.offer(new DiagnosticData(DiagnosticData.WRITE_REGISTER_INFO_TYPE, remoteAddress, address, numRegs, values));
    }

    /**
     * Holds a diagnostic client's socket together with the DataOutputStream that every message for
     * that client is serialized to.
     */
    class DiagnosticClient {
        public Socket socket;
        public DataOutputStream outStream;

        public DiagnosticClient(Socket s) throws IOException {
            this.socket = s;
            this.outStream = new DataOutputStream(s.getOutputStream());
        }
    }
}
