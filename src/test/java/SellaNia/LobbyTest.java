/*
 * Starts the phone once; the sorter runs the tests in name order, so each begins on the screen the
 * one before left. States are read by reflection and drawings checked by counting pixels of one
 * colour in the off-screen image.
 */
package SellaNia;

import static SellaNia.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** One run of the program, from its start through the screens that do not end it, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
  /**
   * GREY fills the placeholder pictures MakeResources draws; WHITE is the inside of every glyph,
   * black its outline.
   */
  static final int GREY = 0xC8C8C8, WHITE = 0xFFFFFF;

  @BeforeClass
  public static void startPhone() throws Exception {
    start();
  }

  @Test
  public void a_startShowsIntroTitleAndSoundPrompt() throws Exception {
    // State 1 stands at start, then 15 shows the title picture, then 0 asks about sound.
    assertEquals(1, state());
    waitState(15, 15000);
    Thread.sleep(300);
    assertTrue(count(GREY, 78, 100, 20, 20) > 300);
    waitState(0, 10000);
    Thread.sleep(300);
    // Each message names the /d4 text expected in white in that band.
    assertTrue("text 3", count(WHITE, 0, 105, 176, 20) > 30);
    assertTrue("texts 26, 27", count(WHITE, 0, 195, 176, 20) > 30);
  }

  @Test
  public void b_leftSoftKeyTurnsSoundOnAndLoadsTheMainMenu() throws Exception {
    press(LEFT_SOFT);
    assertEquals(true, getStatic("GloftGLMH", "soundEnabled"));
    waitState(2, 5000);
    Thread.sleep(300);
    assertTrue("the five row icons", count(GREY, 10, 95, 15, 115) > 5 * 150);
    assertTrue("the header", count(WHITE, 0, 55, 176, 12) > 30);
  }

  @Test
  public void c_mainMenuMovesTheFrameAndWrapsBothWays() throws Exception {
    // '8' steps down like DOWN, so row 0 becomes 2.
    press(DOWN, '8');
    assertEquals(2, get(canvas, "selectedItem"));
    press(DOWN, DOWN, DOWN);
    assertEquals(0, get(canvas, "selectedItem"));
    press(UP);
    assertEquals("up from the first row", 4, get(canvas, "selectedItem"));
    // Leaves row 1 selected, the item the carousel of the next test opens on.
    press(DOWN, DOWN);
  }

  @Test
  public void d_carouselBrowsesTheFiveItemsWrapping() throws Exception {
    press(FIRE);
    waitState(3, 1000);
    assertEquals(1, get(canvas, "selectedItem"));
    // From 1, two steps left wrap through 0 to 4, which is drawn as a white page.
    press(LEFT, LEFT);
    assertEquals(4, get(canvas, "selectedItem"));
    Thread.sleep(300);
    assertTrue("the white page", count(WHITE, 0, 150, 176, 20) > 3000);
    press(RIGHT);
    assertEquals(0, get(canvas, "selectedItem"));
    press('6');
    assertEquals(1, get(canvas, "selectedItem"));
    Thread.sleep(300);
    assertTrue("the picture", count(GREY, 28, 60, 120, 25) > 2000);
    assertTrue("the description", count(WHITE, 0, 196, 176, 24) > 30);
  }

  @Test
  public void e_fireOnAGamePlaysTheJingleAndOpensTheConfirmScreen() throws Exception {
    // Item 1 is a game, so fire starts player 0 and opens the confirm screen, state 9.
    press(FIRE);
    waitState(9, 1000);
    Player player = ((Player[]) get(canvas, "players"))[0];
    assertEquals(Player.STARTED, player.getState());
    assertEquals(0, get(canvas, "playingIndex"));
  }

  @Test
  public void f_pauseMenuOfTheConfirmScreenGoesToTheMainMenu() throws Exception {
    press(LEFT_SOFT);
    waitState(11, 1000);
    press(UP);
    assertEquals(2, get(canvas, "subSelection"));
    // From 2, DOWN wraps to 0 and then stops on row 1, which returns to the main menu on its first
    // row.
    press(DOWN, DOWN, FIRE);
    waitState(2, 1000);
    assertEquals(0, get(canvas, "selectedItem"));
  }

  @Test
  public void g_aboutShowsItsTwoPagesAndGoesBack() throws Exception {
    press(LEFT_SOFT, DOWN, FIRE);
    waitState(12, 1000);
    assertEquals("1.0.0", ((javax.microedition.midlet.MIDlet) midlet).getAppProperty("MIDlet-Version"));
    Thread.sleep(300);
    assertTrue("text 21", count(0, 0, 95, 176, 30) > 100);
    press(RIGHT);
    assertEquals(1, get(canvas, "selectedOption"));
    press(RIGHT);
    assertEquals(0, get(canvas, "selectedOption"));
    press(LEFT);
    assertEquals(1, get(canvas, "selectedOption"));
    press(RIGHT_SOFT);
    waitState(2, 1000);
  }

  @Test
  public void h_hiddenProgramComesBackPausedWithAHeldKeyDead() throws Exception {
    // FIRE is pressed without a release and the loop waits until the canvas has taken it into
    // currentKeys.
    press(FIRE);
    waitState(3, 1000);
    display().keyPressed(FIRE);
    while ((Integer) get(canvas, "currentKeys") == 0) {
      Thread.sleep(1);
    }
    // A pause from the system puts up the pause menu, state 11, and clears the held keys.
    MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals(11, state());
    assertEquals(0, get(canvas, "currentKeys"));
    MIDletBridge.getMIDletAccess().startApp();
    assertFalse((Boolean) get(canvas, "paused"));
    Thread.sleep(300);
    assertEquals(11, state());
    // The late release of the held FIRE does nothing; UP from row 0 wraps to 3.
    display().keyReleased(FIRE);
    press(UP);
    assertEquals("the carousel's four rows wrap", 3, get(canvas, "subSelection"));
    press(DOWN, FIRE);
    assertEquals(3, state());

    // Another Displayable taking the screen also leads to state 11; fire after returning resumes
    // the carousel.
    display().setCurrent(new Form(""));
    Thread.sleep(300);
    assertEquals(11, state());
    display().setCurrent((Displayable) canvas);
    press(FIRE);
    assertEquals(3, state());
  }
}
