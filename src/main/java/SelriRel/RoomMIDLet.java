/*
 * Builds the messenger's screens, commands and alerts, then starts a Server_2 and a Client_2 whose
 * thread runs the Bluetooth search and sending. commandAction routes every command by the screen
 * it came from. Choosing Search on the main menu shows a waiting alert and asks the client to
 * search, and the client thread later calls showSearchFrame with the counts it found. Settings
 * fills the device list from the client's records and marks, and Save copies the user's ticks
 * back. Send hands the text to the client's thread and echoes it locally, and Exit stops both the
 * server and the client before notifyDestroyed.
 */
package SelriRel;

import Client.Client_2;

import Server.Server_2;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
* Bluetooth messenger MIDlet: builds the user interface and starts the
* server and client that exchange messages with other devices.
*/
public class RoomMIDLet
    extends MIDlet
    implements CommandListener {

    //display items
    private TextBox outgoingMessageBox;   //a menu wich user can write his messages here and they will be sent to other!

    /**
     * Chat log screen: each sent message is appended here as "me: ..." and getIncomingMessageBox
     * hands out this same form.
     */
    private Form    incomingMessageBox;   //a menu to show incoming messages
    /**
     * Row i of this list matches the client's record i, so its selection flags line up one to one
     * with the client's marks vector.
     */
    private List    listOfDevices;        //a menu to show all devices and give marks to them!
    private List    menu;                 //a menu to show program options (similar to a main menu)
    private Alert   startSearchingAlert;  //it shows when searching starts!
    private Alert   searchCompletedAlert; //it shows when searching is done!
    private Alert   messageStatus;        //show status of message sending!
    private Alert   listOfDevicesHelp;    //A description frame for listOfDevices!
    private Alert   aboutFrame;           //about Frame

    //commands for use on the menus
    private Command exit = new Command("Exit", Command.BACK, 2);
    private Command type;
    private Command send;
    /**
     * Several screens share this back command, so commandAction tells the cases apart by the
     * Displayable, not by the command.
     */
    private Command back = new Command("Back", Command.BACK, 1);
    private Command saveMarks;
    private Command select;
    private Command clear;
    private Command info;
    private Command minimize;
    private Command about;

    //servers and clients!
    private Server_2 server;
    private Client_2 client;

    //Contains icons to send "exit command" to user!
    private Image exitImage;
    
    /**
     * Public because it's used by client in listDevices!
     */
    public  Image contactImage;    //as devices icon in list

    //Contains icons to show device's successful send and failure!
    private Image failureImage;    //failure on sending image!
    private Image searchImage;     //My search image!
    private Image settingsImage;   //for settings
    private Image successImage;    //successful on sending image!
    
    private Displayable currentDisplayable;
    /**
     * Loads resources, builds the screens and starts the server and client.
     */
    public RoomMIDLet() {
        //initialize commands here!
        type = new Command("Write", Command.OK, 1);
        send = new Command("Send",  Command.OK, 1);
        saveMarks = new Command("Save", "Save marks", Command.OK, 1);
        select    = new Command("Select",      Command.OK, 1);
        clear     = new Command("Clear Screen", Command.OK, 2);
        info      = new Command("Info",         Command.OK, 3);
        minimize  = new Command("Minimize",    Command.OK, 4);
        about     = new Command("About",       Command.OK, 4);

        // All six loads sit in one try block, so if one load throws, that image and every image
        // after it stay null.
        try {
            //initialize all images at first!
            exitImage     = Image.createImage(getClass().getResourceAsStream("/images/exit.png"));
            contactImage  = Image.createImage(getClass().getResourceAsStream("/images/contact.png"));
            failureImage  = Image.createImage(getClass().getResourceAsStream("/images/failure.png"));
            searchImage   = Image.createImage(getClass().getResourceAsStream("/images/search.png"));
            settingsImage = Image.createImage(getClass().getResourceAsStream("/images/settings.png"));
            successImage  = Image.createImage(getClass().getResourceAsStream("/images/success.png"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //initialize forms!
        incomingMessageBox = new Form("Incoming Messages");
        incomingMessageBox.addCommand(type);
        incomingMessageBox.addCommand(clear);
        incomingMessageBox.addCommand(back);
        incomingMessageBox.setCommandListener(this);

        // Outgoing text is capped at 128 characters.
        outgoingMessageBox = new TextBox("Type a message", "", 128, TextField.ANY);
        outgoingMessageBox.addCommand(back);
        outgoingMessageBox.addCommand(send);
        outgoingMessageBox.setCommandListener(this);
        
        // MULTIPLE gives each row its own check flag, which setMarksForSend reads back through
        // getSelectedFlags.
        listOfDevices = new List("Select devices", List.MULTIPLE);
        listOfDevices.addCommand(back);
        listOfDevices.addCommand(saveMarks);
        listOfDevices.addCommand(info);
        listOfDevices.setCommandListener(this);
        
        // IMPLICIT list: pressing an item fires the select command set below, and the switch in
        // commandAction relies on this append order, Search 0 to Exit 3.
        menu = new List("Bluetooth Messenger", List.IMPLICIT);
        menu.addCommand(exit);
        menu.addCommand(minimize);
        menu.addCommand(about);
        menu.setSelectCommand(select);
        menu.setCommandListener(this);
        menu.append("Search Devices", searchImage);
        menu.append("messages",       contactImage);
        menu.append("Settings",       settingsImage);
        menu.append("Exit",           exitImage);
    
        //Alerts
        startSearchingAlert = new Alert("", "Searching... \n\n please wait", null, AlertType.INFO);
        // FOREVER keeps the alert up until showSearchFrame replaces it with searchCompletedAlert
        // at the end of the client's search.
        startSearchingAlert.setTimeout(Alert.FOREVER);
        searchCompletedAlert = new Alert("", "", null, AlertType.ALARM);
        // It has a back command and this listener so the user leaves the result and returns to the
        // menu through commandAction.
        searchCompletedAlert.setTimeout(Alert.FOREVER);
        searchCompletedAlert.addCommand(back);
        searchCompletedAlert.setCommandListener(this);

        listOfDevicesHelp = new Alert("", "", successImage, AlertType.INFO);
        listOfDevicesHelp.setTimeout(Alert.FOREVER);
        listOfDevicesHelp.addCommand(back);
        listOfDevicesHelp.setCommandListener(this);
        listOfDevicesHelp.setString("Select devices to which you want to send messages." +
                                    "\n" +
                                    "Those who are not marked will not recieve your messages" +
                                    "\n");
        
        // One shared alert for send failures, with no listener, so each failure overwrites the
        // text of the one before.
        messageStatus = new Alert("", "", failureImage, AlertType.ERROR);
        
        aboutFrame    = new Alert("", "", successImage, AlertType.INFO);
        aboutFrame.setString("Bluetooth Messenger" +
                                    "\n\n " +
                                    "Intera phone instant messaging via bluetooth" +
                                    "\n\n " +
                                    "programmer: dev" +
                                    "\n\n " +
                                    "Sep. 2006" +
                                    "\n\n " +
                                    "author@mail.example");
        aboutFrame.setTimeout(Alert.FOREVER);

        //initialize threads and transfere program can start with their calls!
        server = new Server_2(this);
        client = new Client_2(this);
    }

    public Form getIncomingMessageBox() {
        return incomingMessageBox;
    }
    
    /**
     * The client thread calls this once a search has finished. For example, 2 devices with 3
     * services gives "3 services found in 2 devices", and zero devices gives "No devices found!"
     * whatever the service count.
     */
    public void showSearchFrame(int numberOfDevices, int numberOfServices) {
        if (numberOfDevices == 0) {
            searchCompletedAlert.setString("No devices found!");
        } else {
            searchCompletedAlert.setString(numberOfServices + " services found in " + numberOfDevices + " devices");
        }
        Display.getDisplay(this).setCurrent(searchCompletedAlert);
    }

    public void startSearching() {
        Display.getDisplay(this).setCurrent(startSearchingAlert);
    }
    
    /**
     * The client's send loop calls this with the device's name for each connection that fails to
     * open.
     */
    public void messageFailure(String name) {
        messageStatus.setString("Faild to send message to " + name);
        Display.getDisplay(this).setCurrent(messageStatus);
    }
    
    public void commandAction(Command c, Displayable d) {
        // There is no return here, but exit matches none of the later checks, so nothing more
        // happens. The display is cleared and both worker threads are told to stop before the
        // MIDlet reports itself destroyed.
        if (c == exit) {
            Display.getDisplay(this).setCurrent(null);
            server.destroy();
            client.destroy();
            destroyApp(true);
            notifyDestroyed();
        }

        if (d == menu) { //select cases!
            if (c == select) {
                int selectedIndex = menu.getSelectedIndex();

                // The index follows the append order of the menu items in the constructor.
                switch (selectedIndex) {
                    //search
                    case 0: 
                        startSearching();
                        client.requestSearch();
                        break;
                    //list of messages!
                    case 1: 
                        Display.getDisplay(this).setCurrent(incomingMessageBox);
                        break;
                    //settings!
                    case 2: 
                        // The list is rebuilt from the client's current records each time, so the
                        // results of the latest search show up.
                        client.listDevicesToUser(listOfDevices);
                        Display.getDisplay(this).setCurrent(listOfDevices);
                        break;
                    //exit!
                    case 3: 
                        // Reuses the exit branch. The return keeps control from reaching the
                        // checks below afterwards.
                        commandAction(exit, d);
                        return;
                    default:
                        break;
                }
            }
            if (c == minimize) {
                // A null current screen asks the device to move the application to the background
                // without ending it.
                Display.getDisplay(this).setCurrent(null);
            }
            if (c == about) {
                Display.getDisplay(this).setCurrent(aboutFrame);
            }
        }   else if (d == searchCompletedAlert ) {
                if ( c == back ){
                    Display.getDisplay(this).setCurrent(menu);
                }
            } else if (d == incomingMessageBox) {
                if (c == clear) {
                    incomingMessageBox.deleteAll();
                }
                if (c == type) {
                    Display.getDisplay(this).setCurrent(outgoingMessageBox);
                }
                if (c == back) {
                    Display.getDisplay(this).setCurrent(menu);
                }
            }   else if (d == outgoingMessageBox ) {
                    if (c == back) {
                        Display.getDisplay(this).setCurrent(incomingMessageBox);
                    }
                    if (c == send) {
                        // Only stores the text and wakes the client thread, which prefixes the
                        // local name and sends it to the marked devices. The local echo happens
                        // whether or not any send succeeds.
                        client.requestSend(outgoingMessageBox.getString());
                        // The text must be read again before the line below clears the box, so
                        // this order matters.
                        incomingMessageBox.append("me: " + outgoingMessageBox.getString() + "\n");
                        outgoingMessageBox.setString("");
                        Display.getDisplay(this).setCurrent(incomingMessageBox);
                    }
                }   else if (d == listOfDevices) {
                        if (c == back)  {
                            Display.getDisplay(this).setCurrent(menu);
                        }
                        if (c == saveMarks) {
                            // Marks change only on Save. Back leaves the client's earlier marks as
                            // they were, and a new search resets them all to unmarked.
                            client.setMarksForSend(listOfDevices);
                            Display.getDisplay(this).setCurrent(menu);
                        }
                        if (c == info) {
                            Display.getDisplay(this).setCurrent(listOfDevicesHelp);
                        }
                    }  else if (d == listOfDevicesHelp) {
                            if (c == back)  {
                                Display.getDisplay(this).setCurrent(listOfDevices);
                            }
                        }
        
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(menu);
    }

    public void pauseApp() {}

    /**
     * Does nothing itself: the threads are stopped only in the exit branch of commandAction.
     */
    public void destroyApp(boolean unconditional) {}
}
