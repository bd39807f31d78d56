package SellaNia;

import static SellaNia.Phone.*;

import org.junit.Test;

public class OperatorTest {
  @Test
  public void moreGamesHandsOnTheOperatorAddress() throws Exception {
    toMainMenu(false);
    press(DOWN, DOWN, DOWN, DOWN, FIRE);
    waitState(3, 1000);
    press(FIRE);
    waitState(14, 1000);
    assertHandsOn("http://localhost/");
  }
}
