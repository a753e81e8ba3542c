/*
 * Checks the main menu's four entries, the settings form, the about screen and exit, all through
 * the MIDlet's own commands. The settings test sets fields directly, opens the form to see them
 * shown, edits the speed and leaves with back. It then reloads with SettingsStore.loadSettings to
 * prove that back saved the values. The exit test loads into a new start instance to show that
 * exit stored the player name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs: start, settings, about and exit, through the MIDlet's own screens. */
public class MenuTest extends PhoneHost {

  @Test
  public void startShowsMainMenu() {
    assertEquals(4, midlet.mainMenu.size());
    assertEquals("Nová hra", midlet.mainMenu.getString(0));
    assertEquals("Nastavenia", midlet.mainMenu.getString(1));
    assertEquals("O hre", midlet.mainMenu.getString(2));
    assertEquals("Koniec", midlet.mainMenu.getString(3));
  }

  @Test
  public void settingsShowValuesClampSpeedAndSave() throws Exception {
    // Shown as "15", with option 0 (vibration) unselected and option 1 (stretch) selected.
    midlet.speed = 15;
    midlet.vibration = false;
    midlet.stretchToScreen = true;
    choose(midlet.mainMenu, 1, midlet.okCommand);
    waitFor(midlet.settingsForm);
    assertEquals("15", midlet.speedField.getString());
    assertFalse(midlet.optionsGroup.isSelected(0));
    assertTrue(midlet.optionsGroup.isSelected(1));

    // A speed of 50 is stored as 33 when the form is left.
    midlet.speedField.setString("50");
    midlet.commandAction(midlet.backCommand, midlet.settingsForm);
    waitFor(midlet.mainMenu);
    assertEquals(33, midlet.speed);

    // A cleared field leaves the form and keeps the speed.
    choose(midlet.mainMenu, 1, midlet.okCommand);
    waitFor(midlet.settingsForm);
    midlet.speedField.setString("");
    midlet.commandAction(midlet.backCommand, midlet.settingsForm);
    waitFor(midlet.mainMenu);
    assertEquals(33, midlet.speed);

    // The fields are overwritten first, so the asserted values can come only from the store.
    midlet.speed = 0;
    midlet.vibration = true;
    SettingsStore.loadSettings(midlet);
    assertEquals(33, midlet.speed);
    assertFalse(midlet.vibration);
    assertTrue(midlet.stretchToScreen);
  }

  @Test
  public void aboutAndBack() throws Exception {
    choose(midlet.mainMenu, 2, midlet.okCommand);
    waitFor(midlet.aboutForm);
    midlet.commandAction(midlet.backCommand, midlet.aboutForm);
    waitFor(midlet.mainMenu);
  }

  @Test
  public void exitSavesAndEnds() throws Exception {
    midlet.playerNames[0] = "Zuzka";
    choose(midlet.mainMenu, 3, midlet.okCommand);
    // Exit ends the MIDlet, so the bridge stops returning it.
    waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    start fresh = new start();
    SettingsStore.loadSettings(fresh);
    assertEquals("Zuzka", fresh.playerNames[0]);
  }
}
