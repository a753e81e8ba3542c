/*
 * Plays a local two-player game through the menus, then checks the move rules by running MoveTask
 * ticks by hand. stillGame resets the MIDlet's TrailCanvas and places two players by cell; place
 * stores positions at 20 units per cell, so speed 20 moves one cell a tick. The end-to-end test
 * stops the timer before editing positions and restarts it after.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The local two-player game on one phone, and the move rules of TrailCanvas and MoveTask. */
public class LocalGameTest extends PhoneHost {

  @Test
  public void twoPlayersPlayRoundsUntilKoniec() throws Exception {
    choose(midlet.mainMenu, 0, midlet.okCommand);
    waitFor(midlet.modeList);
    choose(midlet.modeList, 0, midlet.okCommand);
    waitFor(midlet.newGameForm);
    midlet.nameFields[0].setString("Ana");
    midlet.nameFields[1].setString("Boris");
    midlet.commandAction(midlet.okCommand, midlet.newGameForm);
    TrailCanvas game = midlet.game;
    waitFor(game);
    // Start positions are kept to detect that each player has moved; they are final so the lambda
    // can read them.
    final int startX0 = game.posX[0], startY0 = game.posY[0];
    final int startX1 = game.posX[1], startY1 = game.posY[1];
    waitUntil("both players to move", () -> (game.posX[0] != startX0 || game.posY[0] != startY0)
        && (game.posX[1] != startX1 || game.posY[1] != startY1));

    // Player 1's turnLeft and player 2's turnRight are set only while their keys are held.
    game.keyPressed(Canvas.KEY_NUM7);
    game.keyPressed(Canvas.KEY_POUND);
    assertTrue(game.turnLeft[0] && game.turnRight[1]);
    game.keyReleased(Canvas.KEY_NUM7);
    game.keyReleased(Canvas.KEY_POUND);
    assertFalse(game.turnLeft[0] || game.turnRight[1]);

    // Player 1 dies at the edge, so each round gives player 2 a point: 0 and 1 after the first
    // round, 2 after the second.
    endRoundWithPlayerAtEdge(game);
    assertArrayEquals(new int[] {0, 1}, new int[] {game.scores[0], game.scores[1]});
    // The score form lists Ana at row 0 and Boris at row 2, each with the name as label and the
    // score as text.
    game.keyPressed(game.getKeyCode(Canvas.FIRE));
    waitFor(midlet.inGameForm);
    assertScoreRow(0, "Ana ", "0");
    assertScoreRow(2, "Boris ", "1");

    midlet.commandAction(midlet.nextRoundCommand, midlet.inGameForm);
    waitFor(game);
    assertFalse(game.gameOver);
    endRoundWithPlayerAtEdge(game);
    assertEquals(2, game.scores[1]);

    game.keyPressed(game.getKeyCode(Canvas.FIRE));
    waitFor(midlet.inGameForm);
    midlet.commandAction(midlet.exitCommand, midlet.inGameForm);
    waitFor(midlet.mainMenu);
  }

  /** Turns player 1 to face the left edge a cell away; the round ends when it runs into it. */
  private void endRoundWithPlayerAtEdge(TrailCanvas game) throws Exception {
    // The timer is stopped so that a tick cannot run on half-edited state; posX 20 is cell 1 in
    // place's units.
    game.stopTimer();
    game.posX[0] = 20;
    game.angle[0] = 0;
    game.updateHeading(0);
    game.startTimer();
    waitUntil("the round to end", () -> game.gameOver);
    assertFalse(game.alive[0]);
    assertTrue(game.alive[1]);
  }

  private void assertScoreRow(int index, String name, String score) {
    StringItem row = (StringItem) midlet.inGameForm.get(index);
    assertEquals(name, row.getLabel());
    assertEquals(score, row.getText());
  }

  /** A still game of two players, moved one tick at a time; speed 20 is a cell a tick. */
  private TrailCanvas stillGame() {
    TrailCanvas game = midlet.game;
    // A new scores array keeps points from earlier tests out of the counts.
    game.scores = new int[4];
    game.resetGame();
    game.playerCount = 2;
    game.speed = 20;
    place(game, 0, 80, 100, 90);
    place(game, 1, 100, 100, 90);
    return game;
  }

  private static void place(TrailCanvas game, int player, int x, int y, int angle) {
    game.posX[player] = x * 20;
    game.posY[player] = y * 20;
    game.angle[player] = angle;
    game.updateHeading(player);
  }

  @Test
  public void edgeAndFullTrailCellKillAndEachKillScoresTheOthers() {
    TrailCanvas game = stillGame();
    // Player 1 at cell (0, 50) with angle 0 leaves the board in one tick; the death gives the
    // other player a point.
    place(game, 0, 0, 50, 0);
    new MoveTask(game).run();
    assertFalse(game.alive[0]);
    assertEquals(0, game.scores[0]);
    assertEquals(1, game.scores[1]);

    game = stillGame();
    // Player 2 at (100, 100) with angle 90 moves to (100, 101), so filling that cell kills it and
    // scores player 1; the next tick ends the game.
    game.occupyCells(100, 101);
    new MoveTask(game).run();
    assertTrue(game.alive[0]);
    assertFalse(game.alive[1]);
    assertEquals(1, game.scores[0]);
    new MoveTask(game).run();
    assertTrue(game.gameOver);
  }

  @Test
  public void ownLastCellIsSafeAndAGapLeavesNoTrail() {
    TrailCanvas game = stillGame();
    // At speed 2 a tick moves a tenth of a cell, so two ticks keep player 1 in its own marked cell
    // without killing it.
    game.speed = 2;
    place(game, 0, 40, 40, 90);
    new MoveTask(game).run();
    new MoveTask(game).run();
    assertTrue(game.alive[0]);
    assertTrue(game.isOccupied(40, 40));

    game = stillGame();
    // Negative lifeTicks leave a gap: player 2's new cell (100, 101) stays unmarked, while player
    // 1's (80, 101) is marked.
    game.lifeTicks[1] = -5;
    new MoveTask(game).run();
    assertTrue(game.alive[1]);
    assertFalse(game.grid[100][101]);
    assertTrue(game.grid[80][101]);
  }
}
