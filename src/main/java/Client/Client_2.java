package Client;

import SelriRel.RoomMIDLet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.List;

public class Client_2 implements Runnable, DiscoveryListener{
    private static final UUID serverUUID = new UUID(0x1234);
    private boolean        isClosed            = false;
    private LocalDevice    local;
    private Thread  clientThread;
    private RoomMIDLet      parent;
    private Vector         devices;           //Devices that this midlet discovers here!
    private Vector         records;           //Service records that this midlet discovers here!
    private boolean        isChanged;
    private boolean        isSearching;       //set while an inquiry or a service search runs!
    private DiscoveryAgent agent;
    private UUID[]         uuidSet;
    private String         message;
    
    private static final int SEARCH_FOR_DEVICES = 0;
    private static final int TRANSFER_DATA      = 1;
    private int state    = TRANSFER_DATA;
    private Vector marks;
    
    /**
     *This constructor starts a thread with what is in run{} as body!
     * 
     * @param parent
     */
    public Client_2(RoomMIDLet parent) {
        this.parent = parent;
        // Every device list this client builds comes from deviceDiscovered, and every record list
        // from servicesDiscovered, both callbacks of the discovery agent.
        devices     = new Vector();
        records     = new Vector();
        // Holds one Boolean per service record, in the same order as records. Both are filled
        // together in servicesDiscovered and read by index in sendMessageToAll.
        marks       = new Vector();
        // The worker thread starts inside the constructor. run() must therefore cope with requests
        // that arrive before the local device and agent are set up.
        clientThread = new Thread(this);
        clientThread.start();
    }

    /**
     * Marks the client as closed and wakes up the internal thread so it can finish.
     */
    public void destroy() {
        synchronized(this) {
            // Once this is set, the loop in processDataTransfer and the wait in searchDevices and
            // searchServices all end the next time the thread wakes.
            isClosed = true;
            notify();
        }
    }
    
    /**
     * Requests a new device and service search and wakes up the internal thread.
     */
    public void requestSearch() {
        synchronized(this) {
            // The search itself runs on the client thread and not on the caller's thread. The
            // caller only switches the state and wakes the thread.
            state = SEARCH_FOR_DEVICES;
            notify();
        }
    }
    
    /**
     * Stores the message to send and wakes up the internal thread.
     * 
     * @param message
     */
    public void requestSend(String message) {
        synchronized(this) {
            // Only the latest message is kept. A second call made before the thread wakes replaces
            // the first, so only the second is sent.
            this.message = message;
            notify();
        }
    }
    
    /**
     * Fills up input list with devices and marks the marked ones!
     * Marks is a simple vector of boolean you can collect data from that via setMarksForSend!
     * @param list
     */
    public void listDevicesToUser(List list) {
        //make marks array for list fillup!
        boolean[] marks = new boolean[this.marks.size()];
        for (int i = 0; i < this.marks.size(); i++) {
            marks[i] = ((Boolean)this.marks.elementAt(i)).booleanValue();
        }
        //delete all old elements of list!
        list.deleteAll();
        
        //save devices elements and fill out marks!
        for (int i = 0; i < records.size(); i++) {
            try {
                list.append(((ServiceRecord)records.elementAt(i)).getHostDevice().getFriendlyName(false), parent.contactImage);
            } catch (Exception ex) {
                ex.printStackTrace();
                //the row stays under the device's address, so rows and marks keep lining up with records!
                list.append(((ServiceRecord)records.elementAt(i)).getHostDevice().getBluetoothAddress(), parent.contactImage);
            }
        }
        //at last set marks for list!
        list.setSelectedFlags(marks);
    }
    
    /**
     * retriew user marks from list and saves it to marks for later send!
     * @param list
     */
    public void setMarksForSend(List list) {
        // The list size has to match the number of records. Otherwise the marks stop lining up
        // with records when sendMessageToAll reads them by index.
        boolean[] user_marks = new boolean[list.size()];
        list.getSelectedFlags(user_marks);
        marks.removeAllElements();
        for (int i = 0; i < user_marks.length; i++) {
            marks.addElement(new Boolean(user_marks[i]));
        }
    }

    /**
     * Starts thread's execution!
     * When processDataTransfer returns, the thread dies!
     */
    public void run() {
        //before waiting we should know state of our device! and attached agents to it!
        try {
            local = LocalDevice.getLocalDevice();
            // GIAC makes this phone visible to general inquiries, so other phones can find it as
            // well as being found by it.
            local.setDiscoverable(DiscoveryAgent.GIAC);
            agent = local.getDiscoveryAgent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //set initial values for searching methods!
        uuidSet = new UUID[2];
        // A record matches the search if it has either the serial port UUID or the server UUID.
        uuidSet[0] = new UUID(0x1101); //serial Port profile UUID
        uuidSet[1] = serverUUID; //server UUID

        
        // The thread stays in this method until the client is closed or interrupted, and then it
        // ends.
        processDataTransfer();
    }

    /**
     * Here we just wait for synchronized state and a notify is recieved!
     *
     */
    public synchronized void processDataTransfer() {
        while(!isClosed) {
            if (state == SEARCH_FOR_DEVICES) {
                // If the search fails, the state stays SEARCH_FOR_DEVICES, so the loop runs the
                // search again straight away without waiting.
                if (!searchDevices() || !searchServices())
                    continue; //search failed, try again!
                state = TRANSFER_DATA;
                parent.showSearchFrame(devices.size(), records.size());
            }

            try {
                wait(); //wait for request!
            }
            catch(InterruptedException e) {
                e.printStackTrace();
                return;
            }
            
            // This check runs after every wakeup, because destroy() reuses the same notify as a
            // send request.
            if (isClosed) break; //if midlet is closed or anything here should end commuinication!

            if (state == TRANSFER_DATA) {
                // Any notify that arrives in TRANSFER_DATA causes a send. This includes the wakeup
                // that follows a search request made during a transfer.
                sendMessageToAll();
            }
        }
    }

    /**
     * it sends message that saved in message variable to all the clients
     * that was in devices at the moment of calling this function!
     */
    public void sendMessageToAll() {
        // Nothing is sent until a search has found at least one device and one record.
        if (devices.size() == 0 || records.size() == 0) return;
        if (message == null) {
            System.out.println("unexpected exception!"); //unexpected exception!
            return;
        }
        
        // The sender's name is added to the stored message itself. Sending it again without a new
        // requestSend would add the prefix a second time.
        message = local.getFriendlyName() + ": " + message + "\n"; //edit message to be appended to our message!

        //connect to all clients and send message to them that midlet has saved in message!
        //Note: in the case of not connecting to a certain client failure is told to parent handler
        //and skips to the next client and repeates if connection was ok!
        for(int i=0; i<records.size(); i++) {
            // Each mark is read at the same index as its record. This relies on marks and records
            // keeping the same length and order.
            if (((Boolean)marks.elementAt(i)).booleanValue() == false) continue; //incase we don't want to send the message!
            
            StreamConnection conn = null;
            DataOutputStream  out = null;
            String            url = null;
            //make connection and if failure occured inform handler!
            try {
                // No authentication or encryption is asked for, and this side is not required to
                // be the master.
                url = ((ServiceRecord)records.elementAt(i)).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                conn = (StreamConnection)Connector.open(url);
            }
            catch(IOException e) {
                // A failed open only tells the parent which host failed. The loop then moves on to
                // the next record.
                try {
                	//inform that connection establishment is failed!
                    parent.messageFailure(((ServiceRecord)records.elementAt(i)).getHostDevice().getFriendlyName(false));
                    conn.close(); //close conn if opened!
                } catch(Exception ex) {}
                e.printStackTrace();
                continue;
            }

            try {
            	//try to send message to the current server!
                out = conn.openDataOutputStream();
                // writeUTF sends a two-byte length and then modified UTF-8. The receiving side has
                // to read the message back with readUTF.
                out.writeUTF(message);
                
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            finally {
                try {
                    out.close(); //close the stream, also when writing failed!
                } catch(Exception ex) {}
                try {
                    conn.close();
                } catch(Exception ex) {}
            }
        }
    }

    /**
     * this function calls RemoteDevice objects and searches for them to fill out it's device list!
     *
     * It waits until inquiryCompleted notifies it, while deviceDiscovered collects the devices!
     *
     * @return boolean this function may fail and boolean return type is returned to show weather it sucseeded or not!
     */
    public boolean searchDevices() {
        devices.removeAllElements(); //free devices vector! and get prepared for new devices!
        // The marks are cleared together with the devices, because new marks are only added as new
        // records are found.
        marks.removeAllElements();
        if (agent == null) return true; //Bluetooth could not start, so there are no devices to find!
        
        try {
            isSearching = true;
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch(BluetoothStateException e) {
            e.printStackTrace();
            // When the inquiry cannot start, the method returns true, so the caller goes on to the
            // service search with an empty device list.
            return true;
        }

        try {
            // The thread waits until inquiryCompleted clears isSearching. A destroy() also ends
            // this wait early; a send request does not.
            while (isSearching && !isClosed) wait();
        }
        catch(InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        if (isClosed) return false;
        return true; //success!
    }

    /**
     * this function looks for the certain services in every device and then
     * fills out the Vector records in the object with ServiceRecords to the
     * devices who was in devices vector!
     *
     * @return boolean this function may fail and boolean return type is returned to show weather it sucseeded or not!
     */
    private boolean searchServices() {
        records.removeAllElements(); //free record vector! and get prepared for new records!

        boolean isSearchStarted = false; //has searching any client started or not!?
        for(int i=0; i<devices.size() && !isClosed; i++) {
            RemoteDevice rd = (RemoteDevice)devices.elementAt(i); //take out devices one by one!
            try {
                isSearching = true;
                // A null attribute set asks only for the default attributes. These are enough for
                // getConnectionURL.
                agent.searchServices(null, uuidSet, rd, this);
                isSearchStarted = true; //may be some other devices have been tried but current connection is successful!
            }
            catch(BluetoothStateException e) {
                e.printStackTrace();
                continue; //anyway it's better to try another device if connection creation failed!
            }

            try {
                // Searches run one device at a time. The next one starts only after
                // serviceSearchCompleted clears isSearching, or not at all after destroy().
                while (isSearching && !isClosed) wait(); //wait for serviceSearchCompleted to notify you and then retry!
            }
            catch(InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }

        // Not having started any search counts as success. processDataTransfer then reports the
        // search with zero services.
        if (!isSearchStarted) return true;
        if (isClosed)         return false;
        return true; //otherwise we have at least one device to search and it's searched through!
    }
    
    /**
     * this event method is noticed by DiscoveryAgent!
     * no other operation is done here! just add recieved device object to devices!
     */
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        // Inquiry can report the same device more than once. Duplicates are dropped so that each
        // device is searched only once.
        if (devices.indexOf(btDevice) == -1)
            devices.addElement(btDevice); //added! if not be redundent in existence in devices!
    }

    /**
     * this is event function that is noticed by DiscoveryAgent and
     * inform us that device inquiry is complete!
     * Since we specified to DiscoveryAgent that we are the caller of these functions,
     * here we should just determine the end of process to other part of midlet so just
     * notify them that requested method is been procesed!
     *
     * @param discType  the type of inquiry completion
     */
    public void inquiryCompleted(int discType) {
        synchronized (this) {
            isSearching = false;
            notify();
        }
    }

    /**
     * this is event function that is noticed by DiscoveryAgent and
     * delivers service records found on the current device!
     *
     * no other operation is done here! just add records!
     * 
     * @param transID The service search transaction ID
     * @param servRecord A list of service records that have been discovered!
     */
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        for(int i=0; i<servRecord.length; i++) {
            // A false mark is added next to every record, so a newly found service gets no
            // messages until the user marks it and saves.
            records.addElement( servRecord[i] );
            marks.addElement(new Boolean(false));
        }
    }

    /**
     * this is event function that is noticed by DiscoveryAgent and
     * inform us that service inquiry is done for the current device!
     *
     * @param transID The service search transaction ID
     * @param respCode The response coed that indicates the status of the search.
     */
    public void serviceSearchCompleted(int transID, int respCode) {
        synchronized (this) {
            isSearching = false;
            notify();
        }
    }
}
