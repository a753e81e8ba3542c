/*
 * Runs the game's menus as a MIDP MIDlet and routes every softkey press through one commandAction.
 * startApp builds the lists and forms once, and show makes a screen current and registers this
 * object as its listener. commandAction first copies any name and color fields into playerNames
 * and colorIndexes and saves them through SettingsStore, then branches on the command and the
 * screen it came from. Local play goes main menu, mode list, new-game form, TrailCanvas; Bluetooth
 * play goes through the player count, setup form, game type and waiting screens to a BluetoothLink
 * session.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class start extends MIDlet implements CommandListener {
	 
	Display display = Display.getDisplay(this);
	boolean started = false;
	TrailCanvas game;
	Image icon;
	Image altIcon;
	Form inGameForm;
	
	BluetoothLink session;
	
	/**
	 * Movement speed, clamped to 10..33 after loading and after the settings form; the default 20
	 * is also what speedField starts with.
	 */
	int speed = 20;
	int playerCount = 0;
	boolean vibration = true;
	boolean stretchToScreen = true; 
	String[] playerNames = new String[] {"Opica", "Jano"};
	/**
	 * Indexes into colorNames and colorValues, which are parallel arrays: index 2 is the third
	 * name and 0xFF0000.
	 */
	int[] colorIndexes = new int[] {0, 2};
	List deviceList;
	
	Form settingsForm = new Form("Nastavenia");
	ChoiceGroup optionsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, 
			new String[] {"Vibrácie", "Roztiahnuť na displej"}, 
			new Image[] {null, null});

	/**
	 * Accepts at most two digits, so 10..33 fits and the Back handler clamps anything else.
	 */
	TextField speedField = new TextField("Rýchlosť pohybu 33-10", speed + "", 2, TextField.NUMERIC);
						
	List gameTypeList = new List("Typ hry", List.IMPLICIT);
	List playerCountList = new List("Počet hráčov na tomto telefóne", 
								List.IMPLICIT);
	List modeList = new List("Hra", List.IMPLICIT); 
	
	
	List mainMenu = new List("Zatáčky", List.IMPLICIT);
	Form aboutForm = new Form("About");

	Form bluetoothSetupForm;
	
	Form newGameForm; 
	
	Form waitingForm; // shown while waiting for a Bluetooth connection
	
	Command nextRoundCommand = new Command("Dalšie kolo", Command.ITEM, 1);
	Command backCommand = new Command("Späť", Command.BACK, 1);
	Command exitCommand = new Command("Koniec", Command.BACK, 1);
	Command okCommand = new Command("OK", Command.OK, 1);
	
	TextField[] nameFields; // player name fields
	ChoiceGroup[] colorGroups; //chceme vzdy createFields
	String[] colorNames = new String[] {
		"Biela", "Žltá", "Červená", "Zelená", "Modrá", "Fialová"
	};
	int[] colorValues = new int[] {
		0xFFFFFF, 0xFFFF00, 0xFF0000, 0x00FF00, 0x0000FF, 0xFF00FF
	};
	
    protected final void startApp() throws MIDletStateChangeException {
    	// Guarded because the platform may call startApp again after pauseApp, and rebuilding
    	// would append every menu entry twice.
    	if (started == false) {
			started = true;
			try {
				icon = Image.createImage("/b");
			} catch (Exception e) {}
			try {
				altIcon = Image.createImage("/c");
			} catch (Exception e) {}
			game = new TrailCanvas(this); 
			// Loads before any form reads the settings, so createPlayerFields and the settings
			// screen start from the stored values.
			SettingsStore.loadSettings(this);
			settingsForm.append(optionsGroup); 
			settingsForm.append(speedField);
			
			settingsForm.addCommand(backCommand);
			
			playerCountList.append("1 hráč", icon);
			playerCountList.append("2 hráči", icon);
			
			playerCountList.addCommand(backCommand);
			playerCountList.addCommand(okCommand);
	
			gameTypeList.append("Vytvoriť server", icon);
			gameTypeList.append("Pripojiť", icon);
	
			gameTypeList.addCommand(backCommand);
			gameTypeList.addCommand(okCommand);
	
			mainMenu.append("Nová hra", icon);
			mainMenu.append("Nastavenia", icon);
			mainMenu.append("O hre", icon);
			mainMenu.append("Koniec", icon);
	
			aboutForm.append(new StringItem("Zatáčky", ""));
			aboutForm.append("\n");
			aboutForm.append(new StringItem("Vyrobil ", "Tomáš Horák"));
			aboutForm.append("\n");
			aboutForm.append(new StringItem("Web ", "games.example"));
			aboutForm.append("\n");
			
	
			modeList.append("Normálna hra", icon);
			// Class.forName throws when the Bluetooth API is absent, and the entry is then shown
			// with altIcon; choosing it later repeats the check and does nothing.
			try {
				//BlueTooth runtime check
				Class.forName("javax.bluetooth.RemoteDevice");
				modeList.append("BlueTooth hra", icon);
			} catch (Exception btex) {
				modeList.append("BlueTooth hra", altIcon);
			}

			modeList.addCommand(okCommand);
			modeList.addCommand(backCommand);			
			aboutForm.addCommand(backCommand);			
			
			mainMenu.addCommand(backCommand);
			mainMenu.addCommand(okCommand);
			
			show(mainMenu);

    	}
    }
    
    /**
     * Screens made current with display.setCurrent directly, such as the canvas in the next-round
     * branch, get no listener from here.
     */
    final void show(Displayable screen) {
    	display.setCurrent(screen);
    	screen.setCommandListener(this);
    }
    
    /**
     * Builds fresh fields on every call, prefilled from playerNames and colorIndexes, so
     * commandAction always reads the newest form's fields.
     */
    final void createPlayerFields() {
		nameFields = new TextField[] {
			new TextField("Meno hráča 1", playerNames[0], 20, TextField.ANY),
			new TextField("Meno hráča 2", playerNames[1], 20, TextField.ANY)
		};
		
		colorGroups = new ChoiceGroup[] {
			new ChoiceGroup("Farba 1", ChoiceGroup.POPUP),
			new ChoiceGroup("Farba 2", ChoiceGroup.POPUP)
		};
		
		
		for (int i = 0; i <= colorGroups.length - 1; i++) {
			for (int a = 0; a <= colorNames.length - 1; a++) {
				colorGroups[i].append(colorNames[a], null);
			}
		}
		
		// A stored index outside 0..5 throws and leaves that group, and the second one if the
		// first failed, at its first entry.
		try {
			colorGroups[0].setSelectedIndex(colorIndexes[0], true);
			colorGroups[1].setSelectedIndex(colorIndexes[1], true);
		} catch (Exception nic) {}

	}

	protected final void pauseApp() {

	}

    protected final void destroyApp(boolean arg0)throws MIDletStateChangeException {

    }

	public final void commandAction(Command command, Displayable disp) {
		// Before createPlayerFields has run the arrays are null and the catch skips the copy.
		try {
			playerNames[0] = nameFields[0].getString();
			playerNames[1] = nameFields[1].getString();
			colorIndexes[0] = colorGroups[0].getSelectedIndex();
			colorIndexes[1] = colorGroups[1].getSelectedIndex();
		} catch (Exception nic) {}

		try {
			SettingsStore.saveSettings(this);
		} catch (Exception nanic) {}

		// Back on the main menu exits through the game, as the last main menu entry does.
		if (command.equals(backCommand)) {
			if (disp.equals(mainMenu)) {
				game.exitGame();

			} else if (disp.equals(settingsForm)) {
				// Flag order follows the optionsGroup entries: vibration first, stretch second.
				boolean[] flags = new boolean[2];
				optionsGroup.getSelectedFlags(flags);
			
				vibration = flags[0];
				stretchToScreen = flags[1];
				
				// A field that is no number, such as a blank one, keeps the speed it had.
				try {
					speed = Integer.parseInt(speedField.getString());
				} catch (NumberFormatException nic) {}
				
				// For example 5 becomes 10 and 99 becomes 33.
				if (speed > 33) {
					speed = 33;
				} else if (speed < 10) {
					speed = 10;
				}
				
				try {
					SettingsStore.saveSettings(this);
				} catch (Exception nic) {
				}
				show(mainMenu);
				
			} else if (disp.equals(deviceList)) {
				show(gameTypeList);
			} else if (disp.equals(bluetoothSetupForm)) {
				show(playerCountList);
			} else if (disp.equals(gameTypeList)) {
				show(bluetoothSetupForm);
			} else if (disp.equals(waitingForm)) {
				//waiting for connection - back command
				try {
					session.notifier.close();
					session.connection.close();
				} catch (Exception ex) {}
				session.notifier = null;
				session.connection = null;
				session = null;
				show(gameTypeList);
			} else if (disp.equals(newGameForm)|disp.equals(playerCountList)) {
				show(modeList);
			} else {
				show(mainMenu);
			}
		} else if (command.equals(nextRoundCommand)) {
			//Další kolo
			if (game.multiplayer) {
				session.send("NEXT");
			}
			game.resetGame();
			display.setCurrent(game);
			game.startTimer();
		} else {
			if (disp.equals(mainMenu)) {
				int c = mainMenu.getSelectedIndex();
				// Indexes follow the order entries were appended to mainMenu in startApp.
				if (c == 3) { //koniec
					game.exitGame();
				} else if (c == 2) {
					show(aboutForm);
				} else if (c == 1) {
					// Loads the current values into the settings screen each time it opens.
					speedField.setString(speed + "");

					boolean[] flags = new boolean[] {vibration, stretchToScreen};
					for (int i = 0; i <= flags.length - 1; i++) {
						if (flags[i] == true) {
							optionsGroup.setSelectedIndex(i, true);
						} else {
							optionsGroup.setSelectedIndex(i, false);
						}
					}
					show(settingsForm);
				} else if (c == 0) {
					show(modeList);
				}
			} else if (disp.equals(playerCountList)) {//Form pre ukazanie BlueTooth nastavení 
			//resp. zadavanie mena, farby
				newGameForm = null;
				bluetoothSetupForm = null;
				bluetoothSetupForm = new Form("BlueTooth hra");
				bluetoothSetupForm.append(new StringItem("Hráči na tomto telefóne", ""));
				createPlayerFields();
				bluetoothSetupForm.append(nameFields[0]);
				bluetoothSetupForm.append(colorGroups[0]);
				playerCount = 1;
				// Index 1 is the two-player entry; only then do the second name and color join the
				// form.
				if (playerCountList.getSelectedIndex() == 1) {
					playerCount = 2;
					bluetoothSetupForm.append(nameFields[1]);
					bluetoothSetupForm.append(colorGroups[1]);
				}
				
				bluetoothSetupForm.addCommand(backCommand);
				bluetoothSetupForm.addCommand(okCommand);
				
				show(bluetoothSetupForm);
				
			} else if (disp.equals(modeList)) {
				int mode = modeList.getSelectedIndex();
				if (mode == 0) {
					bluetoothSetupForm = null;
					newGameForm = null;
					newGameForm = new Form("Nová hra");
					createPlayerFields();
					newGameForm.append(nameFields[0]);
					newGameForm.append(colorGroups[0]);
					newGameForm.append(nameFields[1]);
					newGameForm.append(colorGroups[1]);
					newGameForm.addCommand(okCommand);
					newGameForm.addCommand(backCommand);
					
					show(newGameForm);
				} else if (mode == 1) {
					try {
						Class.forName("javax.bluetooth.RemoteDevice");
						show(playerCountList);
					} catch (Exception btex) {}
				}
			} else if (disp.equals(deviceList)) { // Vybrané zariadenie
				waitingForm = new Form("BlueTooth hra");
				waitingForm.append(new StringItem("Pripájam...", ""));
				show(waitingForm);
				// Looks up services on the chosen device while the waiting screen shows.
				session.searchServices(deviceList.getSelectedIndex());
			} else if (disp.equals(gameTypeList)) {
				// Message chosen by selection: index 0 creates a server and waits, index 1
				// searches for devices.
				String[] g = new String[] {"Čakám na pripojenie...", "Hľadám..."};
				waitingForm = new Form("BlueTooth hra");
				waitingForm.append(new StringItem(g[gameTypeList.getSelectedIndex()], ""));
				show(waitingForm);
				session = null;
				session = new BluetoothLink(game);
				game.multiplayer = true;
				if (gameTypeList.getSelectedIndex() != 0) {
					session.startInquiry();
				} else {
					// Only the server wait gets a Back command, handled by the waitingForm branch
					// that closes the session.
					session.becomeServer();
					waitingForm.addCommand(backCommand);
				}
			
			} else if (disp.equals(inGameForm)) {
				if (game.multiplayer) {
					try {
						// Tells the peer the game ended before the local game stops.
						session.send("END");
						game.exitGame();
					} catch (Exception xx) {}
					session = null;
				}
				try {
					game.multiplayer = false;
					game.stopTimer();
				} catch (Exception err) {}
				show(mainMenu);
			} else if (disp.equals(newGameForm)) {
				// Maps each selected color index to its RGB value through colorValues.
				game.colors = new int[] 
				{colorValues[colorGroups[0].getSelectedIndex()],
				colorValues[colorGroups[1].getSelectedIndex()]};
				game.speed = 2;
				game.playerCount = 2;
				game.multiplayer = false; 
				game.startGame();
			} else if (disp.equals(bluetoothSetupForm)) {
				show(gameTypeList);
			}
			
		}
	}
}
