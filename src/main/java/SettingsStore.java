/*
 * Persists a start MIDlet's settings as a single RMS record of UTF strings and restores them.
 * saveSettings turns the two names, two color indexes, speed and both flags into seven strings in
 * a fixed order, and loadSettings parses them back by that same position, so the two lists must
 * stay aligned. Every failure is swallowed, leaving the current values unchanged.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {

	/**
	 * Flags are written as 1 or 0 text and numbers as decimal text, so all five numeric entries
	 * read back with Integer.parseInt.
	 */
	public static void saveSettings(start midlet) {
		try {
			writeRecords("~this", 
					new String[] {
						midlet.playerNames[0],
						midlet.playerNames[1],
						"" + midlet.colorIndexes[0],
						"" + midlet.colorIndexes[1],
						"" + midlet.speed,
						"" + boolToInt(midlet.vibration),
						"" + boolToInt(midlet.stretchToScreen)
					}
				);
		} catch (Exception e) {}
	}
	
	private static int boolToInt(boolean bool) {
		if (bool) {
			return 1;
		}
		return 0;
	}
	
	private static boolean intToBool(int value) {
		if (value == 1) {
			return true;
		}
		return false;
	}
	
	public static void loadSettings(start midlet) {
		try {
			// If the store is missing this is null, the first index throws and the inner catch
			// keeps every default; fields read before a failing index keep their new values.
			String[] settings = readRecords("~this");
			try {
				midlet.playerNames[0] = settings[0];
				midlet.playerNames[1] = settings[1];
				
				midlet.colorIndexes[0] = Integer.parseInt(settings[2]);
				midlet.colorIndexes[1] = Integer.parseInt(settings[3]);
				
				midlet.speed = Integer.parseInt(settings[4]);
				midlet.vibration = intToBool(Integer.parseInt(settings[5]));
				midlet.stretchToScreen = intToBool(Integer.parseInt(settings[6]));
				
				
				// Clamps a stored speed into 10..33, so a stored 40 becomes 33 and 5 becomes 10.
				if (midlet.speed > 33) {
					midlet.speed = 33;
				} else if (midlet.speed < 10) {
					midlet.speed = 10;
				}
			} catch (Exception e) {
			}
			
		} catch (Exception e) {
		}
	}
		
    private static String[] readRecords(String name) {
		Vector records = new Vector();
		RecordStore store = null;
		try {
			// Opened without create, so a missing store throws and the method returns null.
			store = RecordStore.openRecordStore(name, false);
			byte[] b = store.getRecord(1);
			ByteArrayInputStream bais =
					new ByteArrayInputStream(b);
			DataInputStream is = new DataInputStream(bais);
			boolean finished = false;
			int count = 0;
			// read strings until the end of the record
			while (finished == false) {
				try {
					records.addElement(is.readUTF());
					count++;
				} catch (Exception e) {
					finished = true;
				}
			}
			String[] ret = new String[count];
			for (int i = 0; i <= count - 1; i++) {
				ret[i] = records.elementAt(i).toString();
				
			}
			store.closeRecordStore(); 
			return ret;
		} catch (Exception e)	{}
		return null;
	}
    
    private static void writeRecords(String name, String[] textToWrite) {
		RecordStore store = null;
		ByteArrayOutputStream bos =
			new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);
		try {
			store = RecordStore.openRecordStore(name, true);
			for (int i = 0; i <= textToWrite.length - 1; i++) {
				os.writeUTF(textToWrite[i]);
			}
			byte[] b = bos.toByteArray();
			int recordCount = store.getNumRecords();
			// Only record 1 is used: the first save adds it to the empty store, and later saves
			// overwrite it.
			if (recordCount == 0) {
				store.addRecord(b, 0, b.length);
			} else {
				store.setRecord(1, b, 0, b.length);
			}
			store.closeRecordStore();
			os.close();
		} catch (Exception e) {}
	}

}
