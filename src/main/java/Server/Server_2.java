package Server;

import SelriRel.RoomMIDLet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The receiving half of the messenger: it offers the btspp service that
 * Client_2 searches for and appends every message it reads to the parent's
 * incoming message box.
 */
public class Server_2 implements Runnable {
    private static final UUID serverUUID = new UUID(0x1234);
    private boolean        isClosed            = false;
    private Thread         serverThread;
    private RoomMIDLet     parent;
    private StreamConnectionNotifier notifier;

    /**
     *This constructor starts a thread with what is in run{} as body!
     *
     * @param parent
     */
    public Server_2(RoomMIDLet parent) {
        this.parent = parent;
        serverThread = new Thread(this);
        serverThread.start();
    }

    /**
     * Marks the server as closed and closes its service, so the thread leaves acceptAndOpen.
     */
    public synchronized void destroy() {
        isClosed = true;
        try {
            if (notifier != null) notifier.close();
        } catch (IOException e) {}
    }

    /**
     * Opens the service, then reads one message from each connection until destroy is called!
     */
    public void run() {
        try {
            // Discoverable by general inquiry so other phones' device searches find this one; any
            // failure here ends the thread with no service open.
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            // Checked under the same lock as destroy, so a destroy that comes first stops the
            // open, and one that comes later sees the notifier and closes it.
            synchronized (this) {
                if (isClosed) return;
                // The btspp record carries the serial port UUID 0x1101 beside serverUUID, so the
                // client's search for both finds it.
                notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + serverUUID + ";name=Messenger");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        while (!isClosed) {
            StreamConnection conn = null;
            try {
                conn = notifier.acceptAndOpen();
                DataInputStream in = conn.openDataInputStream();
                // The client already ends every message with "\n".
                parent.getIncomingMessageBox().append(in.readUTF());
                in.close();
            }
            catch (IOException e) {
                // Closing the notifier in destroy makes acceptAndOpen throw; that is the expected
                // way out of the loop, so it is not printed.
                if (!isClosed) e.printStackTrace();
            }
            finally {
                try {
                    if (conn != null) conn.close();
                } catch (IOException ex) {}
            }
        }
    }
}
