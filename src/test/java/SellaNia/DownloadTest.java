/*
 * With sound on, fire on the default choice 0 of the confirm screen hands the game's address to
 * the phone, and the jingle's player is closed and the player array dropped.
 */
package SellaNia;

import static SellaNia.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class DownloadTest {
  @Test
  public void lowerOptionOfTheConfirmScreenHandsOnTheGameAndStopsTheJingle() throws Exception {
    toMainMenu(true);
    press(UP, UP, FIRE, FIRE);
    waitState(9, 1000);
    assertEquals(0, get(canvas, "confirmChoice"));
    Player player = ((Player[]) get(canvas, "players"))[0];
    press(FIRE);
    waitState(14, 1000);
    assertHandsOn("http://localhost/RF08");
    assertEquals(Player.CLOSED, player.getState());
    assertNull(get(canvas, "players"));
  }
}
