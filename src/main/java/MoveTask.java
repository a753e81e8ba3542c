/*
 * Advances each living player by one step per timer tick: it applies turning, moves the
 * fixed-point position and converts it to a grid cell of 20 position units. Leaving the 176 by 220
 * grid, or entering a fully occupied cell other than the previous one, kills the player. Otherwise
 * the cell is marked, drawn and, in multiplayer, sent to the peer as a ~ message. After all
 * players have moved, the canvas is repainted, and the end of the round is detected locally on a
 * single device or shared with the server in multiplayer.
 */
import java.util.TimerTask;

final class MoveTask extends TimerTask {

  MoveTask(TrailCanvas canvas) {
    this.canvas = canvas;
  }

  private final TrailCanvas canvas;
  public final void run() {

    // Players are counted before they move, so a player who dies during this tick is still
    // counted.
    canvas.activeCount = 0;

    for(int i = 0; i <= canvas.playerCount - 1; i++){
      if(!canvas.alive[i]) {
        continue;
      }
      canvas.lifeTicks[i]++;
      canvas.activeCount++;
      if (canvas.turnLeft[i]) {
        // Each tick turns by 3 degrees; for example, turning left from 359 gives 362, which wraps
        // to 2.
        canvas.angle[i] = canvas.angle[i] + 3;
        if (canvas.angle[i] > 360) {
          canvas.angle[i] = canvas.angle[i] - 360;
        }
        canvas.updateHeading(i);
      } else if (canvas.turnRight[i]) {
        canvas.angle[i] = canvas.angle[i] - 3;
        if (canvas.angle[i] < 0) {
          canvas.angle[i] = canvas.angle[i] + 360;
        }
        canvas.updateHeading(i);
      }

      canvas.posX[i] = canvas.posX[i] + canvas.deltaX[i];
      canvas.posY[i] = canvas.posY[i] + canvas.deltaY[i];

      int x = (canvas.posX[i] / 20),
          y = (canvas.posY[i] / 20);

      if (x > 175 | x < 0 | y < 0 | y > 219) {
        canvas.killPlayer(i);
        continue;
      } else if (canvas.isOccupied(x, y)) {
        // an occupied cell is only deadly when it is not the one drawn on the previous tick
        if (canvas.lastX[i] != x | canvas.lastY[i] != y) {
          canvas.killPlayer(i);
        }
        continue;
      } else {
        // After 40 ticks, a 1-in-125 chance opens a gap: lifeTicks becomes -5, so this tick and
        // the next four draw and send nothing, and drawing resumes when the value climbs back to
        // 0.
        if(canvas.lifeTicks[i] > 40 & Math.abs(canvas.rng.nextInt()) % 125 == 1) {
          canvas.lifeTicks[i] = -5;
        }

        if(canvas.lifeTicks[i] >= 0 && canvas.multiplayer == true){
              canvas.midlet.session.send("~" + i
                + canvas.padNumber(x)
                + canvas.padNumber(y));
        }

        canvas.lastX[i] = x;
        canvas.lastY[i] = y;

        if(canvas.lifeTicks[i] >= 0) {
          canvas.occupyCells(x, y);
          canvas.drawSquare(canvas.colors[i], x, y);
        }
      }
    }

    canvas.repaint();

    if(canvas.multiplayer == false) {
      // On a single device, the round ends when fewer than two players were alive at the start of
      // this tick.
      if(canvas.activeCount < 2) {
        canvas.gameOver = true;
        canvas.stopTimer();
      }
      return;
    }
    // Only the server keeps the local count, which handleMessage adds to the client's + report. A
    // client sends its count once fewer than two of its players are alive.
    if(canvas.midlet.session.server) {
      canvas.aliveCount = canvas.activeCount;
    } else if(canvas.activeCount < 2){
      canvas.midlet.session.send("+" + canvas.activeCount);
    }

  }
}
