/*
 * From the main menu's pause menu, the exit question's default answer returns to the main menu
 * without ending the program; DOWN then fire ends it.
 */
package SellaNia;

import static SellaNia.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
  @Test
  public void exitAsksFirstThenNoGoesBackAndYesEndsTheProgram() throws Exception {
    toMainMenu(false);
    press(LEFT_SOFT, UP, FIRE);
    waitState(11, 1000);
    assertEquals(true, get(canvas, "confirmMode"));
    press(FIRE);
    waitState(2, 1000);
    assertTrue(!logged("notifyDestroyed"));

    press(LEFT_SOFT, UP, FIRE, DOWN, FIRE);
    waitLog("notifyDestroyed", 2000);
    assertEquals(true, get(canvas, "quit"));
  }
}
