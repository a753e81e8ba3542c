/*
 * Carries the two-device game over a Bluetooth serial (btspp) stream. One device calls
 * becomeServer, which makes it discoverable and starts a worker thread that waits on a notifier
 * for a client. The other device runs startInquiry, gets a device list from inquiryCompleted, and
 * passes an index into that list to searchServices; servicesDiscovered then starts a worker thread
 * that connects to the URL it found. Either worker sets input and out and runs a read loop that
 * splits the stream at '*' and hands each message to TrailCanvas.handleMessage, while send writes
 * through the same out from other threads.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.List;

/**
 * Bluetooth serial link between two devices; messages are text ended by '*', so message
 * text must never contain '*'.
 */
public final class BluetoothLink implements DiscoveryListener {

    TrailCanvas game;
    LocalDevice localDevice;
    DiscoveryAgent agent;
    StreamConnectionNotifier notifier;
    StreamConnection connection;
    /**
     * Set to true only in becomeServer; killPlayer, MoveTask and the score screen read it, and the
     * read loop passes it with every message.
     */
    boolean server = false;
    OutputStream out;
    InputStream input;
    /**
     * Holds the current connection thread so that becomeServer can interrupt it before replacing
     * it.
     */
    Thread worker;

    /**
     * Without the local Bluetooth stack there is nothing to connect with, so a failure here exits
     * the game at once.
     */
    public BluetoothLink(TrailCanvas game){
       this.game = game;
             try {
              localDevice = LocalDevice.getLocalDevice();
            } catch (Exception e) {
              game.exitGame();
            }
    }
    final void startInquiry(){
        try {
              agent = localDevice.getDiscoveryAgent();
              // GIAC finds any generally discoverable device, and results arrive through this
              // object's DiscoveryListener callbacks. If the inquiry cannot start,
              // inquiryCompleted is called directly, so the screen still moves on to a device list
              // or, failing that, to the game type list.
              agent.startInquiry(DiscoveryAgent.GIAC,this);
            } catch (Exception e) {
              inquiryCompleted(0);
            }
    }
    /**
     * The CACHED array is fetched again here and indexed the same way listDevices walks it, so a
     * position in the shown list picks the matching device. A null attribute set asks only for the
     * default attributes, and if the search cannot start nothing further happens.
     */
    final void searchServices(int index){
        RemoteDevice[] devices = agent.retrieveDevices(DiscoveryAgent.CACHED);
        UUID uuids[] = {new UUID("66665536", false)};
        try {
          agent.searchServices(null, uuids, devices[index], this);
        } catch(Exception e){}
    }

    /**
     * Builds one display string per cached device, in array order. getFriendlyName(false) does not
     * query the remote device again and gives a name followed by the address in parentheses. If
     * that lookup throws, only the address is kept, and if the address lookup also failed, the
     * entry is an empty string.
     */
    private String[] listDevices(){
         RemoteDevice[] devices = agent.retrieveDevices(DiscoveryAgent.CACHED);
         String devicelist[] = new String[devices.length];
         for(int i = 0;i <= devices.length - 1; i++) {
              String address = "";
              try {
                address = devices[i].getBluetoothAddress();
              } catch (Exception e){}
              try {
                devicelist[i] = devices[i].getFriendlyName(false) + " (" + address + ")";
              } catch (Exception e){
                devicelist[i] = address;
            }
          }
        return devicelist;
    }

    /**
     * Called by the stack when the inquiry ends, and also directly after a failed inquiry, a
     * failed service search or a failed client connect; discType is not read. deviceList is
     * rebuilt from scratch on each call, and any exception while building it returns the user to
     * gameTypeList.
     */
    public final void inquiryCompleted(int discType){
         try {
          game.midlet.deviceList = new List("Zariadenia", List.IMPLICIT);

          String devicelist[] = listDevices();

           for(int i = 0; i <= devicelist.length - 1; i++){
              game.midlet.deviceList.append(devicelist[i], game.midlet.icon);
           }

          game.midlet.deviceList.addCommand(game.midlet.backCommand);
          game.midlet.deviceList.addCommand(game.midlet.okCommand);
          game.midlet.show(game.midlet.deviceList);
        } catch (Exception e) {
          game.midlet.show(game.midlet.gameTypeList);
        }
    }


    /**
     * Left empty because inquiryCompleted reads the stack's cached devices instead of collecting
     * them here.
     */
    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod){}
    public final void serviceSearchCompleted(int transID, int respCode){
        // Any end code other than a normal completion, such as no records found or an error, shows
        // the device list again so that another device can be tried.
        if (respCode != SERVICE_SEARCH_COMPLETED) {
          inquiryCompleted(0);
        }
    }
    /**
     * Keeps the first record whose URL starts with btspp:, asking for authentication, no
     * encryption and no master role. url is reset to empty after each record that does not match,
     * so if no record matches it stays empty and no thread is started.
     */
    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord){
        String url = "";
        for(int i = 0; i <= servRecord.length - 1; i++) {
          url = servRecord[i].getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false);
          if(url.substring(0,6).equals("btspp:")) {
            break;
          }
          url = "";
        }
        if(url != "") {
          worker = null;
          final String foundUrl = url;
          // Client-mode worker: connect stays false, so run takes the branch that opens url.
          worker = new Thread() {
            String url = foundUrl;
            boolean connect = false;
            BluetoothLink link = BluetoothLink.this;
            // Collects characters until '*' and delivers each finished message together with the
            // local server flag. When read returns -1 or throws, the loop ends and the link is
            // closed. Each byte is cast to one char, matching send, which writes the bytes from
            // String.getBytes.
            private void readLoop(){
                int  c  = 0;
                String buffer = "";
                try {
                  while (c != -1) {
                    // cita do '*'
                    if ((c = link.input.read()) == '*') {
                       link.game.handleMessage(buffer, link.server);
                       buffer = "";
                    } else {
                        buffer = buffer + (char)c;
                    }
                   }
                } catch (Exception e){
                 // nic sa nestane
                }
                link.close();
            }
            public final void run() {
                if (connect) {
                  UUID uuid = new UUID("66665536", false);
                  try {
                    link.notifier = (StreamConnectionNotifier) Connector.open(
                        "btspp://localhost:" + uuid.toString() +
                        ";name=ZAKRUTA");
                        System.out.println("#S: OPEN");
                    // acceptAndOpen blocks this worker until a client connects to the advertised
                    // service.
                    link.connection = link.notifier.acceptAndOpen();

                    link.input = link.connection.openInputStream();
                    link.out = link.connection.openOutputStream();
                    System.out.println("#S: CONNECTED");
                   // Only the server sends INIT. The client's handleMessage answers it, which
                   // starts the setup exchange that ends with both devices calling startGame.
                   link.send("INIT");
                    readLoop();
                  } catch (Exception e) {
                  }
                } else {
                  try {
                      link.connection = (StreamConnection)Connector.open(url);
                       System.out.println("#C: OPEN");
                      link.input = link.connection.openInputStream();
                      link.out = link.connection.openOutputStream();
                      System.out.println("#C: CONNECTED");
                      readLoop();
                  } catch (Exception e) {
                      // A failed connect returns the user to the device list to choose again.
                      link.inquiryCompleted(0);
                  }
                }
          }};
          worker.start();
        }
    }

    /**
     * Each message is written as the text bytes followed by one '*' byte, then flushed so the
     * peer's read loop sees it right away. Write errors are dropped, so a lost link shows only as
     * the read loop ending.
     */
    final void send(String data){
        try {
            out.write(data.getBytes());
            out.write('*');
            out.flush();
        } catch(Exception e){}
    }

    /**
     * Closes the streams, the connection and the notifier once a read loop ends; a client has no
     * notifier, so its last close throws and is ignored.
     */
    final void close(){
        try {
            input.close();
            out.close();
            connection.close();
            notifier.close();
        } catch(Exception e){}
    }

    /**
     * Makes this device the host. It sets server before the worker exists, so later messages and
     * ticks already see it. It then makes the device discoverable to general inquiry (exiting if
     * that fails), interrupts any earlier worker (the catch also covers a worker that was never
     * created), and starts a thread with connect set to true.
     */
    final void becomeServer(){
      server = true;
      try {
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
      } catch (Exception e) {
        game.exitGame();
      }
      try {
         worker.interrupt();
      } catch(Exception e){}

      worker=null;
      // Same structure as the client worker, but connect is true, so run takes the notifier branch
      // and url is not used.
      worker = new Thread() {
            boolean connect = true;
            String url = null;
            BluetoothLink link = BluetoothLink.this;
            private void readLoop(){
                int  c  = 0;
                String buffer = "";
                try {
                  while (c != -1) {
                    // cita do '*'
                    if ((c = link.input.read()) == '*') {
                       link.game.handleMessage(buffer, link.server);
                       buffer = "";
                    } else {
                        buffer = buffer + (char)c;
                    }
                   }
                } catch (Exception e){
                 // nic sa nestane
                }
                link.close();
            }
            public final void run() {
                if (connect) {
                  UUID uuid = new UUID("66665536", false);
                  try {
                    link.notifier = (StreamConnectionNotifier) Connector.open(
                        "btspp://localhost:" + uuid.toString() +
                        ";name=ZAKRUTA");
                        System.out.println("#S: OPEN");
                    link.connection = link.notifier.acceptAndOpen();

                    link.input = link.connection.openInputStream();
                    link.out = link.connection.openOutputStream();
                    System.out.println("#S: CONNECTED");
                   link.send("INIT");
                    readLoop();
                  } catch (Exception e) {
                  }
                } else {
                  try {
                      link.connection = (StreamConnection)Connector.open(url);
                       System.out.println("#C: OPEN");
                      link.input = link.connection.openInputStream();
                      link.out = link.connection.openOutputStream();
                      System.out.println("#C: CONNECTED");
                      readLoop();
                  } catch (Exception e) {
                      link.inquiryCompleted(0);
                  }
                }
          }};
          worker.start();
    }
}
