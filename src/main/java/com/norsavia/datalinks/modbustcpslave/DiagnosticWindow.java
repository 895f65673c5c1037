/*
 * Window that follows a slave link's activity through its diagnostic server. The constructor opens
 * a loopback socket, sends the link name with writeUTF, and starts a daemon thread in readMessages
 * that decodes DiagnosticData messages one after another. Each message is handed to show on the
 * event thread. show either replaces the list of connected masters or appends one line to the log.
 * Closing the window closes the socket, which makes the reader's next read fail and ends the
 * thread.
 */
package com.norsavia.datalinks.modbustcpslave;

import com.norsavia.protocols.modbustcp.ModbusDataUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

/**
 * Shows a running slave link's diagnostics: the remote masters connected to it and every read and
 * write they make. The window connects to the link's diagnostic server on the loopback address,
 * names the link, then shows each message the server sends until the window is closed.
 */
public class DiagnosticWindow extends javax.swing.JFrame {

    /**
     * Creates new form DiagnosticWindow and connects to the diagnostic server.
     *
     * @param config the slave link whose diagnostics to show
     * @param port the diagnostic server's port, as its socket.id file gives it
     * @throws IOException when the diagnostic server cannot be reached
     */
    public DiagnosticWindow(ModbusSlaveServerConfig config, int port) throws IOException {
        initComponents();
        setTitle("Diagnostics - " + config.getLinkName());
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The link name is sent first, as a UTF string, before anything is read back.
        out.writeUTF(config.getLinkName());
        out.flush();
        Thread reader = new Thread(this::readMessages, "Diagnostics " + config.getLinkName());
        // A daemon thread, so a reader blocked on the socket does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Shared by the constructor, the reader thread and closeSocket on the event thread.
     */
    Socket socket;
    /**
     * Used only by show, which always runs on the event thread, so the format is never shared
     * between threads.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        mastersModel = new DefaultListModel<>();
        mastersList = new javax.swing.JList<>(mastersModel);
        eventsTA = new javax.swing.JTextArea(20, 60);
        statusL = new javax.swing.JLabel("Connected");

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                closeSocket();
            }
        });

        eventsTA.setEditable(false);
        eventsTA.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));

        javax.swing.JScrollPane mastersPane = new javax.swing.JScrollPane(mastersList);
        mastersPane.setBorder(javax.swing.BorderFactory.createTitledBorder("Connected Masters"));
        mastersPane.setPreferredSize(new java.awt.Dimension(180, 300));
        javax.swing.JScrollPane eventsPane = new javax.swing.JScrollPane(eventsTA);
        eventsPane.setBorder(javax.swing.BorderFactory.createTitledBorder("Reads and Writes"));

        getContentPane().add(mastersPane, java.awt.BorderLayout.WEST);
        getContentPane().add(eventsPane, java.awt.BorderLayout.CENTER);
        getContentPane().add(statusL, java.awt.BorderLayout.SOUTH);
        pack();
    }

    /**
     * Runs on its own thread until the socket closes; each message is shown on the event thread.
     */
    private void readMessages() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The loop has no exit of its own; it ends when deserialize throws an IOException,
            // such as after closeSocket.
            while (true) {
                DiagnosticData data = DiagnosticData.deserialize(in);
                SwingUtilities.invokeLater(() -> show(data));
            }
        } catch (IOException ex) {
            SwingUtilities.invokeLater(() -> statusL.setText("Disconnected: " + ex.getMessage()));
        }
    }

    private void show(DiagnosticData data) {
        // A client list replaces the whole list rather than adding to it.
        if (data.dataType == DiagnosticData.CLIENT_LIST_TYPE) {
            mastersModel.clear();
            for (String client : data.clientList) {
                mastersModel.addElement(client);
            }
            return;
        }
        String what;
        switch (data.dataType) {
            case DiagnosticData.READ_COIL_INFO_TYPE: what = "Read coils"; break;
            case DiagnosticData.WRITE_COIL_INFO_TYPE: what = "Write coils"; break;
            case DiagnosticData.READ_REGISTER_INFO_TYPE: what = "Read registers"; break;
            case DiagnosticData.WRITE_REGISTER_INFO_TYPE: what = "Write registers"; break;
            default: what = "Type " + data.dataType; break;
        }
        StringBuilder line = new StringBuilder();
        line.append(timeFormat.format(new Date())).append(' ').append(data.remoteAddress).append(' ').append(what)
            .append(" at ").append(data.address).append(" x").append(data.numItems).append(':');
        boolean coils = data.dataType == DiagnosticData.READ_COIL_INFO_TYPE || data.dataType == DiagnosticData.WRITE_COIL_INFO_TYPE;
        for (int i = 0; i < data.numItems; i++) {
            // Coil values are packed eight per byte, so item 10 reads byte 1, bit 2 of byteToBits.
            // Items past the end of values are skipped.
            if (coils && i / 8 < data.values.length) {
                line.append(ModbusDataUtils.byteToBits(data.values[i / 8])[i % 8] ? " 1" : " 0");
            } else if (!coils && i * 2 + 1 < data.values.length) {
                line.append(' ').append(ModbusDataUtils.bytesToUnsignedShort(data.values, i * 2));
            }
        }
        eventsTA.append(line.append('\n').toString());
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ex) {
            // closed anyway
        }
    }

    // Variables declaration
    private javax.swing.JTextArea eventsTA;
    private DefaultListModel<String> mastersModel;
    private javax.swing.JList<String> mastersList;
    private javax.swing.JLabel statusL;
    // End of variables declaration
}
