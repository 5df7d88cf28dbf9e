/*
 * Drives the MIDlet through MicroEmulator's headless display: screens are found by polling the
 * current Displayable, and commands are invoked by their labels. Other phones run on BlueCove
 * emulator stacks of their own, either as one-shot jobs through peer or as Phone objects that
 * offer the messenger's service and record what they receive. radio prepares the emulator once and
 * records the MIDlet device's address and name. Each test then starts a fresh MIDlet in start and
 * must leave it through exit, so that no Client_2 or Server_2 thread survives into the next test.
 */
package SelriRel;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.emu.DeviceDescriptor;
import com.intel.bluetooth.emu.DeviceManagerServiceImpl;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless host on BlueCove's emulated stack; the other
 * phones are peers on emulated stacks of their own, in range until their job ends.
 */
public class RoomMIDLetTest {
    /**
     * Same value as the UUID that Server_2 registers, so Phone services and the MIDlet's service
     * match the same search.
     */
    static final UUID SERVER_UUID = new UUID(0x1234);
    /**
     * Set once in radio. Peers use the address to reach the MIDlet's device, and the name is the
     * prefix that recipients see on the MIDlet's messages.
     */
    static String midletAddress, midletName;
    /**
     * Tests compare screens with this instance by identity to know the MIDlet is back on its menu.
     */
    Displayable menu;
    /**
     * Set by assertExited, so exit does not press Exit on a MIDlet that has already left.
     */
    boolean exited;

    interface Job { void run() throws Exception; }

    @BeforeClass
    public static void radio() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Threads that have no stack of their own, such as those the MIDlet starts, then share
        // this thread's device, which is why midletAddress is the MIDlet's address.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        midletAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
        midletName = LocalDevice.getLocalDevice().getFriendlyName();
    }

    @Before
    public void start() throws Exception {
        // The menu is the first screen waited for, so every test begins on it.
        Headless.main(new String[] {"SelriRel.RoomMIDLet"});
        menu = await(title("Bluetooth Messenger"));
    }

    @After
    public void exit() throws Exception {
        // Exit is pressed on the menu, so any other screen is replaced by the menu first.
        if (!exited) {
            display().setCurrent(menu);
            await(d -> d == menu);
            press("Exit");
        }
        // Runs even when exited is set, so a test that exited by itself is still checked for
        // leftover threads.
        awaitExit();
    }

    @Test
    public void startsOnTheMenuWithItsIcons() throws Exception {
        List list = (List) menu;
        String[] items = {"Search Devices", "messages", "Settings", "Exit"};
        assertEquals(items.length, list.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], list.getString(i));
            // The item text is the assertion message, which names the item whose icon is missing.
            assertNotNull(items[i], list.getImage(i));
        }
    }

    @Test
    public void showsMessagesThatAnotherPhoneSends() throws Exception {
        // The URL is found before sending because each message opens its own connection, and
        // Server_2 reads exactly one message per accepted connection.
        final String url = midletServiceUrl();
        peer(() -> {
            for (String message : new String[] {"A: one\n", "B: two\n"}) {
                StreamConnection conn = (StreamConnection) Connector.open(url);
                DataOutputStream out = conn.openDataOutputStream();
                out.writeUTF(message);
                out.close();
                conn.close();
            }
        }).join();
        choose(1);
        final Form box = (Form) await(title("Incoming Messages"));
        // The messages already end in a newline, so the box shows their plain concatenation.
        await(d -> text(box).equals("A: one\nB: two\n"));
        press("Clear Screen");
        await(d -> box.size() == 0);
    }

    @Test
    public void searchesForPhonesThatOfferTheService() throws Exception {
        // Runs before any Phone exists, so the MIDlet's own service does not count as a result.
        search("No devices found!");
        Phone phone = new Phone();
        search("1 services found in 1 devices");
        phone.leave();
    }

    @Test
    public void keepsTheMarksOfTheChosenRecipients() throws Exception {
        Phone phone = new Phone();
        search("1 services found in 1 devices");
        choose(2);
        List list = (List) await(title("Select devices"));
        assertEquals(1, list.size());
        assertEquals(phone.name, list.getString(0));
        // A newly found device starts unmarked.
        assertFalse(list.isSelected(0));
        list.setSelectedIndex(0, true);
        press("Save");
        await(d -> d == menu);
        choose(2);
        // A new list opened after Save still shows the saved mark.
        assertTrue(((List) await(title("Select devices"))).isSelected(0));
        press("Info");
        await(d -> d instanceof Alert && ((Alert) d).getString().startsWith("Select devices to which"));
        press("Back");
        await(title("Select devices"));
        press("Back");
        await(d -> d == menu);
        phone.leave();
    }

    @Test
    public void sendsToTheMarkedPhonesOnly() throws Exception {
        Phone marked = new Phone(), other = new Phone(), nameless = new Phone();
        // Makes the third phone's name unreadable, yet the list below still expects three entries.
        nameless.dropName();
        choose(1);
        Form box = (Form) await(title("Incoming Messages"));
        // A message sent before any recipient is marked still shows locally with the "me" prefix.
        send("early");
        await(d -> d == box && text(box).equals("me: early\n"));
        press("Write");
        await(title("Type a message"));
        press("Back");
        await(d -> d == box);
        display().setCurrent(menu);
        await(d -> d == menu);
        search("3 services found in 3 devices");
        choose(2);
        List list = (List) await(title("Select devices"));
        assertEquals(3, list.size());
        // Marks by name, since the order of the list is not fixed.
        for (int i = 0; i < list.size(); i++) list.setSelectedIndex(i, list.getString(i).equals(marked.name));
        press("Save");
        await(d -> d == menu);
        choose(1);
        await(d -> d == box);
        send("hi");
        // Waits for both effects, because the local echo and the peer's receipt happen on
        // different threads.
        await(d -> d == box && text(box).equals("me: early\nme: hi\n") && marked.read.size() == 1);
        // The recipient sees the MIDlet's friendly name as the prefix, while the MIDlet's own box
        // shows "me".
        assertEquals(midletName + ": hi\n", marked.read.get(0));
        marked.leave();
        send("bye");
        // With the marked phone out of range, the send fails and the alert names that phone.
        await(alert("Faild to send message to " + marked.name));
        // The sum covers both sends, "hi" and "bye", so neither went to an unmarked phone.
        assertEquals(0, other.read.size() + nameless.read.size());
        other.leave();
        nameless.leave();
    }

    @Test
    public void showsTheAboutText() throws Exception {
        press("About");
        await(d -> d instanceof Alert && ((Alert) d).getString().startsWith("Bluetooth Messenger\n\n Intera phone"));
    }

    @Test
    public void exitsFromTheMenuItemAndTheCommand() throws Exception {
        // Fetched while the MIDlet runs, so assertExited can later prove that the same service
        // refuses connections.
        String url = midletServiceUrl();
        long pressed = System.currentTimeMillis();
        choose(3);
        assertExited(url, pressed);
        // Starts a second MIDlet to test the Exit command after the menu item has been tested.
        start();
        url = midletServiceUrl();
        pressed = System.currentTimeMillis();
        press("Exit");
        assertExited(url, pressed);
    }

    /** The host ends by force, some 5 s after Exit, the threads that Exit leaves running. */
    void assertExited(final String url, long pressed) throws Exception {
        exited = true;
        awaitExit();
        // Three seconds is under the host's forced end of about five, so passing shows the
        // MIDlet's own threads ended.
        assertTrue("Exit left threads to the host", System.currentTimeMillis() - pressed < 3000);
        // An array so that the peer's lambda can report its result.
        final boolean[] refused = new boolean[1];
        peer(() -> {
            try {
                Connector.open(url).close();
            } catch (IOException e) {
                refused[0] = true;
            }
        }).join();
        assertTrue("a phone still connects to " + url, refused[0]);
    }

    /** Writes the message on the text box and sends it, from the Incoming Messages screen. */
    static void send(String message) throws InterruptedException {
        press("Write");
        ((TextBox) await(title("Type a message"))).setString(message);
        press("Send");
    }

    /** Searches from the menu, and returns to it once the search shows its result. */
    void search(String result) throws InterruptedException {
        choose(0);
        await(alert("Searching... \n\n please wait"));
        await(alert(result));
        press("Back");
        await(d -> d == menu);
    }

    /**
     * The display of whichever MIDlet the bridge currently holds.
     */
    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Predicate<Displayable> title(String title) {
        return d -> title.equals(d.getTitle());
    }

    static Predicate<Displayable> alert(String text) {
        return d -> d instanceof Alert && text.equals(((Alert) d).getString());
    }

    static Displayable await(Predicate<Displayable> shown) throws InterruptedException {
        // Polls every 50 ms for up to 30 s. On timeout the message names the current title, plus
        // the alert text when an alert is shown.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            Displayable d = display().getCurrent();
            if (d != null && shown.test(d)) return d;
            assertTrue("still on " + (d == null ? null : d.getTitle()) + (d instanceof Alert ? ((Alert) d).getString() : ""), System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    static void press(String label) {
        Displayable d = display().getCurrent();
        // Searches the commands of the current screen's UI and calls commandAction as a key press
        // would. Fails if no command has the label.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        fail("no " + label + " on " + d.getTitle());
    }

    /** Picks an item of the menu with the select key. */
    static void choose(int index) {
        ((List) display().getCurrent()).setSelectedIndex(index, true);
        display().keyPressed(-5);
        display().keyReleased(-5);
    }

    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        // Assumes the form holds only StringItems, as the message box does.
        for (int i = 0; i < form.size(); i++) text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }

    /** Waits until the host has left the MIDlet and the MIDlet's threads have ended. */
    static void awaitExit() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Waits until the host has switched away from RoomMIDLet and no thread has a frame of
        // either class, for up to 10 s.
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("SelriRel.RoomMIDLet")
                || running("Client.Client_2") || running("Server.Server_2")) {
            assertTrue("the MIDlet still runs", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    static boolean running(String className) {
        // A thread counts while any frame of its stack belongs to the class, for example
        // Server_2.run blocked in acceptAndOpen.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(className)) return true;
        return false;
    }

    /** Runs the job on another phone, which leaves range when the job ends. */
    static Thread peer(Job job) throws Exception {
        // The finally shuts down the peer's stack even when the job throws, which takes that phone
        // out of range. The thread is returned so that callers can join it.
        return EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                job.run();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                BlueCoveImpl.shutdownThreadBluetoothStack();
            }
        });
    }

    /** The URL of the MIDlet's service, as another phone finds it by the client's two UUIDs. */
    static String midletServiceUrl() throws Exception {
        final String[] url = new String[1];
        peer(() -> {
            final CountDownLatch done = new CountDownLatch(1);
            // RemoteDevice is subclassed anonymously to reach the device by its address without an
            // inquiry.
            LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null,
                    new UUID[] {new UUID(0x1101), SERVER_UUID}, new RemoteDevice(midletAddress) {},
                    new DiscoveryListener() {
                        public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {}
                        public void inquiryCompleted(int discType) {}
                        public void servicesDiscovered(int transID, ServiceRecord[] records) {
                            // Takes the first record with no authentication or encryption. If
                            // nothing is found, url stays null and the assertion below fails.
                            url[0] = records[0].getConnectionURL(0, false);
                        }
                        public void serviceSearchCompleted(int transID, int respCode) {
                            done.countDown();
                        }
                    });
            // Waits up to 10 s for the search to complete.
            done.await(10, SECONDS);
        }).join();
        assertNotNull("the MIDlet's service was not found", url[0]);
        return url[0];
    }

    /** Another phone that offers the messenger's service and keeps what it reads, until it leaves. */
    static class Phone {
        /**
         * A Vector because the peer thread adds entries while the test thread reads them.
         */
        final Vector<String> read = new Vector<>();
        /**
         * Counted down only after name, address and service are set, so the constructor returns
         * with all three usable.
         */
        final CountDownLatch open = new CountDownLatch(1);
        String name, address;
        StreamConnectionNotifier service;
        Thread thread;

        Phone() throws Exception {
            thread = peer(() -> {
                name = LocalDevice.getLocalDevice().getFriendlyName();
                address = LocalDevice.getLocalDevice().getBluetoothAddress();
                service = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVER_UUID + ";name=peer");
                open.countDown();
                try {
                    while (true) {
                        // Accepts one message per connection until leave closes the notifier,
                        // which makes acceptAndOpen throw and ends the loop.
                        StreamConnection conn = service.acceptAndOpen();
                        read.add(conn.openDataInputStream().readUTF());
                        conn.close();
                    }
                } catch (IOException closed) {}
            });
            assertTrue(open.await(10, SECONDS));
        }

        /** Takes the phone's name away, so that other phones fail to read it. */
        void dropName() throws Exception {
            Field field = DeviceDescriptor.class.getDeclaredField("name");
            field.setAccessible(true);
            // The hex address is parsed into the id under which the emulator's device manager
            // holds the phone's descriptor.
            field.set(new DeviceManagerServiceImpl().getDeviceDescriptor(Long.parseLong(address, 16)), "");
        }

        void leave() throws Exception {
            // Closing the notifier ends the accept loop. The join then waits for peer's finally,
            // so the phone is out of range when leave returns.
            service.close();
            thread.join();
        }
    }
}
