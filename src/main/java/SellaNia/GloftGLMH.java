package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It owns the 176 x 220 off-screen image every screen is drawn into,
 * and hands the chosen item's address to the phone.
 */
public class GloftGLMH extends MIDlet {
  static GloftGLMH midletInstance;
  static boolean soundEnabled;

  // The texts are the entry pair at twice this in "/d4": 0, the one language there is.
  static int language = 0;

  GameCanvas canvas;
  Image splash;

  /**
   * The first call makes the image before the canvas, whose constructor asks for its Graphics.
   * A later call comes back from pauseApp. Where the canvas is still on the screen it only runs
   * again: set anew, MicroEmulator would send it hideNotify after showNotify and so pause it.
   */
  public void startApp() {
    if (this.canvas == null) {
      midletInstance = this;
      this.splash = Image.createImage(176, 220);
      this.canvas = new GameCanvas(this);
    } else if (this.canvas.isShown()) {
      this.canvas.paused = false;
    } else {
      this.canvas.restoreDisplay();
    }
  }

  public void pauseApp() {
    this.canvas.pauseGame();
  }

  public void destroyApp(boolean unconditional) {
    this.canvas.shutdown();
  }

  Graphics getGraphics() {
    return this.splash.getGraphics();
  }

  Image getSplashImage() {
    return this.splash;
  }

  /**
   * Items 0-3 are the games, 4 is "MAIS JOGOS!". The phone opens the address; the program ends.
   */
  void startGame(int item) {
    try {
      platformRequest(getAppProperty(item < 4 ? "Full-Version-URL-" + GameCanvas.urlKeys[item] : "OPERATOR-URL"));
    } catch (Exception e) {
    }
    exitGame();
  }

  void showGames() {
    showDetail();
  }

  void showHelp() {
    showDetail();
  }

  void showCredits() {
    showDetail();
  }

  void showLegal() {
    showDetail();
  }

  /**
   * The detail screen of the selected item, drawn anew.
   */
  private void showDetail() {
    this.canvas.state = 4;
    this.canvas.needsRedraw = true;
  }

  void exitGame() {
    destroyApp(true);
    notifyDestroyed();
  }
}
