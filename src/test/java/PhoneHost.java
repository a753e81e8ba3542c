import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host inside the test JVM and lets a test act
 * as its user: pick a list entry, give a command, wait for the next screen.
 */
final class PhoneHost {

  static start startMidlet() throws Exception {
    Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--rms", "memory", "start"});
    start midlet = (start) MIDletBridge.getCurrentMIDlet();
    waitFor(midlet, midlet.mainMenu);
    return midlet;
  }

  /** Selects entry index of a list, then gives the command on it, as a user would. */
  static void choose(start midlet, List list, int index, Command command) {
    list.setSelectedIndex(index, true);
    midlet.commandAction(command, list);
  }

  /** Display.setCurrent runs on the emulator's event thread: wait until it shows the screen. */
  static void waitFor(start midlet, Displayable screen) throws InterruptedException {
    for (int i = 0; i < 300 && midlet.display.getCurrent() != screen; i++) {
      Thread.sleep(20);
    }
    if (midlet.display.getCurrent() != screen) {
      throw new AssertionError("screen not shown: " + screen + ", current: " + midlet.display.getCurrent());
    }
  }

  /** Waits up to ten seconds for a condition that another thread brings about. */
  static void waitUntil(String what, Condition condition) throws Exception {
    for (int i = 0; i < 500 && !condition.holds(); i++) {
      Thread.sleep(20);
    }
    if (!condition.holds()) {
      throw new AssertionError("timed out waiting for " + what);
    }
  }

  interface Condition {
    boolean holds() throws Exception;
  }
}
