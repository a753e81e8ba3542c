/*
 * Holds the state of a trail game round on a 176 by 220 grid of boolean cells and draws it into an
 * off-screen image that paint copies to the screen. resetGame and startTimer set up and run a
 * round, after which MoveTask moves the players on each tick and calls isOccupied, occupyCells,
 * drawSquare and killPlayer. The key handlers set the turn flags that MoveTask reads.
 * handleMessage runs on the Bluetooth read thread and carries the text protocol: remote players
 * use indexes 2 and 3 of colors, scores and alive.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class TrailCanvas extends Canvas {

  start midlet;
  MoveTask moveTask;
  Timer timer;


  Image backBuffer;
  Graphics backGraphics;
  Random rng;
  /**
   * On the server, aliveCount is the count MoveTask last saw; it starts at 6 so that a + report
   * arriving before the first tick cannot end the round. lifeTicks counts the ticks each player
   * has lived, and negative values mark a gap in the trail.
   */
  int aliveCount = 6,
      playerCount,
      nameCount,
      activeCount,
      lifeTicks[];
  /**
   * Screen pixels per grid cell on each axis: 1 unless stretching, where, for example, a
   * 240-pixel-wide screen gives 240/176 ≈ 1.36.
   */
  float scaleX, scaleY;
  String names[];
  /**
   * grid[x][y] is true where a trail covers a cell; turnLeft and turnRight are held-key flags read
   * on every tick.
   */
  boolean multiplayer = false,
          gameOver = false,
          turnLeft[],
          turnRight[],
          alive[],
          grid[][];
  /**
   * One pair of key codes per local player: left uses 7 and 9, right uses * and #.
   */
  int leftKeys[] = {Canvas.KEY_NUM7, Canvas.KEY_NUM9},
      rightKeys[] = {Canvas.KEY_STAR, Canvas.KEY_POUND},
      lastX[],
      lastY[],
      lineColor = 0xFFFFFF,
      anchor = Graphics.TOP | Graphics.LEFT,
      scores[] = new int[4],
      speed = 20,
      posX[] = new int[4],
      posY[] = new int[4],
      deltaX[] = new int[4],
      deltaY[] = new int[4],
      angle[] = new int[4],
      colors[] = {0xFFFF00, 0xFF00FF};

  /**
   * The back buffer is sized once to the full-screen canvas; all drawing goes into it, and paint
   * only copies it.
   */
  public TrailCanvas(start midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    backBuffer = Image.createImage(getWidth(), getHeight());
    backGraphics = backBuffer.getGraphics();
    rng = new Random();
  }
  private void updateScale(){
        scaleX = (getWidth() / 176F);
        scaleY = (getHeight() / 220F);
  }
  /**
   * Cancels any running timer before starting a new one, so an earlier MoveTask does not keep
   * running alongside the new one. Unlike NEXT, this path also clears the scores.
   */
  final void startGame() {
    midlet.display.setCurrent(this);

    if(midlet.stretchToScreen){
        updateScale();
    } else {
        scaleX = 1;
        scaleY = 1;
    }
    stopTimer();

    scores = new int[] {0,0,0,0};
    resetGame();
    startTimer();
  }

  /**
   * Marks the 2 by 2 block whose top-left cell is (x, y). Each cell is set separately, so a block
   * at the last column or row (for example x = 175) still marks the cells that exist.
   */
  final void occupyCells(int x, int y) {
    try {
      grid[x][y] = true;
    } catch(Exception e){}
    try {
      grid[x + 1][y] = true;
    } catch(Exception e){}
    try {
      grid[x][y + 1] = true;
    } catch(Exception e){}
    try {
      grid[x + 1][y + 1] = true;
    } catch(Exception e){}
  }


  /**
   * When one player was active at the last tick, 7 or * and the direction keys steer player 0.
   * Otherwise player i uses leftKeys[i] and rightKeys[i], so 7 and * steer player 0, and 9 and #
   * steer player 1. After the round ends, FIRE builds the score form, either from local scores or,
   * on a multiplayer client, by sending LIST and letting the replies fill the form that is already
   * shown.
   */
  protected final void keyPressed(int keyCode) {

    // -99 matches no game action, so a key the device cannot map counts only through the key-code
    // checks.
    int gameAction = -99;
    try {
      gameAction = getGameAction(keyCode);
    } catch(Exception e){}

    if(gameOver == false) {
      if(activeCount == 1) {
        if (keyCode == leftKeys[0] | gameAction == Canvas.LEFT | gameAction == Canvas.UP) {
          turnLeft[0] = true;
        } else if (keyCode == rightKeys[0] | gameAction == Canvas.RIGHT | gameAction == Canvas.DOWN) {
          turnRight[0] = true;
        }
        return;
      }

      for(int i = 0; i <= 1; i++) {
        if (keyCode == leftKeys[i]) {
          turnLeft[i] = true;
        } else if (keyCode == rightKeys[i]) {
          turnRight[i] = true;
        }
      }
    } else {
      if(gameAction == Canvas.FIRE){
        midlet.inGameForm = new Form("Stav hry");
        if(multiplayer == false) {
          for(int i = 0; i <= 1; i++){
            midlet.inGameForm.append(new StringItem(midlet.nameFields[i].getString() + " ","" + scores[i]));
            midlet.inGameForm.append("\n");
          }
        } else {
          if(!midlet.session.server){
            midlet.session.send("LIST");
          } else {
            for(int i = 0; i <= playerCount - 1; i++) {
              midlet.inGameForm.append(new StringItem(midlet.nameFields[i].getString() + " ","" + scores[i]));
             midlet.inGameForm.append("\n");
            }
            midlet.inGameForm.append(new StringItem("---",""));
            for(int i = 0; i <= nameCount - 1; i++){
              // Remote names follow the two local scores, so names[i] pairs with scores[i+2].
              midlet.inGameForm.append(new StringItem(names[i] + " ","" + scores[i+2]));
              midlet.inGameForm.append("\n");
            }
          }
        }
        midlet.inGameForm.addCommand(midlet.nextRoundCommand);
        midlet.inGameForm.addCommand(midlet.exitCommand);
        midlet.show(midlet.inGameForm);
      }
    }
  }

  protected final void keyReleased(int keyCode) {

    int gameAction = -99;
    try {
        gameAction = getGameAction(keyCode);
    } catch(Exception e){}
    if(activeCount == 1) {
      if (keyCode == leftKeys[0] | gameAction == Canvas.LEFT | gameAction == Canvas.UP) {
        turnLeft[0] = false;
      } else if(keyCode == rightKeys[0] | gameAction == Canvas.RIGHT | gameAction == Canvas.DOWN) {
        turnRight[0] = false;
      }
      return;
    }

    for(int i = 0; i <= 1; i++){
      if(keyCode == leftKeys[i]) {
        turnLeft[i] = false;
      } else if(keyCode == rightKeys[i]) {
        turnRight[i] = false;
      }
    }


  }

  /**
   * Marks the player dead and gives one point to every other player still alive; for example, if
   * player 1 dies while players 0 and 3 are alive, both gain a point. A multiplayer client also
   * reports the death as % followed by its local index, which the server shifts by 2.
   */
  final void killPlayer(int player) {

    if(midlet.vibration){
      try {
        midlet.display.vibrate(400);
      } catch(Exception e){}
    }

    alive[player] = false;

    if(multiplayer == true && midlet.session.server == false){
      midlet.session.send("%" + player);
    }

    for(int i = 0; i <= 3; i++) {
      if(player != i) {
        if(alive[i] == true) {
          scores[i]++;
        }
      }
    }

  }

  final void startTimer() {
    timer = new Timer();
    moveTask = new MoveTask(this);
    // The first run comes after 1 ms, then every midlet.speed ms, a value a SPEED message can
    // change for later rounds.
    timer.schedule(moveTask, 1, midlet.speed);
  }

  final void stopTimer(){
    try {
      timer.cancel();
    } catch(Exception e){}
    try {
      moveTask.cancel();
    } catch(Exception e){}
    timer = null;
    moveTask = null;
  }

  final void drawSquare(int color, int x, int y) {
    backGraphics.setColor(color);
    // A grid cell's 2 by 2 block is scaled to screen pixels; with a scale of 1 it is a 2 by 2
    // pixel square.
    backGraphics.fillRect((int)(x*scaleX),(int)(y*scaleY),(int)(2*scaleX),(int)(2*scaleY));
  }

  /**
   * Clears the buffer to black and draws the right and bottom edges just outside the grid, at
   * logical 177 and 221.
   */
  private void drawBorder() {
    backGraphics.setColor(0);
    backGraphics.fillRect(0,0,getWidth(),getHeight());
    backGraphics.setColor(lineColor);
    //right
    backGraphics.drawLine((int)(177*scaleX), 0, (int)(177*scaleX), (int)(221*scaleY));
    //bottom
    backGraphics.drawLine(0, (int)(221*scaleY), (int)(177*scaleX), (int)(221*scaleY));
  }

  final void resetGame(){

    // -10 is never a reachable cell, so a player's first cell is never taken for its previous one.
    lastX = new int[]{-10,-10,-10,-10};
    lastY = new int[]{-10,-10,-10,-10};
    lifeTicks = new int[]{0,0,0,0};
    turnLeft = new boolean[]{false,false,false,false};
    turnRight = new boolean[]{false,false,false,false};
    alive = new boolean[]{true,true,true,true};
    grid = null;
    gameOver = false;
    grid = new boolean[176][220];

    for(int i = 0; i <= 3; i++) {
      // Start cells are 20 to 155 across and 20 to 199 down, so every player starts 20 cells from
      // each edge; the cell is then multiplied by 20 into position units.
      posX[i] = ((Math.abs(rng.nextInt()) % 136) + 20) * 20;
      posY[i] = ((Math.abs(rng.nextInt()) % 180) + 20) * 20;
      angle[i] = Math.abs(rng.nextInt()) % 360;
      updateHeading(i);
     }

    drawBorder();
  }

  /**
   * Left-pads a number to three digits for fixed-width messages: 5 becomes 005, 42 becomes 042 and
   * 123 stays as it is. Receivers parse fixed substrings, so values must stay below 1000.
   */
  static String padNumber(int number){
    String output;
    if((output = "" + number).length() == 1)
        output = "00" + output;
    else if(output.length() == 2)
        output = "0" + output;
    return output;
  }

  /**
   * A cell counts as occupied only if the whole 2 by 2 block at (x, y) is set; a block reaching
   * past the grid edge throws and is treated as free.
   */
  final boolean isOccupied(int x, int y) {
    try
    {
      if(grid[x][y] & grid[x+1][y] & grid[x][y+1] & grid[x+1][y+1]) {
        return true;
      }
    } catch(Exception e) {
      // poklade ak je ten hrac mimo bounds
    }
    return false;
  }

  protected final void paint(Graphics g) {
    g.drawImage(backBuffer, 0, 0, anchor);
  }

  /**
   * Turns angle into a step of up to speed units, which is one cell per tick, truncated toward
   * zero. At 0 degrees the player moves toward smaller x, at 90 toward larger y, at 180 toward
   * larger x and at 270 toward smaller y. At 45 degrees both parts are 20 × 0.707 ≈ 14, giving a
   * step of -14 in x and +14 in y.
   */
  final void updateHeading(int player) {
    int angle = this.angle[player];
    deltaX[player] = 0;
    deltaY[player] = 0;

    if(angle <= 90) {
      deltaX[player] -= (int)Math.abs((speed * Math.cos(Math.toRadians(angle))));
      deltaY[player] += (int)Math.abs((speed * Math.sin(Math.toRadians(angle))));
    } else if(angle <= 180) {
      deltaX[player] += (int)Math.abs((speed * Math.sin(Math.toRadians(angle-90))));
      deltaY[player] += (int)Math.abs((speed * Math.cos(Math.toRadians(angle-90))));
    } else if(angle <= 270) {
      deltaX[player] += (int)Math.abs((speed * Math.cos(Math.toRadians(angle-180))));
      deltaY[player] -= (int)Math.abs((speed * Math.sin(Math.toRadians(angle-180))));
    } else if(angle <= 360) {
      deltaX[player] -= (int)Math.abs((speed * Math.sin(Math.toRadians(angle-270))));
      deltaY[player] -= (int)Math.abs((speed * Math.cos(Math.toRadians(angle-270))));
    }
  }

  public final void exitGame(){
    SettingsStore.saveSettings(midlet);
    midlet.notifyDestroyed();
  }

  /**
   * The action depends only on the message text, chosen by its prefix or exact keyword. INIT must
   * arrive before n1, n2, c1 and c2, because it creates the names array and the four-entry colors
   * array that those messages write into.
   */
  final void handleMessage(String data, boolean isServer) {
    BluetoothLink link = midlet.session;

    if (data.startsWith("~")) {
      // A ~ message has a fixed width: ~, the sender's player digit, then three-digit x and y. For
      // example, ~1005123 draws the peer's player 1 at (5, 123) in colors[3].
      int player = Integer.parseInt(data.substring(1, 2)),
          x  = Integer.parseInt(data.substring(2, 5));
      int y  = Integer.parseInt(data.substring(5, 8));

      // colors has only two entries until INIT replaces it with four, so position messages that
      // arrive earlier are dropped.
      if (player >= 0 && player + 2 < colors.length) {
        occupyCells(x, y);
        drawSquare(colors[player + 2], x, y);
      }
    } else if(data.startsWith("+")) {
      // On the server, the client's surviving count is added to the last local count, and a total
      // below two ends the round on both devices through STOP.
      int remoteCount = Integer.parseInt(data.substring(1, 2));
      if(aliveCount + remoteCount < 2) {
        gameOver = true;
        stopTimer();
        link.send("STOP");
      }
    } else if (data.startsWith("%")) {
      int player = Integer.parseInt(data.substring(1,2)) + 2;
      if (player >= 2 && player < alive.length) {
        killPlayer(player);
      }
    } else if(data.equals("STOP")) {
      gameOver = true;
      stopTimer();
    } else if(data.equals("END")) {
      exitGame();
    } else if(data.equals("LIST")) {
      for(int i = 0; i <= playerCount - 1; i++){
        link.send("/"+padNumber(scores[i])+midlet.nameFields[i].getString());
      }
      link.send("@");
      for(int i = 0; i <= nameCount - 1; i++){
        link.send("/"+padNumber(scores[i+2])+names[i]);
      }
    } else if(data.equals("@")){
      midlet.inGameForm.append(new StringItem("---",""));
    } else if(data.startsWith("/")) {
      midlet.inGameForm.append(new StringItem(data.substring(4) + " ","" + Integer.parseInt(data.substring(1,4))));
      midlet.inGameForm.append("\n");
    } else if(data.startsWith("$")) {
      // The count arrives as the character whose code is the number, matching the (char) cast on
      // the sending side. It is limited to the two name slots and the two remote score slots.
      int count = data.charAt(1);
      nameCount = (names == null) ? 0 : Math.min(count, Math.min(names.length, scores.length - 2));
    } else if(data.equals("NEXT")) {
      // Starts another round without clearing scores, unlike startGame.
      resetGame();
      midlet.display.setCurrent(this);
      startTimer();
    } else if(data.startsWith("SPEED")) {
      try {
        midlet.speed = Integer.parseInt(data.substring(5));
      } catch(Exception e) {}
    } else if(data.startsWith("INIT")){
      // INIT (received by the client) and INITs (the client's reply, received by the server) both
      // reset names, put the local choices in colors 0 and 1, and zero the remote entries. The
      // client then sends its colors, player count and names. The server sends its colors, its
      // speed and ng, and the gg reply to ng starts both games.
      names = new String[]{"",""};
      colors = new int[]{midlet.colorValues[midlet.colorGroups[0].getSelectedIndex()],midlet.colorValues[midlet.colorGroups[1].getSelectedIndex()],0,0};
      playerCount = midlet.playerCount;
      if(data.equals("INIT")) {
         link.send("INITs");
         link.send("c1" + midlet.colorValues[midlet.colorGroups[0].getSelectedIndex()]);
         link.send("c2" + midlet.colorValues[midlet.colorGroups[1].getSelectedIndex()]);
         link.send("$" + (char)(playerCount));
         link.send("n1"+midlet.nameFields[0].getString());
         link.send("n2"+midlet.nameFields[1].getString());
      } else {
        link.send("c1" + midlet.colorValues[midlet.colorGroups[0].getSelectedIndex()]);
        link.send("c2" + midlet.colorValues[midlet.colorGroups[1].getSelectedIndex()]);
        link.send("SPEED"+midlet.speed);
        link.send("ng");
      }
    } else if(data.startsWith("n1")) {
        names[0] = data.substring(2);
    } else if(data.startsWith("n2")) {
        names[1] = data.substring(2);
    } else if(data.startsWith("c1")){
      colors[2] = Integer.parseInt(data.substring(2));
    } else if(data.startsWith("c2")) {
      colors[3] = Integer.parseInt(data.substring(2));
    } else if(data.equals("ng")) {
      // The client acknowledges ng before starting, so the server starts only when gg arrives.
      link.send("gg");
      startGame();
    } else if(data.equals("gg")) {
      startGame();
    }

  }

}
