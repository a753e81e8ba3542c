/*
 * Plays the MIDlet's Bluetooth game against a second emulated phone that the test drives, once
 * with the MIDlet hosting and once with it joining. Each test walks the menus through
 * chooseBluetoothGame and connects from a separate emulator stack. It stores the stream in the
 * shared connection, in and out fields through open. send and receive then exchange '*'-terminated
 * messages on those streams. The radios start once for the class and stop after it, and hangUp
 * closes the connection after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The game between two phones over bluecove-emu's in-process radios: the MIDlet is one phone, the
 * test plays the other with the message protocol (text ended by '*').
 */
public class BluetoothGameTest extends PhoneHost {

  StreamConnection connection;
  InputStream in;
  OutputStream out;
  /**
   * Volatile because the client test's emulator thread writes it while the test thread polls it in
   * waitUntil.
   */
  volatile String address;

  @BeforeClass
  public static void startRadios() throws Exception {
    EmulatorTestsHelper.startInProcessServer();
    EmulatorTestsHelper.useThreadLocalEmulator();
    // Threads that have no emulator stack of their own use this thread's stack as their default.
    BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
  }

  @AfterClass
  public static void stopRadios() {
    EmulatorTestsHelper.stopInProcessServer();
  }

  @After
  public void hangUp() throws Exception {
    // Null when a test failed before any connection was opened.
    if (connection != null) {
      connection.close();
    }
  }

  /** Nová hra, BlueTooth hra, one player named name, then the entry of "Typ hry". */
  private void chooseBluetoothGame(String name, int gameType) throws Exception {
    choose(midlet.mainMenu, 0, midlet.okCommand);
    waitFor(midlet.modeList);
    choose(midlet.modeList, 1, midlet.okCommand);
    waitFor(midlet.playerCountList);
    choose(midlet.playerCountList, 0, midlet.okCommand);
    waitFor(midlet.bluetoothSetupForm);
    midlet.nameFields[0].setString(name);
    midlet.commandAction(midlet.okCommand, midlet.bluetoothSetupForm);
    waitFor(midlet.gameTypeList);
    choose(midlet.gameTypeList, gameType, midlet.okCommand);
    waitFor(midlet.waitingForm);
  }

  @Test
  public void midletAsServer() throws Exception {
    chooseBluetoothGame("Ana", 0);
    waitUntil("the server to open", () -> midlet.session.notifier != null);
    // Taken from the service record of the MIDlet's own notifier, so the test reaches exactly that
    // service without device discovery.
    String url = LocalDevice.getLocalDevice().getRecord(midlet.session.notifier)
        .getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    // A new emulator stack makes the test a separate device; join waits until open has set the
    // streams.
    EmulatorTestsHelper.runNewEmulatorStack(() -> {
      try {
        open((StreamConnection) Connector.open(url));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }).join();

    assertEquals("INIT", receive("INIT"));
    // Colours go as decimal text, so 0x00FF00 is sent as "c165280" and 0x0000FF as "c2255"; with
    // "$" plus char 1 and "n1Boris", nameCount is expected to be 1.
    send("INITs", "c1" + 0x00FF00, "c2" + 0x0000FF, "$" + (char) 1, "n1Boris", "n2");
    assertEquals("SPEED" + midlet.speed, receive("SPEED"));
    receive("ng");
    send("gg");
    TrailCanvas game = midlet.game;
    waitFor(game);
    waitUntil("the names", () -> "Boris".equals(game.names[0]));
    assertEquals(1, game.nameCount);
    // The first colour sent lands in colors[2], the slot of the remote player.
    assertEquals(0x00FF00, game.colors[2]);

    // "~0050060" must mark cell (50, 60); its pixel, read at the cell scaled by scaleX and scaleY,
    // must carry the c1 colour once the alpha byte is masked off.
    send("~0050060");
    waitUntil("the remote trail", () -> game.isOccupied(50, 60));
    int[] pixel = new int[1];
    game.backBuffer.getRGB(pixel, 0, 1, (int) (50 * game.scaleX), (int) (60 * game.scaleY), 1, 1);
    assertEquals(0x00FF00, pixel[0] & 0xFFFFFF);
    send("%0");
    waitUntil("the remote death", () -> !game.alive[2]);
    send("+0");
    receive("STOP");
    assertTrue(game.gameOver);

    // Each score row is "/", the padded score and a name: scores[0] with the local name, then
    // scores[2] with the remote one, with an "@" message between them.
    send("LIST");
    assertEquals("/" + TrailCanvas.padNumber(game.scores[0]) + "Ana", receive("/"));
    receive("@");
    assertEquals("/" + TrailCanvas.padNumber(game.scores[2]) + "Boris", receive("/"));
  }

  @Test
  public void midletAsClient() throws Exception {
    // Not joined: acceptAndOpen blocks until the MIDlet connects, which happens only after the
    // menus below.
    EmulatorTestsHelper.runNewEmulatorStack(() -> {
      try {
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier =
            (StreamConnectionNotifier) Connector.open("btspp://localhost:66665536;name=Test");
        address = local.getBluetoothAddress();
        open(notifier.acceptAndOpen());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // The address must be known before the device list is searched for it.
    waitUntil("the other phone", () -> address != null);
    chooseBluetoothGame("Cyril", 1);
    waitUntil("the device list", () -> midlet.display.getCurrent() == midlet.deviceList);
    int index = 0;
    while (midlet.deviceList.getString(index).indexOf(address) < 0) {
      index++;
    }
    choose(midlet.deviceList, index, midlet.okCommand);
    // open sets out on the emulator thread once the MIDlet has connected.
    waitUntil("the connection", () -> out != null);

    // Roles reversed: the test sends INIT, and the MIDlet answers with INITs, "$" plus char 1 and
    // its name.
    send("INIT");
    receive("INITs");
    assertEquals("$" + (char) 1, receive("$"));
    assertEquals("n1Cyril", receive("n1"));
    send("c1" + 0x00FF00, "c2" + 0x0000FF, "SPEED25", "ng");
    receive("gg");
    waitFor(midlet.game);
    assertEquals(25, midlet.speed);
    // The host's c2 colour lands in colors[3].
    assertEquals(0x0000FF, midlet.game.colors[3]);
    // The MIDlet then sends a trail message and a death message for player 0.
    receive("~0");
    receive("%0");
  }

  private void open(StreamConnection opened) throws Exception {
    connection = opened;
    in = opened.openInputStream();
    out = opened.openOutputStream();
  }

  private void send(String... messages) throws Exception {
    for (String message : messages) {
      out.write(message.getBytes());
      out.write('*');
    }
    out.flush();
  }

  /** Reads messages until one starts with prefix, for at most twenty seconds, and returns it. */
  private String receive(String prefix) throws Exception {
    long deadline = System.currentTimeMillis() + 20000;
    StringBuilder message = new StringBuilder();
    while (System.currentTimeMillis() < deadline) {
      // Polling available instead of blocking in read keeps the deadline effective.
      if (in.available() == 0) {
        Thread.sleep(5);
        continue;
      }
      int c = in.read();
      if (c != '*') {
        message.append((char) c);
      } else if (message.toString().startsWith(prefix)) {
        return message.toString();
      } else {
        message.setLength(0);
      }
    }
    throw new AssertionError("no message " + prefix);
  }
}
