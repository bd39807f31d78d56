/*
 * Walks from the main menu through the confirm screen's other choice and a wait to the detail
 * screen, checks that keys 4 8 3 7 8 draw the address check there, then fires on until the game's
 * address is handed to the phone.
 */
package SellaNia;

import static SellaNia.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DetailTest {
  @Test
  public void upperOptionCountsDownToTheDetailScreenThatHandsOnTheGame() throws Exception {
    toMainMenu(false);
    press(DOWN, FIRE, FIRE);
    waitState(9, 1000);
    press(LEFT);
    assertEquals(1, get(canvas, "confirmChoice"));
    press(FIRE);
    waitState(5, 1000);
    // State 5 comes between; it can take several seconds to reach state 4.
    waitState(4, 5000);
    assertEquals(1, get(canvas, "selectedItem"));

    // The address check, keys 4 8 3 7 8: white text on black at the top.
    assertEquals(0, count(0, 0, 0, 176, 82));
    press('4', '8', '3', '7', '8');
    assertTrue(count(0xFFFFFF, 0, 0, 176, 82) > 100);
    assertTrue(count(0, 0, 0, 176, 82) > 8000);

    press(LEFT_SOFT);
    waitState(10, 1000);
    press(FIRE);
    waitState(4, 1000);
    press(FIRE);
    waitState(14, 1000);
    assertHandsOn("http://localhost/BUBA");
  }
}
