/*
 * Runs a Modbus TCP slave that accepts connections on the configured port and gives each one its
 * own ClientHandler thread. All handlers share one coil table and one holding-register table, so
 * every client reads and writes the same data. initialize must run before start, because start and
 * the handlers use the logger it stores. start blocks in its accept loop, so stop has to be called
 * from another thread. When diagnostic mode is on, a DiagnosticServer is started and told about
 * each client whose address is not one of this machine's own.
 */
package com.norsavia.datalinks.modbustcpslave;

import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.IDataLinkConfig;
import com.norsavia.utils.NetworkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Logger;

public class ModbusSlaveServer implements IDataLink {

    /**
     * Creates a new instance of ModbusSlaveServer
     */
    public ModbusSlaveServer(ModbusSlaveServerConfig config) {
        this.config = config;
        // 65536 entries cover every 16-bit Modbus address from 0 to 65535, so any address a
        // request can carry has a slot.
        coils = new BooleanDataTable(65536);
        holdingRegisters = new ShortDataTable(65536);
    }

    @Override
    public IDataLinkConfig getLinkConfig() {
        return config;
    }
    ModbusSlaveServerConfig config;

    Logger logger;
    BooleanDataTable coils;
    ShortDataTable holdingRegisters;

    @Override
    public boolean initialize(Logger logger) {
        this.logger = logger;
        return true;
    }

    private DiagnosticServer diagnosticServer = null;
    private ServerSocket serverSocket = null;
    // stop() walks this list from another thread while the accept loop adds and prunes.
    private final CopyOnWriteArrayList<ClientHandler> clients = new CopyOnWriteArrayList<>();

    @Override
    public void start() {

        // start blocks in the accept loop; it leaves through the IOException that stop() causes by
        // closing the listening socket.
        try(ServerSocket socket = new ServerSocket(config.getPort())) {
            // Kept in a field so stop(), running on another thread, can close the same socket.
            serverSocket = socket;
            if (config.isDiagnosticMode()) {
                // Create diagnostic server
                diagnosticServer = new DiagnosticServer(config, logger);
                diagnosticServer.start();
            }
            while (true) {
                Socket clientSocket = socket.accept();
                SocketAddress remote = clientSocket.getRemoteSocketAddress();
                // A client is diagnosed only when diagnostic mode is on, its address is an
                // InetSocketAddress, and NetworkUtils does not report that address as one of this
                // host's own.
                boolean diagnoseClient = config.isDiagnosticMode() && (remote instanceof InetSocketAddress) && !NetworkUtils.isThisLocalIpAddress(((InetSocketAddress)remote).getAddress());
                if (diagnosticServer!= null && diagnoseClient) {
                    InetSocketAddress ipAddr = (InetSocketAddress) remote;
                    diagnosticServer.clientConnected(ipAddr.getAddress().getHostAddress());
                }
                // Undiagnosed clients get a null diagnostic server, so their handler has nothing
                // to report to.
                ClientHandler newClient = new ClientHandler(clientSocket, coils, holdingRegisters, logger, diagnoseClient?diagnosticServer:null);
                newClient.start();
                clients.add(newClient);
                // Finished handlers are pruned only when a new connection arrives, so dead ones
                // stay in the list until the next accept.
                ArrayList<ClientHandler> toDelete = new ArrayList<>();
                for (ClientHandler client : clients) {
                    if (!client.isAlive()) {
                        toDelete.add(client);
                    }
                }
                if (!toDelete.isEmpty()) {
                    logger.info("Cleaning closed clients ({})", toDelete.size());
                }
                for (ClientHandler client : toDelete) {
                    clients.remove(client);
                }
            }
        }
        catch (IOException ex) {
            logger.error("Error starting slave server: {}", ex.getMessage(), ex);
        }
    }

    @Override
    public void stop() {
        try {
            if (serverSocket != null) {
                // Closing the listening socket makes the blocked accept() in start() throw, which
                // ends the loop.
                serverSocket.close();
            }
        } catch (IOException ex) {
            // closed anyway
        }
        // Closing each client's socket ends its handler's blocked read.
        for (ClientHandler client : clients) {
            try {
                client.clientSocket.close();
            } catch (IOException ex) {
                // closed anyway
            }
        }
        // The diagnostic server is stopped last, after every client socket has been closed.
        if (diagnosticServer != null) {
            diagnosticServer.stop();
        }
    }

}
