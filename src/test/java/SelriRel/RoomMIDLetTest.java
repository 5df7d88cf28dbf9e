package SelriRel;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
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
    static final UUID SERVER_UUID = new UUID(0x1234);
    static String midletAddress, midletName;
    Displayable menu;
    boolean exited;

    interface Job { void run() throws Exception; }

    @BeforeClass
    public static void radio() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        midletAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
        midletName = LocalDevice.getLocalDevice().getFriendlyName();
    }

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"SelriRel.RoomMIDLet"});
        menu = await(title("Bluetooth Messenger"));
    }

    @After
    public void exit() throws Exception {
        if (!exited) {
            display().setCurrent(menu);
            await(d -> d == menu);
            press("Exit");
        }
        awaitThreadsEnd();
    }

    @Test
    public void startsOnTheMenuWithItsIcons() throws Exception {
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) display().getCurrent();
        String[] items = {"Search Devices", "messages", "Settings", "Exit"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getString(i));
            assertNotNull(items[i], menu.getImage(i));
        }
    }

    @Test
    public void showsMessagesThatAnotherPhoneSends() throws Exception {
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
        await(d -> text(box).equals("A: one\nB: two\n"));
        press("Clear Screen");
        await(d -> box.size() == 0);
    }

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
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            Displayable d = display().getCurrent();
            if (d != null && shown.test(d)) return d;
            assertTrue("still on " + (d == null ? null : d.getTitle()), System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    static void press(String label) {
        Displayable d = display().getCurrent();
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
        ((javax.microedition.lcdui.List) display().getCurrent()).setSelectedIndex(index, true);
        display().keyPressed(-5);
        display().keyReleased(-5);
    }

    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }

    static void awaitThreadsEnd() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (running("Client.Client_2") || running("Server.Server_2")) {
            assertTrue("the MIDlet's threads still run", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    static boolean running(String className) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(className)) return true;
        return false;
    }

    /** Runs the job on another phone, which leaves range when the job ends. */
    static Thread peer(Job job) throws Exception {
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
            LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null,
                    new UUID[] {new UUID(0x1101), SERVER_UUID}, new RemoteDevice(midletAddress) {},
                    new DiscoveryListener() {
                        public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {}
                        public void inquiryCompleted(int discType) {}
                        public void servicesDiscovered(int transID, ServiceRecord[] records) {
                            url[0] = records[0].getConnectionURL(0, false);
                        }
                        public void serviceSearchCompleted(int transID, int respCode) {
                            done.countDown();
                        }
                    });
            done.await(10, SECONDS);
        }).join();
        assertNotNull("the MIDlet's service was not found", url[0]);
        return url[0];
    }
}
