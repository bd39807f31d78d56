/*
 * Parks the paused canvas in state 7, then calls its bank, text and key methods through Phone.call
 * and reads the fields they set.
 */
package SellaNia;

import static SellaNia.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the screens rest on, called on the program's canvas while it stands paused. */
public class RulesTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    start();
    Thread.sleep(500);
    set(canvas, "paused", true);
    Thread.sleep(200);
    set(canvas, "state", 7);
  }

  static byte[] entry(int index, boolean copy) throws Exception {
    return (byte[]) call("readEntry", index, copy);
  }

  @Test
  public void preloadedBankGivesEntriesCopiesAndReleases() throws Exception {
    // MakeResources writes /d2 as four entries plus the closing offset, so the count is 5; entry 3
    // is the MIDI jingle.
    call("loadResource", "/d2", true);
    assertEquals(5, get(canvas, "entryCount"));
    byte[] jingle = entry(3, false);
    assertEquals("MThd", new String(jingle, 0, 4));
    // With copy true each call gives a new array holding equal bytes.
    assertNotSame(jingle, entry(3, true));
    assertArrayEquals(jingle, entry(3, true));
    assertNull("the last offset only ends the data", entry(4, false));
    assertNull(entry(-1, false));
    call("releaseEntry", 3);
    assertNull(entry(3, false));
  }

  @Test
  public void streamedBankReadsForwardOnly() throws Exception {
    // /d3 holds one picture at entries 0, 2, 4 and 6 and nothing at 1, 3, 5, 7; loaded with false
    // it is read forward, so 2 and 6 still match while 0 is passed.
    call("loadResource", "/d3", true);
    byte[] picture = entry(2, true);
    call("loadResource", "/d3", false);
    assertNull("an empty entry", entry(1, false));
    assertArrayEquals(picture, entry(2, false));
    assertNull("no way back", entry(0, false));
    assertArrayEquals(picture, entry(6, false));
    call("closeResource");
  }

  @Test
  public void textTableWithAndWithoutOffsets() throws Exception {
    // Texts end in a zero byte; the offsets give count 3 and then each text's end, 3, 4 and 6, and
    // both forms must read "AB", "", "C", with "" outside 0 to 2.
    byte[] texts = "AB\0\0C\0".getBytes();
    for (byte[] offsets : new byte[][] { null, { 3, 0, 3, 0, 4, 0, 6, 0 } }) {
      call("loadTextTable", texts, offsets);
      assertEquals("AB", call("getText", 0));
      assertEquals("", call("getText", 1));
      assertEquals("C", call("getText", 2));
      assertEquals("", call("getText", 3));
      assertEquals("", call("getText", -1));
    }
  }

  @Test
  public void keysFoldToBitsAndFireOnce() throws Exception {
    // FIRE and '5' fold to the same bit; an unmapped code such as 99 gives 0.
    assertEquals(16384, call("mapKey", FIRE));
    assertEquals(16384, call("mapKey", 5));
    assertEquals(4194304, call("mapKey", -11));
    assertEquals(256, call("mapKey", (int) '8'));
    assertEquals(0, call("mapKey", 99));

    call("keyPressed", FIRE);
    call("updateState");
    assertEquals(16384, get(canvas, "justPressed"));
    call("updateState");
    assertEquals("held", 0, get(canvas, "justPressed"));
    // The first release after a seen press is parked while the key stays down; the second reaches
    // justReleased at the next update.
    call("keyReleased", FIRE);
    assertEquals("parked", FIRE, get(canvas, "pendingKey"));
    assertEquals(16384, get(canvas, "currentKeys"));
    call("keyReleased", FIRE);
    call("updateState");
    assertEquals(16384, get(canvas, "justReleased"));
    set(canvas, "pendingKey", 1337);

    // Pressed and released before an update saw it: the press still counts.
    call("keyPressed", (int) '5');
    call("keyReleased", (int) '5');
    call("keyReleased", (int) '5');
    // With the press unseen, both releases wait as bit 32, the bit of '5'.
    assertEquals(32, get(canvas, "pendingReleases"));
    call("updateState");
    assertEquals(32, get(canvas, "justPressed"));
    call("updateState");
    call("keyPressed", (int) '5');
    call("updateState");
    assertEquals("the next press counts too", 32, get(canvas, "justPressed"));
  }
}
