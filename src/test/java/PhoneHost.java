import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host inside the test JVM before each test and
 * ends it after; a test acts as its user: pick a list entry, give a command, wait for the screen.
 */
public abstract class PhoneHost {

  start midlet;

  @Before
  public void startPhone() throws Exception {
    // Record stores are kept in memory, so nothing is written to disk.
    Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--rms", "memory", "start"});
    midlet = (start) MIDletBridge.getCurrentMIDlet();
    waitFor(midlet.mainMenu);
  }

  @After
  public void endPhone() {
    // Stops the game timer so its ticks do not run on into the next test.
    midlet.game.stopTimer();
    // A test that chose Koniec has already ended the MIDlet.
    if (MIDletBridge.getCurrentMIDlet() == midlet) {
      midlet.notifyDestroyed();
    }
  }

  /** Selects entry index of a list, then gives the command on it, as a user would. */
  void choose(List list, int index, Command command) {
    list.setSelectedIndex(index, true);
    midlet.commandAction(command, list);
  }

  /** Display.setCurrent runs on the emulator's event thread: wait until it shows the screen. */
  void waitFor(Displayable screen) throws Exception {
    waitUntil("screen " + screen.getTitle(), () -> midlet.display.getCurrent() == screen);
  }

  /** Waits up to twenty seconds for a condition that another thread brings about. */
  static void waitUntil(String what, Condition condition) throws Exception {
    // At most 1000 tries of 20 ms, twenty seconds in all.
    for (int i = 0; i < 1000 && !condition.holds(); i++) {
      Thread.sleep(20);
    }
    // Checked again so that only a condition still false after the last try fails.
    if (!condition.holds()) {
      throw new AssertionError("timed out waiting for " + what);
    }
  }

  interface Condition {
    boolean holds() throws Exception;
  }
}
