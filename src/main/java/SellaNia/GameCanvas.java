/*
 * Runs a full-screen canvas as a numbered state machine. The thread started in the constructor
 * repaints about every 66 ms, and paint calls updateState. That method turns the raw key bitmask
 * into press and release edges, then dispatches on state to one screen method that draws through
 * the midlet's Graphics and picks the next state. Assets come from packed bank files read with
 * loadResource and readEntry, strings from a zero-separated byte table indexed by loadTextTable
 * and getText, and one MIDI clip is played through a Player. The screen methods share frame,
 * needsRedraw, selectedItem, subSelection, confirmMode and lastState, so each one sets these as it
 * enters and leaves a screen.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class GameCanvas extends Canvas
  implements Runnable {
  GameCanvas self;
  /**
   * Set by hideNotify and pauseGame and cleared by showNotify and restoreDisplay; while true, run
   * keeps pacing frames but skips repaint, so no state update happens.
   */
  boolean paused;
  boolean quit;
  
  Graphics graphics;
  Image splash;
  /**
   * Start time of the current frame; run measures the 66 ms frame budget from it.
   */
  long lastFrameTime;
  GloftGLMH midlet;

  /**
   * Screen id dispatched by updateState; starts at 1, the intro.
   */
  int state;

  Random random;

  /**
   * Per-screen counter whose meaning depends on state: the blink and arrow phase in menus, the
   * load step in state 6, and the bar position in states 14 and 5.
   */
  int frame;

  Sprite logoSprite;
  Sprite textSprite;
  Sprite loadingSprite;
  Sprite arrowSprite;
  Sprite menuIconSprite;
  Sprite titleSprite;
  Sprite[] menuSprites;

  static Image logoImage;
  
  /**
   * Starts at -1 so the first waitFrames call makes it 0.
   */
  int tickCounter;

  ResourceBank primaryResources;
  ResourceBank secondaryResources;

  Player[] players;
  ByteArrayInputStream[] midiData;

  boolean confirmMode;
  int subSelection;
  /**
   * 1337 marks that no release is deferred; keyReleased stores the first release here and paint
   * replays it after the next update.
   */
  int pendingKey;
  /**
   * Menu-type screen (2, 3, 9 or 4) last updated; the popup, overlay and about screens return to
   * it.
   */
  int lastState;

  public static final String[] urlKeys;
  public static final int[] menuOrder;
  /**
   * Inverse of menuOrder, filled in the constructor; with the identity order it maps each item to
   * itself.
   */
  int[] menuIndexByOrder;
  public static final int[] singleOrder;
  int[] singleIndex;
  public static final String[] languageNames;
  public static final String[] languagePrompt;
  public static final String[] selectLabel;
  int selectedOption;
  /**
   * Current x of the two scrolling main-menu labels; each moves by itemSpeeds and reverses at
   * itemLimits or at 30.
   */
  int[] itemOffsets;
  int[] itemSpeeds;
  int[] itemLimits;
  /**
   * Starts at -1 because runIntro increments before testing, so the first intro call is step 0.
   */
  int introStep;
  int[] introColors;
  /**
   * 8 colour groups times 20 rows times 2 ends gives 320 entries.
   */
  int[] introBars;
  String loadedPath;
  int entryCount;
  /**
   * Next entry index the open stream is positioned at, used only when a bank is not preloaded.
   */
  int nextEntry;
  
  /**
   * Bank offsets; entry i spans entryOffsets[i] up to entryOffsets[i+1], so only entryCount-1
   * entries are readable.
   */
  int[] entryOffsets;
  byte[][] entryData;
  
  InputStream entryStream;
  private byte[] textBytes;
  
  /**
   * One value per string: the index just past its zero terminator, which is also where the next
   * string starts.
   */
  private short[] textOffsets;
  /**
   * Key bitmasks built from mapKey bits: previous and current held keys, the edges computed by
   * updateState, and releases waiting to be applied.
   */
  int previousKeys;
  int justPressed;
  
  int justReleased;
  int currentKeys;
  int pendingReleases;
  /**
   * While above zero keyPressed and keyRepeated are ignored; setInputLock is the only writer here.
   */
  int inputLock;
  int selectedItem;
  boolean needsRedraw;
  int elapsedFrames;
  int elapsedMillis;
  /**
   * One-shot countdowns set by updateCarousel; when updateMenu counts one down to 0 the selection
   * moves by one.
   */
  int leftHold;
  int rightHold;
  int confirmChoice;
  /**
   * Index into players of the clip now playing, -1 when none.
   */
  int playingIndex;
  /**
   * Bits for key codes 52, 56, 51, 55, 56 in that order; showUrlInfo counts matching presses in
   * secretProgress.
   */
  int[] secretSequence;
  
  int secretProgress;

  static
  {
    urlKeys = new String[] { "ASP3", "BUBA", "PHBJ", "RF08" };
    // Identity order, so menuSprites and menuIndexByOrder use each item's own index.
    menuOrder = new int[] { 0, 1, 2, 3 };
    singleOrder = new int[] { 0 };
    languageNames = new String[] { "PORTUGUÊS" };
    languagePrompt = new String[] { "SELECIONE IDIOMA" };
    selectLabel = new String[] { "SELECIONE" };
    logoImage = null;
  }

  /**
   * Field setup comes before the thread is started on the last line, so run never sees unset
   * fields.
   */
  GameCanvas(GloftGLMH midlet)
  { 
	this.quit = false;
	this.lastFrameTime = System.currentTimeMillis();
	this.state = 1;
	this.random = new Random();
	this.frame = 0;
    this.logoSprite = null;
    this.textSprite = null;
    this.loadingSprite = null;
    this.arrowSprite = null;
    this.menuIconSprite = null;
    this.titleSprite = null;
    this.menuSprites = null;
    this.tickCounter = -1;
    this.players = new Player[1];
    this.midiData = new ByteArrayInputStream[1];
    this.confirmMode = false;
	this.pendingKey = 1337;
    this.menuIndexByOrder = new int[4];
    this.singleIndex = new int[1];
    this.selectedOption = 0;
    this.itemOffsets = new int[] { 0, 0, 0, 0 };
    this.itemSpeeds = new int[] { -1, -1, -1, -1 };
    this.itemLimits = new int[] { -5, -29, -5, -5 };
    this.introStep = -1;
    // One colour per bar group in drawBars; groups 4 to 7 are all the same value.
    this.introColors = new int[] { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };

    this.introBars = new int[320];

    this.selectedItem = 0;
    this.needsRedraw = true;
    this.confirmChoice = 0;
    this.playingIndex = -1;
    this.secretSequence = new int[] { 16, 256, 8, 128, 256 };

    this.secretProgress = 0;

    setFullScreenMode(true);
    this.midlet = midlet;
    this.self = this;
    this.graphics = midlet.getGraphics();

    // Builds the inverse permutation: menuIndexByOrder[menuOrder[i]] = i.
    for (int i = 0; i < 4; i++){
      this.menuIndexByOrder[menuOrder[i]] = i;
    }

    for (int j = 0; j < 1; j++){
      this.singleIndex[singleOrder[j]] = j;
    }

    // The canvas shows itself before the thread starts, so the first repaint has a current
    // display.
    Display.getDisplay(midlet).setCurrent(self);
    new Thread(this).start();
  }

  /**
   * Only acts after a pause, so a repeated call does not set the display again.
   */
  public void restoreDisplay()
  {
    if (this.paused) {
      this.paused = false;
      Display.getDisplay(this.midlet).setCurrent(self);
    }
  }

  protected void hideNotify() {
    this.paused = true;
    pauseGame();
  }

  /**
   * Since paused is cleared first, restoreDisplay finds it false and skips setCurrent; clearing
   * paused is what lets run repaint again.
   */
  protected void showNotify() {
    this.paused = false;
    restoreDisplay();
  }

  /**
   * The menu screens are switched to their pause menus: carousel 3 and confirm 9 go to overlay 11,
   * detail 4 goes to popup 10. lastState, set by the last update, is where those menus return.
   */
  public void pauseGame()
  {
    this.paused = true;

    if ((this.state == 3) || (this.state == 9))
      this.state = 11;
    else if (this.state == 4) {
      this.state = 10;
    }

    if ((this.state == 10) || (this.state == 11)) {
      this.frame = 0;
      this.needsRedraw = true;
      // If the exit confirmation was open, the highlight restarts on the first confirm row: 0 in
      // the popup, 1 in the overlay where row 0 is a heading.
      if (this.confirmMode) {
        this.subSelection = 0;
        if (this.state == 11)
          this.subSelection = 1;
      }
    }
    // Clears all key state so a key held when the pause came does not fire on return.
    setInputLock(0);
  }

  public void shutdown()
  {
    // quit stops both the run loop and paint before resources are dropped.
    this.quit = true;
    
    this.releaseResources();
    
    System.gc();
  }

  /**
   * Loads bank /d1 fully and keeps it open, so loadMainMenu can later read entries 1 to 3 from it;
   * entry 0 becomes the logo sprite.
   */
  private synchronized void loadStartup() {
    this.splash = this.midlet.getSplashImage();
    this.graphics = this.midlet.getGraphics();

    loadResource("/d1", true);

    this.logoSprite = new Sprite();
    this.logoSprite.load(readEntry(0, false), 0);
  }

  private void loadTexts() {
    loadResource("/d4", true);

    // The text and its offset table are two consecutive entries at twice GloftGLMH.language. The
    // text array stays referenced by textBytes after its bank slot is released.
    byte[] textData = readEntry(GloftGLMH.language << 1, false);

    byte[] offsetData = readEntry((GloftGLMH.language << 1) + 1, false);

    loadTextTable(textData, offsetData);

    releaseEntry(GloftGLMH.language << 1);
    releaseEntry((GloftGLMH.language << 1) + 1);
    closeResource();
  }

  /**
   * Needs /d1 to be the open bank; after closeResource, readEntry returns null for every index.
   */
  private void loadMainMenu() {
    this.textSprite = new Sprite();
    this.textSprite.fontData = readEntry(1, false);
    this.textSprite.load(readEntry(2, false), 0);
    this.textSprite.setSpacing(2);
    this.textSprite.setRange(2, 0, -1, -1);
    this.textSprite.setRange(0, 0, -1, -1);
    this.titleSprite = new Sprite();
    this.titleSprite.load(readEntry(3, false), 0);
    closeResource();
  }

  /**
   * textSprite and the text table are kept, so strings remain usable after this.
   */
  void releaseResources() {
    this.logoSprite = null;
    this.loadingSprite = null;
    this.arrowSprite = null;
    this.menuSprites = null;
    this.titleSprite = null;
    this.primaryResources = null;
    this.secondaryResources = null;
    this.introBars = null;
    this.introColors = null;

    if (this.players != null){
      // Stops the playing clip first so its Player is closed before the array reference is
      // dropped.
      stopSound(this.playingIndex);
    }
    this.players = null;
    this.midiData = null;

    System.gc();
  }

  /**
   * One frame per pass: repaint and wait for paint to finish, then busy-yield until 66 ms have
   * passed since the frame began, about 15 frames a second. For example, a 20 ms paint leaves
   * about 46 ms of yielding.
   */
  public void run()
  {
    loadStartup();

    while (true) {
      if (!this.quit) {
        if (!this.paused) {
          repaint();
          serviceRepaints();
        }
        try {
          while (System.currentTimeMillis() - this.lastFrameTime < 66L) {
            Thread.yield();
          }
        } catch (Exception e) {
        }
        // Adds real elapsed time, including the wait, to the total that updateSoundPrompt resets.
        this.elapsedMillis = ((int)(this.elapsedMillis + (System.currentTimeMillis() - this.lastFrameTime)));

        this.lastFrameTime = System.currentTimeMillis();
      }
      else {
        break;
      }
    }
  }

  protected void paint(Graphics g)
  {
    // Nothing is drawn until the midlet has supplied both the image and the Graphics.
    if ((this.splash == null) || (this.graphics == null) || (this.quit))
      return;
    updateState();
    // An update can end the game and call into the midlet, so the checks are repeated before
    // blitting. Anchor 20 is TOP|LEFT.
    if ((this.splash == null) || (this.graphics == null)){
      return;
    }
    g.drawImage(this.splash, 0, 0, 20);
    
    // Replays a release deferred by keyReleased after this frame's update, so a press and release
    // inside one frame still produce one justPressed edge.
    if (this.pendingKey != 1337)
    {
      keyReleased(this.pendingKey);
      this.pendingKey = 1337;
    }
  }

  public void updateState()
  {  
    if (this.quit) {
      return;
    }
    // justPressed holds only the bits that went from up to down since the
    // last update, so holding a key fires once.
    this.justPressed = (this.currentKeys & ~this.previousKeys);
    this.justReleased = (this.previousKeys & ~this.currentKeys);
    this.previousKeys = this.currentKeys;
    // Releases that came before an update saw the press take effect now that it has.
    this.currentKeys &= ~this.pendingReleases;
    this.pendingReleases = 0;

    // Only states 2, 3, 9 and 4 record lastState, so only those can be returned to from the popup,
    // overlay or about screens.
    switch (this.state)
    {
    case 1:
      if (runIntro())
        this.state = 15;
      break;
    case 6:
      loadAssetsStep();
      break;
    case 15:
      if (waitFrames(100)) {
        this.state = 0;
        this.frame = 0;
      }
      break;
    case 0:
      updateSoundPrompt();
      break;
    case 2:
      this.lastState = this.state;

      updateMainMenu();
      break;
    case 3:
      this.lastState = this.state;

      updateCarousel();
      break;
    case 9:
      this.lastState = this.state;

      updateConfirmScreen();
      break;
    case 4:
      this.lastState = this.state;

      updateDetailScreen();
      break;
    case 10:
      drawPopupMenu();
      break;
    case 11:
      drawOverlayMenu();
      break;
    case 12:
      updateAbout();
      break;
    case 14:
      updateProgress();
      break;
    case 5:
      updateCountdown();
      break;
    case 8:
      handleExitChoice();
    }
    return;
  }

  /**
   * Fills one left and one right inset per row: a random 0 to 49, plus 20 per group, plus the
   * squared distance from row 10. For group 1, row 0 gives 0..49 + 20 + 100, that is 120 to 169,
   * so rows far from the middle are inset more and each band has curved ends.
   */
  private void initBars()
  {
    int j = 0;
    
    for (int i = 0; i < 8; i++){
      for (int k = 0; k < 20; k++){
        int l = k - 10;

        if (l < 0){
          l = -l;
        }
        l *= l;
        this.introBars[(j++)] = (Math.abs(this.random.nextInt() % 50) + i * 20 + l);
        this.introBars[(j++)] = (Math.abs(this.random.nextInt() % 50) + i * 20 + l);
      }
    }
  }

  /**
   * Draws colour groups 0..groups-1, each end pulled outwards by shift*10 px. E.g.
   * step 12 gives 4 groups shifted 100 px each side. A row is skipped when its ends cross.
   */
  private void drawBars(int groups, int shift)
  {
    int i = 0;
    for (int j = 0; j < groups; j++)
    {
      this.graphics.setColor(this.introColors[j]);

      for (int k = 0; k < 20; k++)
      {
        // Consumes the inset pairs in the order initBars wrote them; a larger shift pulls both
        // ends outward past the screen edges.
        int l = this.introBars[(i++)] - shift * 10;
        int i1 = 176 - this.introBars[(i++)] + shift * 10;

        if (l < i1)
          this.graphics.drawLine(l, 100 + k, i1, 100 + k);
      }
    }
  }

  /**
   * Runs one intro step per frame. Step 0 clears the screen; step 10 clears again and seeds the
   * bars. Steps 11 to 14 draw 2, 4, 6 and 8 groups with shifts 14, 10, 6 and 2, so the bars close
   * in. Steps 15 to 18 draw 2, 4, 6 and 8 groups with shifts 2, 4, 6 and 8, so they spread out.
   * Step 19 draws the logo. Step 77, about 5 s in at 66 ms a frame, loads the menu and texts and
   * returns true.
   */
  private boolean runIntro()
  {
    // This test reads introStep before the increment, so besides the first call, loadStartup
    // reruns on the call that becomes step 11.
    if ((this.introStep == 10) || (this.frame == 0)) {
      loadStartup();
    }
    this.introStep += 1;

    if ((this.introStep == 10) || (this.frame == 0))
    {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 176, 220);
      this.frame += 1;
    }

    if (this.introStep == 10) {
      initBars();
    }
    // Each bar step blanks only the band from y 90 to 129 that the bars occupy.
    if ((this.introStep >= 11) && (this.introStep <= 19))
    {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 90, 176, 40);
    }

    if ((this.introStep >= 11) && (this.introStep <= 14)) {
      int i = (this.introStep - 10) * 2;
      drawBars(i, 2 * (9 - i));
    }

    if ((this.introStep >= 15) && (this.introStep <= 18)) {
      int i = (this.introStep - 14) * 2;
      drawBars(i, i);
    }

    if ((this.introStep == 19) && (this.logoSprite != null)){
      this.logoSprite.draw(this.graphics, 0, 88, 110, 0, 0, 0);
    }
    if (this.introStep == 77) {
      // loadMainMenu must come first: it reads from the /d1 bank still open from loadStartup and
      // closes it, and only then does loadTexts open /d4.
      loadMainMenu();
      loadTexts();
      return true;
    }
    return false;
  }

  /**
   * Returns true once tickCounter reaches frames; with 100 that is about 6.6 s at 66 ms per frame.
   * The first half shows the title sprite on white; the second half loads /logo_se.png each frame
   * and draws it centred (anchor 3 is HCENTER|VCENTER). Any load error is swallowed, leaving the
   * white fill.
   */
  private boolean waitFrames(int frames) {
    this.tickCounter += 1;

    if (this.needsRedraw) {
      try {
        if (this.tickCounter <= frames / 2) {
          this.graphics.setClip(0, 0, 176, 220);
          this.graphics.setColor(16777215);
          this.graphics.fillRect(0, 0, 176, 220);
          this.titleSprite.draw(this.graphics, 0, 100, 110, 0, 0, 0);
        }
        else {
          this.graphics.setColor(16777215);
          this.graphics.fillRect(0, 0, 176, 220);
          logoImage = Image.createImage("/logo_se.png");
          this.graphics.drawImage(logoImage, 88, 110, 3);
          logoImage = null;
        }
      }
      catch (Exception e) {
      }
    }
    if (this.tickCounter >= frames){
      return true;
    }
    return false;
  }

  /**
   * Bank layout: a 2-byte little-endian count, then count 4-byte little-endian offsets, then the
   * data. With preload, entries 0 to count-2 are read in order, sized by offset differences, and
   * the stream is closed. Otherwise the stream stays open for forward-only readEntry. For example,
   * count 3 with offsets 0, 10, 25 yields a 10-byte entry 0 and a 15-byte entry 1.
   */
  void loadResource(String path, boolean preload)
  {
    // Drops the previous bank first. If opening or reading then fails, the exception is swallowed
    // and entryCount can stay 0, so every readEntry returns null.
    closeResource();
    this.loadedPath = path;
    try
    {
      this.entryStream = "a".getClass().getResourceAsStream(path);
      this.entryCount = (this.entryStream.read() & 0xFF);
      this.entryCount += ((this.entryStream.read() & 0xFF) << 8);

      this.entryOffsets = new int[this.entryCount];

      for (int i = 0; i < this.entryCount; i++)
      {
        this.entryOffsets[i] = (this.entryStream.read() & 0xFF);
        this.entryOffsets[i] += ((this.entryStream.read() & 0xFF) << 8);
        this.entryOffsets[i] += ((this.entryStream.read() & 0xFF) << 16);
        this.entryOffsets[i] += ((this.entryStream.read() & 0xFF) << 24);
      }

      if (preload)
      {
        this.entryData = new byte[this.entryCount][];

        for (int i = 0; i < this.entryCount - 1; i++)
        {
          int k = this.entryOffsets[(i + 1)] - this.entryOffsets[i];

          // Zero-length entries keep a null slot, matching readEntry returning null for them.
          if (k > 0)
          {
            this.entryData[i] = new byte[k];
            this.entryStream.read(this.entryData[i]);
          }
        }
        this.entryStream.close();
        this.entryStream = null;
        System.gc();
      }
      else
      {
        this.nextEntry = 0;
      }
    }
    catch (Exception e)
    {
    }
    System.gc();
  }

  /**
   * Resets every bank field, so readEntry and releaseEntry do nothing until the next loadResource.
   */
  void closeResource()
  {
    if (this.entryStream != null)
    {
      try
      {
        this.entryStream.close();
        this.entryStream = null;
      }
      catch (Exception e) {
      }
    }
    this.loadedPath = null;
    this.entryOffsets = null;
    this.entryData = null;
    this.entryCount = 0;

    System.gc();
  }

  /**
   * Frees one preloaded entry array using the same bounds as readEntry; callers that already took
   * the array keep it.
   */
  void releaseEntry(int index)
  {
    if ((index < 0) || (index >= this.entryCount - 1))
      return;
    if (this.entryData != null) {
      this.entryData[index] = null;
    }
  }

  /**
   * Returns null for out-of-range or empty entries. A preloaded bank returns the shared array, or
   * a fresh copy when copy is true. In streaming mode only forward reads work: it skips from the
   * end of the last entry read. For example, with nextEntry 0, index 2 and offsets 0, 10, 25, 40,
   * it skips 25 bytes, reads 15 and sets nextEntry to 3; an index below nextEntry returns null.
   */
  byte[] readEntry(int index, boolean copy)
  {
    if ((index < 0) || (index >= this.entryCount - 1)){
      return null;
    }
    int i = this.entryOffsets[(index + 1)] - this.entryOffsets[index];

    if (i == 0){
      return null;
    }
    if (this.entryData != null)
    {
      if (copy)
      {
        byte[] entry = new byte[i];

        System.arraycopy(this.entryData[index], 0, entry, 0, i);

        return entry;
      }

      return this.entryData[index];
    }

    byte[] entry = null;
    try
    {
      if (index < this.nextEntry){
        return null;
      }
      int j = this.entryOffsets[index] - this.entryOffsets[this.nextEntry];

      if (j > 0) {
        this.entryStream.skip(j);
      }
      entry = new byte[i];

      this.entryStream.read(entry);

      this.nextEntry = (index + 1);
    }
    catch (Exception e) {
    }
    System.gc();

    return entry;
  }

  /**
   * With an offset table, that table is a 2-byte little-endian count followed by count 2-byte
   * little-endian end positions. Without one, each zero byte ends a string and its position plus
   * one is stored. For example, bytes A B 0 C 0 give offsets 3 and 5.
   */
  void loadTextTable(byte[] text, byte[] offsets)
  {
    this.textBytes = text;

    if (offsets != null)
    {
      int i = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;

      this.textOffsets = new short[i];

      int k = 2;

      for (int m = 0; m < i; m++){
        this.textOffsets[m] = ((short)((offsets[(k++)] & 0xFF) + ((offsets[(k++)] & 0xFF) << 8)));
      }
    }
    else
    {
      int n = 0;
      int j;
      for (j = 0; j < this.textBytes.length; j++) if (this.textBytes[j] == 0){
          n++;
        }
      this.textOffsets = new short[n];

      n = 0;

      for (j = 0; j < this.textBytes.length; j++) if (this.textBytes[j] == 0) {
          this.textOffsets[(n++)] = ((short)(j + 1));
        }
    }
  }

  /**
   * Start is the previous string's end, or 0 for index 0; the length drops the terminator. With
   * offsets 3 and 5, index 1 starts at 3 with length 5-3-1 = 1. Out-of-range indexes give the
   * empty string.
   */
  String getText(int index)
  {
    if ((index < 0) || (index >= this.textOffsets.length))
    {
      return "";
    }

    int i = index == 0 ? 0 : this.textOffsets[(index - 1)] & 0xFFFF;
    int j = (this.textOffsets[index] & 0xFFFF) - i - 1;

    return j == 0 ? "" : new String(this.textBytes, i, j);
  }

  /**
   * Clears previous, current and edge keys as well, so no press carries across the change.
   */
  void setInputLock(int lock)
  {
    this.inputLock = lock;
    this.previousKeys = 0;
    this.justPressed = 0;
    this.currentKeys = 0;
  }

  /**
   * Replaces the whole mask rather than adding to it, so only the latest key counts as held; an
   * unmapped key yields 0 and clears the rest.
   */
  protected void keyPressed(int keyCode)
  {
	 if (this.inputLock > 0){
      return; 
	 }
    this.currentKeys = mapKey(keyCode);
  }

  protected void keyRepeated(int keyCode)
  {
    if (this.inputLock > 0){
      return;
    }
    this.currentKeys = mapKey(keyCode);
  }

  /**
   * The first release after a replay is only stored in pendingKey and returned; paint then calls
   * this again with pendingKey set, which takes the path below.
   */
  protected void keyReleased(int inputCode)
  {
	int codeKey = mapKey(inputCode);
	if(this.pendingKey == 1337){
	     this.pendingKey = inputCode;
	     return;
	}

    // Clear the bit only if the previous update already saw it. Otherwise the release is recorded
    // in pendingReleases and applied by the next update, so the press is not lost before it is
    // edge-detected.
    if ((this.previousKeys & codeKey) != 0)
    {
      this.currentKeys &= ~codeKey;
    }
    else
    {
      this.pendingReleases |= codeKey;
    }
  }

  
  /**
   * Each key code gets one bit. Codes other than -11 are taken as absolute values, so negative
   * codes -1 to -7 share bits with 1 to 7. The masks used elsewhere are unions of these: 0x404 is
   * codes 1 and 50, 0x900 codes 2 and 56, 0x14020 codes 5, 6 and 53, 0x4020 codes 5 and 53.
   */
  private int mapKey( int keyCode)
  {
	
    if (keyCode != -11)
      keyCode = Math.abs(keyCode);
    switch (keyCode)
    {
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 54:
      return 64;
    case 57:
      return 512;
    case 56:
      return 256;
    case 48:
      return 1;
    case 53:
      return 32;
    case 55:
      return 128;
    case 35:
      return 524288;
    case 42:
      return 262144;
    case 1:
      return 1024;
    case 6:
      return 65536;
    case 2:
      return 2048;
    case 5:
      return 16384;
    case 7:
      return 32768;
    case 4:
      return 8192;
    case 3:
      return 4096;
    case -11:
      return 4194304;
    case -1000:
      return 131072;
    }
    
    return 0;
  }

  /**
   * A red triangle outlined in black at x 1 to 9, y 214 to 218.
   */
  private void drawCursor()
  {
    int i = 167;
    int j = 1;

    this.graphics.setColor(-16777216);
    this.graphics.fillTriangle(j, i + 47, j + 8, i + 47, j + 4, i + 51);

    this.graphics.setColor(16711680);
    this.graphics.fillTriangle(j + 2, i + 48, j + 8 - 2, i + 48, j + 4, i + 50);
  }

  /**
   * Draws the carousel of five items: four menu sprites plus item 4, drawn on white with the title
   * sprite. A full redraw happens only when needsRedraw is set; otherwise only the band from y 87
   * to 113 and the edges are repainted, within clips. With animate, a hold countdown that reaches
   * 0 moves the selection, wrapping 0 to 4.
   */
  private void updateMenu(boolean animate)
  {
    if (animate)
    {
      if (this.leftHold > 0)
      {
        this.leftHold -= 1;
        if (this.leftHold == 0)
        {
          this.selectedItem -= 1;
          if (this.selectedItem < 0)
            this.selectedItem = 4;
          this.needsRedraw = true;
        }
      }
      if (this.rightHold > 0)
      {
        this.rightHold -= 1;
        if (this.rightHold == 0)
        {
          this.selectedItem += 1;
          if (this.selectedItem >= 5)
            this.selectedItem = 0;
          this.needsRedraw = true;
        }
      }
    }
    if (this.needsRedraw)
    {
      this.graphics.setClip(0, 0, 176, 220);
      this.frame = 0;

      if (this.selectedItem < 4)
        drawGradient();
      else
        clearScreen();
    }
    else if (this.selectedItem < 4)
    {
      this.graphics.setClip(0, 87, 176, 27);
      drawGradient();
    }
    else
    {
      this.graphics.setClip(0, 87, 22, 27);
      clearScreen();
      this.graphics.setClip(154, 87, 22, 27);
      clearScreen();
      this.graphics.setClip(0, 171, 176, 114);
      clearScreen();
    }

    this.graphics.setClip(0, 0, 176, 220);

    if (this.selectedItem == 4)
    {
      int i;
      int j;
      if (this.needsRedraw)
        this.titleSprite.draw(this.graphics, 0, 100, 43, 0, 0, 0);
      // Item 4's text box is drawn while frame is below 4 and left alone after, which makes it
      // blink over the 8-frame cycle.
      if (this.frame < 4)
      {
        this.textSprite.setText(getText(4));

        i = Sprite.lastTextWidth;

        this.textSprite.setText(getText(15));
        if (i < Sprite.lastTextWidth)
          i = Sprite.lastTextWidth;
        j = 88 - (i >> 1) - 2;

        this.graphics.setColor(-2423290);
        this.graphics.fillRect(j, 172, i + 4, 24);
        this.graphics.setColor(-1);
        this.graphics.drawRect(j - 1, 171, i + 4 + 1, 25);

        this.textSprite.setStyle(0);
        this.textSprite.drawText(this.graphics, getText(4), 88, 173, 17);

        this.textSprite.drawText(this.graphics, getText(15), 88, 184, 17);

      }
      if (this.needsRedraw)
      {
        this.textSprite.setStyle(0);
        this.textSprite.drawLabel(this.graphics, getText(38), 88, 110, 3);
      }
    }
    else
    {
      if (this.needsRedraw)
      {
        this.menuSprites[this.selectedItem].draw(this.graphics, 0, 88, 110, 0, 0, 0);
        this.textSprite.setStyle(2);
        // Item texts come in groups of four starting at index 47; this draws the second string of
        // the item's group.
        this.textSprite.drawLabel(this.graphics, getText(47 + 4 * this.menuIndexByOrder[this.selectedItem] + 1), 88, 208, 3);
      }
      else
      {
        // Between full redraws the item sprite is drawn with its second frame and the text box
        // from frame 4 on.
        this.menuSprites[this.selectedItem].draw(this.graphics, 1, 88, 110, 0, 0, 0);

        if (this.frame >= 4)
        {
          this.textSprite.setText(getText(this.state == 4 ? 6 : 4));

          int i = Sprite.lastTextWidth;

          this.textSprite.setText(getText(this.state == 4 ? 17 : 7));
          if (i < Sprite.lastTextWidth)
            i = Sprite.lastTextWidth;
          int j = 88 - (i >> 1) - 2;

          this.graphics.setColor(-2423290);
          this.graphics.fillRect(j, 86, i + 4, 24);

          this.textSprite.setStyle(0);
          if (this.state == 4)
            this.textSprite.drawText(this.graphics, getText(4), 88, 87, 17);
          else {
            this.textSprite.drawText(this.graphics, getText(4), 88, 87, 17);
          }
          this.textSprite.drawText(this.graphics, getText(this.state == 4 ? 17 : 7), 88, 98, 17);
        }

      }

    }

    // Arrow offset k = |3 - frame| + 2; frames 0 to 7 give 5, 4, 3, 2, 3, 4, 5, 6, so the side
    // arrows bob in and out.
    if (this.state != 4)
    {
      int k = 2;
      if (animate)
      {
        k = 3 - this.frame;
        if (k < 0)
          k = -k;
        k += 2;
      }

      this.arrowSprite.draw(this.graphics, 0, k, 100, 0, 0, 0);
      this.arrowSprite.draw(this.graphics, 1, 160 - k, 100, 0, 0, 0);
    }

    drawCursor();

    if (this.needsRedraw)
      this.needsRedraw = false;
  }

  /**
   * Five rows at y = 98 + 25 * row. Rows 0 and 2 redraw the gradient in their clip and scroll
   * their label; rows 1, 3 and 4 are static. A full redraw also resets the selection to row 0.
   */
  private void updateMainMenu()
  {
    if (this.needsRedraw)
    {
      this.graphics.setClip(0, 0, 176, 220);
      this.frame = 0;
      this.selectedItem = 0;

      drawGradient();
      this.needsRedraw = false;

      this.logoSprite.draw(this.graphics, 0, 88, 25, 0, 0, 0);

      this.textSprite.setStyle(2);
      this.textSprite.drawLabel(this.graphics, getText(0), 88, 55, 1);
    }

    for (int i = 0; i <= 4; i++)
    {
      this.graphics.setClip(30, 98 + 25 * i, 124, 9);

      if ((i == 1) || (i == 3) || (i == 4))
      {
        if (i != 4)
          this.textSprite.drawLabel(this.graphics, getText(47 + this.menuIndexByOrder[i] * 4), 30, 98 + 25 * i, 20);
        else {
          this.textSprite.drawLabel(this.graphics, "MAIS JOGOS!", 30, 98 + 25 * i, 20);
        }
      }
      else
      {
        drawGradient();
        this.textSprite.drawLabel(this.graphics, getText(47 + this.menuIndexByOrder[i] * 4), this.itemOffsets[i], 98 + 25 * i, 20);

        // The scrolling label moves one pixel per frame and reverses at its limit or at 30; row 0
        // runs 0 to -5 and back up to 30, and row 2 reaches -29.
        this.itemOffsets[i] += this.itemSpeeds[i];

        if ((this.itemOffsets[i] == this.itemLimits[i]) || (this.itemOffsets[i] == 30))
          this.itemSpeeds[i] = (-this.itemSpeeds[i]);
      }
    }
    this.graphics.setClip(0, 0, 176, 220);

    for (int i = 0; i <= 4; i++)
    {
      this.menuIconSprite.drawFrame(this.graphics, i, 10, 95 + 25 * i, 0);

      this.graphics.setColor(16777215);
      this.graphics.drawRect(8, 93 + 25 * i, 156, 18);
    }
    // The red selection frame shows on frames 0 to 3 of a 0 to 8 cycle, which makes it blink.
    if (this.frame < 4)
    {
      this.graphics.setColor(16711680);
      this.graphics.drawRect(8, 93 + 25 * this.selectedItem, 156, 18);
    }

    // Codes 1 or 50 move up and codes 2 or 56 move down, wrapping across the five rows.
    if ((this.justPressed & 0x404) != 0)
    {
      this.selectedItem -= 1;
      if (this.selectedItem < 0)
        this.selectedItem = 4;
    }
    else if ((this.justPressed & 0x900) != 0)
    {
      this.selectedItem += 1;
      if (this.selectedItem >= 5)
        this.selectedItem = 0;
    }
    if ((this.justPressed & 0x10000) != 0)
    {
      this.needsRedraw = true;
      this.frame = 0;
      this.state = 11;
    }
    else if ((this.justPressed & 0x14020) != 0)
    {
      this.state = 3;
      this.needsRedraw = true;
    }
    else {
      this.frame += 1;
      if (this.frame > 8){
        this.frame = 0;
      }
      drawCursor();
    }
  }

  /**
   * Drawing comes before input, so a left or right press sets a hold of 1 that moves the selection
   * on the next frame's updateMenu call. Selecting item 4 goes to the progress screen 14;
   * selecting any other item plays clip 0 and opens confirm screen 9 with option 0 highlighted.
   */
  private void updateCarousel()
  {
    updateMenu(true);

    if (this.selectedItem == 4) {
      showUrlInfo();
    }
    if ((this.justPressed & 0x1414) != 0)
    {
      this.leftHold = 1;
      this.rightHold = 0;
    }
    else if ((this.justPressed & 0x2940) != 0)
    {
      this.leftHold = 0;
      this.rightHold = 1;
    }
    this.frame += 1;
    this.frame &= 7;

    if ((this.justPressed & 0x10000) != 0)
    {
      this.needsRedraw = true;
      this.frame = 0;
      this.state = 11;
    }
    else if ((this.selectedItem == 4) && ((this.justPressed & 0x14020) != 0))
    {
      this.state = 14;
      this.needsRedraw = true;
      this.frame = 0;
    }
    else if ((this.justPressed & 0x14020) != 0)
    {
      playSound(0);

      this.state = 9;
      this.needsRedraw = true;
      this.confirmChoice = 0;
    }
  }

  /**
   * A two-row black band from y 80 to 139. Without confirmMode, row 0 resumes lastState and row 1
   * switches to confirmMode; with it, row 1 exits the midlet. Codes 1, 2, 50 or 56 toggle the row.
   */
  void drawPopupMenu()
  {
    if (this.lastState == 3)
    {
      if (this.needsRedraw)
      {
        updateMenu(true);
        this.subSelection = 0;
      }
      if (this.selectedItem < 4)
      {
        this.graphics.setClip(0, 80, 176, 60);
        drawGradient();
      }
      else
      {
        this.graphics.setClip(0, 80, 176, 130);
        clearScreen();
      }
    }
    this.frame = 1;

    this.graphics.setClip(0, 80, 176, 60);

    this.graphics.setColor(0, 0, 0);
    this.graphics.fillRect(0, 80, 176, 60);
    this.graphics.setColor(255, 255, 255);
    this.graphics.drawLine(0, 80, 176, 80);
    this.graphics.drawLine(0, 139, 176, 139);
    int i = 0;

    if (this.subSelection == 0)
      i = this.confirmMode ? 101 : 89;
    else if (this.subSelection == 1)
      i = this.confirmMode ? 119 : 116;
    this.graphics.setColor(16777215);
    this.graphics.fillRect(38, i, 100, 16);
    this.graphics.setColor(255, 255, 255);
    this.graphics.drawRect(38, i, 100, 16);
    this.textSprite.setStyle(0);

    if (this.confirmMode)
    {
      drawOptionLabels();
    }
    else
    {
      this.textSprite.drawText(this.graphics, getText(29), 88, 98, 3);
      this.textSprite.drawText(this.graphics, getText(32), 88, 125, 3);
    }

    if ((this.justPressed & 0xd04) != 0)
    {
      this.subSelection = (0x1 ^ this.subSelection);
    }

    if ((this.justPressed & 0x4020) != 0) {
      if (this.subSelection == 0) {
        this.frame = 0;
        this.needsRedraw = true;
        this.confirmMode = false;
        this.state = this.lastState;
      }
      else if (this.confirmMode) {
        shutdown();
        this.midlet.exitGame();
      }
      else {
        this.subSelection = 0;
        this.confirmMode = true;
      }

    }

    // Code 6 or -11 returns to lastState without touching confirmMode.
    if (((this.justPressed & 0x10000) != 0) || ((this.justPressed & 0x400000) != 0))
    {
      this.needsRedraw = true;
      this.state = this.lastState;
    }
  }

  /**
   * Overlay with three rows, or four when opened from the carousel (band height 75 instead of 60).
   * Row tops are 83, 101, 119 and 135. j is the first selectable row: 0 normally and 1 in
   * confirmMode, where row 0 holds a heading. Down wraps from the last row to j and up wraps from
   * j to the last row.
   */
  void drawOverlayMenu()
  {
    int i = 60;
    int j = 0;

    if (this.lastState == 3)
      i = 75;
    if (this.lastState == 3)
    {
      if (this.needsRedraw) {
        updateMenu(true);
      }
      if (this.selectedItem < 4)
      {
        if (this.lastState == 3)
          this.graphics.setClip(0, 110 - (i >> 1) + 10, 176, i);
        else {
          this.graphics.setClip(0, 110 - (i >> 1), 176, i);
        }
        drawGradient();
      }
      else
      {
        this.graphics.setClip(0, 110 - (i >> 1), 176, 110 + (i >> 1) - 10);
        clearScreen();
      }
    }
    else if (this.lastState == 4)
    {
      this.graphics.setClip(0, 171, 176, 38);
      clearScreen();
    }
    else if (this.lastState == 9)
    {
      if (this.needsRedraw)
      {
        this.graphics.setClip(0, 0, 176, 220);
        clearScreen();

        this.titleSprite.draw(this.graphics, 0, 100, 43, 0, 0, 0);
        drawCursor();
        // needsRedraw is left true, so over state 9 this full background redraw repeats every
        // frame.
        this.needsRedraw = true;
      }

    }

    this.frame = 1;

    if (this.lastState == 3)
    {
      this.graphics.setClip(0, 110 - (i >> 1) + 7, 176, i + 3);

      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(0, 110 - (i >> 1) + 7, 176, i + 3);
      this.graphics.setColor(255, 255, 255);
      this.graphics.drawLine(0, 110 - (i >> 1) + 7, 176, 110 - (i >> 1) + 7);
      this.graphics.drawLine(0, 110 + (i >> 1) + 10, 176, 110 + (i >> 1) + 10);
    }
    else
    {
      this.graphics.setClip(0, 110 - (i >> 1), 176, i);

      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(0, 110 - (i >> 1), 176, i);
      this.graphics.setColor(255, 255, 255);
      this.graphics.drawLine(0, 110 - (i >> 1), 176, 110 - (i >> 1));
      this.graphics.drawLine(0, 110 + (i >> 1) - 1, 176, 110 + (i >> 1) - 1);
    }

    int k = 0;

    if (this.subSelection == 0){
      k = 83;
    }
    else if (this.subSelection == 1){
      k = 101;
    }
    else if (this.subSelection == 2){
      k = 119;
    }
    else if (this.subSelection == 3){
      k = 135;
    }

    this.graphics.setColor(16777215);
    this.graphics.fillRect(38, k, 100, 16);
    this.graphics.setColor(255, 255, 255);
    this.graphics.drawRect(38, k, 100, 16);
    this.textSprite.setStyle(0);
    if (this.confirmMode)
    {
      drawOptionLabels();
      j = 1;
    }
    else
    {
      this.textSprite.drawText(this.graphics, getText(29), 88, 90, 3);
      if (this.lastState == 9)
        this.textSprite.drawText(this.graphics, getText(30), 88, 108, 3);
      else {
        this.textSprite.drawText(this.graphics, getText(31), 88, 108, 3);
      }
      if (this.lastState == 3)
      {
        this.textSprite.drawText(this.graphics, getText(30), 88, 126, 3);
        this.textSprite.drawText(this.graphics, getText(32), 88, 142, 3);
      }
      else {
        this.textSprite.drawText(this.graphics, getText(32), 88, 126, 3);
      }
    }

    if ((this.justPressed & 0x900) != 0)
      if (this.lastState == 3)
      {
        if (this.confirmMode)
        {
          if (this.subSelection == 2)
            this.subSelection = j;
          else
            this.subSelection += 1;
        }
        else if (this.subSelection == 3)
          this.subSelection = j;
        else
          this.subSelection += 1;
      }
      else if (this.subSelection == 2)
        this.subSelection = j;
      else {
        this.subSelection += 1;
      }
    if ((this.justPressed & 0x404) != 0)
      if (this.lastState == 3)
      {
        if (this.confirmMode)
        {
          if (this.subSelection == j)
            this.subSelection = 2;
          else
            this.subSelection -= 1;
        }
        else if (this.subSelection == j)
          this.subSelection = 3;
        else
          this.subSelection -= 1;
      }
      else if (this.subSelection == j)
        this.subSelection = 2;
      else {
        this.subSelection -= 1;
      }
    // Selecting row j resumes lastState. Row 1 cancels confirmMode, or opens the main menu from
    // state 9, or opens the about screen otherwise. Row 2 exits in confirmMode, or opens the main
    // menu from the carousel, or enters confirmMode otherwise. Row 3 enters confirmMode. Entering
    // confirmMode highlights row 1.
    if ((this.justPressed & 0x4020) != 0)
      if ((this.subSelection == j) && (!this.confirmMode))
      {
        this.frame = 0;
        this.subSelection = j;

        this.needsRedraw = true;
        this.state = this.lastState;
      }
      else if (this.subSelection == 1)
      {
        if (this.confirmMode)
        {
          this.confirmMode = false;
          this.frame = 0;
          this.needsRedraw = true;
          this.subSelection = 0;
          this.state = this.lastState;
        }
        else if (this.lastState == 9)
        {
          this.frame = 0;
          this.subSelection = j;
          this.needsRedraw = true;
          this.state = 2;
        }
        else
        {
          this.frame = 0;
          this.subSelection = j;
          this.needsRedraw = true;

          this.state = 12;
        }
      }
      else if (this.subSelection == 2)
      {
        if (this.confirmMode)
        {
          shutdown();
          this.midlet.exitGame();
        }
        else if (this.lastState == 3)
        {
          this.frame = 0;
          this.subSelection = j;
          this.needsRedraw = true;

          this.state = 2;
        }
        else
        {
          this.confirmMode = true;
          this.subSelection = 1;
        }

      }
      else if (this.subSelection == 3)
      {
        if (this.confirmMode)
        {
          shutdown();
          this.midlet.exitGame();
        }
        else
        {
          this.confirmMode = true;
          this.subSelection = 1;
        }
      }

    // Code 6 or -11 also leaves confirmMode before returning.
    if (((this.justPressed & 0x10000) != 0) || ((this.justPressed & 0x400000) != 0))
    {
      this.confirmMode = false;
      this.needsRedraw = true;
      this.state = this.lastState;
    }
  }

  void drawOptionLabels()
  {
    this.textSprite.drawText(this.graphics, getText(20), 88, 90, 3);
    this.textSprite.drawText(this.graphics, getText(27), 88, 108, 3);
    this.textSprite.drawText(this.graphics, getText(26), 88, 126, 3);
  }

  /**
   * Fills 32 horizontal bands in 16.16 fixed point, each 220/32 = 6.875 px high. The colour ramps
   * from black toward (0, 57, 156) over bands 0 to 15, and bands 16 to 31 mirror them. For
   * example, band 15 has blue (156 << 16) / 16 * 15 >> 16 = 146 and green 53. The fill is limited
   * by the current clip, which callers use to repaint only part of the screen.
   */
  void drawGradient()
  {
    int shift = 16;
    int half = 16;
    int count = 32;
    int stepHeight = (220 << shift) / count;
    int stepY = 0;
    int startRed = 0 << shift;
    int startGreen = 0 << shift;
    int startBlue = 0 << shift;
    int endRed = 0 << shift;
    int endGreen = 57 << shift;
    int endBlue = 156 << shift;
    int stepRed = (endRed - startRed) / half;
    int stepGreen = (endGreen - startGreen) / half;
    int stepBlue = (endBlue - startBlue) / half;
    
    for (int band = 0; band < count; band++){
      
      int index = band > 15 ? count - band - 1 : band;

      int red = startRed + stepRed * index;
      red >>= shift;
      red <<= 16;

      int green = startGreen + stepGreen * index;
      green >>= shift;
      green <<= 8;

      int blue = startBlue + stepBlue * index;
      blue >>= shift;

      this.graphics.setColor(0xFF000000 | red | green | blue);
      // Adding 1 to each height makes bands overlap by a pixel, so fractional heights leave no
      // gaps.
      this.graphics.fillRect(0, stepY >> shift, 176, (stepY + stepHeight >> shift) - (stepY >> shift) + 1);

      stepY += stepHeight;
    }
  }
  
  void clearScreen()
  {
    this.graphics.setColor(16777215);
    this.graphics.fillRect(0, 0, 176, 220);
    this.graphics.setColor(-1);
  }

  /**
   * Reloads /d1 and the texts if textSprite is gone. The box width i is the wider of texts 4 and
   * 17. Over the 8-frame cycle, frame 0 draws the page, frame 1 erases the box and frame 5 draws
   * it, so the box blinks.
   */
  private void updateDetailScreen()
  {
    if (this.textSprite == null)
    {
      loadResource("/d1", true);

      loadMainMenu();
      loadTexts();
    }

    this.textSprite.setText(getText(4));

    int i = Sprite.lastTextWidth;

    this.textSprite.setText(getText(17));
    if (i < Sprite.lastTextWidth)
      i = Sprite.lastTextWidth;
    if (this.needsRedraw)
    {
      this.frame = 0;
      this.needsRedraw = false;
    }

    if (this.frame == 0)
    {
      this.graphics.setClip(0, 0, 176, 220);
      clearScreen();
      drawCursor();

      this.titleSprite.draw(this.graphics, 0, 100, 43, 0, 0, 0);

      this.textSprite.setStyle(0);
      this.textSprite.drawLabel(this.graphics, getText(39), 88, 126, 3);

      // Replaces the first %s in text 40 with the selected item's name string.
      String label = getText(40).substring(0, getText(40).indexOf("%s")) + getText(47 + this.menuIndexByOrder[this.selectedItem] * 4) + getText(40).substring(getText(40).indexOf("%s") + 2);

      this.textSprite.drawLabel(this.graphics, label, 88, 105, 3);
    }

    if (this.frame == 1)
    {
      this.graphics.setClip(88 - (i >> 1) - 2 - 1, 171, i + 4 + 2, 26);
      clearScreen();
    }

    if (this.frame == 5)
    {
      this.graphics.setClip(88 - (i >> 1) - 2 - 1, 171, i + 4 + 2, 26);

      this.graphics.setColor(-2423290);
      this.graphics.fillRect(88 - (i >> 1) - 2, 172, i + 4, 24);
      this.graphics.setColor(-1);
      this.graphics.drawRect(88 - (i >> 1) - 2 - 1, 171, i + 4 + 1, 25);

      this.textSprite.setStyle(0);
      this.textSprite.drawText(this.graphics, getText(4), 88, 173, 17);

      this.textSprite.drawText(this.graphics, getText(17), 88, 184, 17);
    }

    this.frame += 1;
    this.frame &= 7;

    showUrlInfo();

    // Code 6 erases the box and opens popup 10, which returns here through lastState 4; codes 5
    // and 53 start the progress screen.
    if ((this.justPressed & 0x10000) != 0)
    {
      this.graphics.setClip(88 - (i >> 1) - 2 - 1, 171, i + 4 + 2, 26);
      clearScreen();

      this.state = 10;
    }
    else if ((this.justPressed & 0x14020) != 0)
    {
      this.state = 14;
      this.needsRedraw = true;
      this.frame = 0;
    }
  }

  /**
   * Highlights y 154 for confirmChoice 1 and y 181 for choice 0; the carousel enters with choice
   * 0. Confirming goes to countdown state 5 for choice 1 and progress state 14 for choice 0, and
   * drops the logo sprite either way.
   */
  void updateConfirmScreen()
  {
    if (this.textSprite == null)
    {
      loadMainMenu();
      loadTexts();
    }

    if (this.needsRedraw)
    {
      this.frame = 0;
      this.needsRedraw = false;
    }

    if (this.frame == 0)
    {
      this.graphics.setClip(0, 0, 176, 220);
      drawGradient();
      drawCursor();

      this.logoSprite.draw(this.graphics, 0, 88, 25, 0, 0, 0);

      this.textSprite.setStyle(2);

      this.textSprite.drawLabel(this.graphics, getText(1) + "\n" + getText(47 + 4 * this.menuIndexByOrder[this.selectedItem]), 88, 110, 3);
    }

    this.frame = 1;
    if (this.confirmChoice == 1)
    {
      this.graphics.setColor(16777215);
      this.graphics.fillRect(38, 154, 100, 16);
      this.graphics.setColor(255, 255, 255);
      this.graphics.drawRect(38, 154, 100, 16);
    }
    else {
      this.graphics.setColor(16777215);
      this.graphics.fillRect(38, 181, 100, 16);
      this.graphics.setColor(255, 255, 255);
      this.graphics.drawRect(38, 181, 100, 16);
    }
    this.textSprite.setStyle(0);

    this.textSprite.drawText(this.graphics, getText(8), 88, 161, 3);
    this.textSprite.drawText(this.graphics, getText(9), 88, 188, 3);

    showUrlInfo();

    if ((this.justPressed & 0x10000) != 0)
    {
      this.needsRedraw = true;
      this.state = 11;
    }
    else if ((this.justPressed & 0x4020) != 0)
    {
      this.needsRedraw = true;

      if (this.confirmChoice == 1)
      {
        this.state = 5;
      }
      else
      {
        this.state = 14;
        this.needsRedraw = true;
        this.frame = 0;
      }

      this.logoSprite = null;
      System.gc();
    }
    else if (((this.justPressed & 0x1414) != 0) || ((this.justPressed & 0x2940) != 0))
    {
      this.needsRedraw = true;
      this.confirmChoice ^= 1;
    }
    else if ((this.justPressed & 0x400000) != 0)
    {
      this.needsRedraw = true;
      this.state = 3;
    }
  }

  /**
   * Code 6 or -11 turns sound on and code 7 turns it off. Any of them resets the elapsed counters
   * and starts loading state 6 at step 0.
   */
  void updateSoundPrompt()
  {
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, 176, 220);

    this.textSprite.setStyle(0);
    this.textSprite.drawText(this.graphics, getText(3), 88, 110, 17);

    this.textSprite.setStyle(0);
    this.textSprite.drawText(this.graphics, getText(26), 5, 215, 36);
    this.textSprite.drawText(this.graphics, getText(27), 171, 215, 40);

    if (((this.justPressed & 0x8000) != 0) || ((this.justPressed & 0x10000) != 0) || ((this.justPressed & 0x400000) != 0))
    {
      GloftGLMH.soundEnabled = ((this.justPressed & 0x410000) != 0);
      this.elapsedFrames = 0;
      this.elapsedMillis = 0;
      this.state = 6;
      this.frame = 0;
    }
  }

  /**
   * Has two pages, or one when text 45 is blank. Page 0 appends the MIDlet-Version property. Arrow
   * offset j = |3 - frame| + 2 with frame modulo 6, giving 5, 4, 3, 2, 3, 4. Codes 7 or -11 return
   * to lastState.
   */
  void updateAbout()
  {
    int i = 2;
    if (getText(45).trim().length() == 0){
      i--;
    }
    if (this.needsRedraw)
    {
      this.needsRedraw = false;
      this.graphics.setColor(16777215);
      this.graphics.setClip(0, 0, 176, 220);
      this.graphics.fillRect(0, 0, 176, 220);

      this.textSprite.setStyle(0);
      this.textSprite.drawText(this.graphics, getText(28), 171, 215, 40);

      this.textSprite.setStyle(0);

      if (this.selectedOption == 0)
      {
        this.textSprite.drawLabel(this.graphics, getText(21) + (this.selectedOption == 0 ? GloftGLMH.midletInstance.getAppProperty("MIDlet-Version") : ""), 88, 110, 3);
      }
      else
      {
        this.textSprite.drawLabel(this.graphics, getText(22), 88, 110, 3);
      }

      this.frame = 0;
    }
    int j = 2;
    j = 3 - this.frame;
    if (j < 0){
      j = -j;
    }
    j += 2;

    this.graphics.setClip(0, 97, 22, 27);
    this.graphics.fillRect(0, 97, 22, 27);
    this.graphics.setClip(154, 97, 22, 27);
    this.graphics.fillRect(154, 97, 22, 27);
    this.graphics.setClip(0, 0, 176, 220);

    this.arrowSprite.draw(this.graphics, 0, j, 110, 0, 0, 0);
    this.arrowSprite.draw(this.graphics, 1, 160 - j, 110, 0, 0, 0);

    this.frame = (++this.frame % 6);

    if ((this.justPressed & 0x2940) != 0)
    {
      this.selectedOption += 1;
      this.selectedOption %= i;
      this.needsRedraw = true;
    }
    else if ((this.justPressed & 0x1414) != 0)
    {
      this.selectedOption -= 1;
      if (this.selectedOption < 0)
        this.selectedOption = (i - 1);
      this.needsRedraw = true;
    }
    else if (((this.justPressed & 0x8000) != 0) || ((this.justPressed & 0x400000) != 0))
    {
      this.selectedOption = 0;
      this.needsRedraw = true;
      this.frame = 0;
      this.state = this.lastState;
    }
  }

  /**
   * Progress advances when justPressed contains the next expected bit, and any other press resets
   * it. After the full sequence the info panel is drawn every frame until the next press, which
   * resets progress before it is checked. The text wraps every 30 characters in 11 px lines at the
   * top 82 px.
   */
  void showUrlInfo()
  {
    if ((this.justPressed != 0) && (this.secretProgress >= this.secretSequence.length)){
      this.secretProgress = 0;
    }
    if (this.secretProgress < this.secretSequence.length)
      if ((this.justPressed & this.secretSequence[this.secretProgress]) != 0)
        this.secretProgress += 1;
      else if (this.justPressed != 0){
        this.secretProgress = 0;
      }
    if (this.secretProgress == this.secretSequence.length)
    {
      String text = "";

      if (this.selectedItem < 4){
        text = "Full-Version-URL-" + urlKeys[this.menuIndexByOrder[this.selectedItem]] + ": " + this.midlet.getAppProperty("Full-Version-URL-" + urlKeys[this.menuIndexByOrder[this.selectedItem]]);
      }
      else{
        text = "OPERATOR-URL: " + this.midlet.getAppProperty("OPERATOR-URL");
      }

      this.graphics.setClip(0, 0, 176, 82);

      this.graphics.setColor(-16777216);
      this.graphics.fillRect(0, 0, 176, 82);
      int lineLength = 30;
      int x = 2;
      int y = 2;

      while (text.length() > 0)
      {
        String line = text.substring(0, text.length() > lineLength ? lineLength : text.length());
        text = text.length() > lineLength ? text.substring(lineLength) : "";
        this.textSprite.drawText(this.graphics, line.toUpperCase(), x, y, 20);
        y += 11;
      }
    }
  }

  /**
   * Loads one asset per frame so the loading bar keeps updating. Steps 0 to 4 use bank /d2:
   * sprites from entries 0, 1 and 2, then the MIDI clip from entry 3. Steps 5 to 7 use bank /d3,
   * with menu sprites from entries 0, 2, 4 and 6. Step 8 falls through to the empty step 9. The
   * call that runs step 11 pushes frame to 12 and opens the main menu.
   */
  void loadAssetsStep()
  {
    if (this.loadingSprite == null)
    {
      this.graphics.setClip(0, 0, 176, 220);
      this.graphics.fillRect(0, 0, 176, 220);
    }
    else
    {
      if (this.needsRedraw){
        this.needsRedraw = false;
      }
      if ((this.textSprite != null) && (this.frame <= 10)){
        this.textSprite.setStyle(0);

        this.textSprite.drawText(this.graphics, getText(13), 88, 182, 17);

        this.graphics.setColor(-16753410);
        this.graphics.fillRect(65, 195, 46, 5);
        this.graphics.setColor(-1);
        // The bar uses frame before the increment below; frame 5 gives 5 * 46 / 11 = 20 px.
        this.graphics.fillRect(66, 196, this.frame * 46 / 11, 3);
      }
    }
    switch (this.frame++)
    {
    case 0:
      loadResource("/d2", true);
      break;
    case 1:
      this.loadingSprite = new Sprite();
      
      this.loadingSprite.load(readEntry(0, false), 0);
      break;
    case 2:
      this.arrowSprite = new Sprite();
      
      this.arrowSprite.load(readEntry(1, false), 0);
      
      this.menuIconSprite = new Sprite();
      
      this.menuIconSprite.load(readEntry(2, false), 0);
      break;
    case 3:
      for (int i = 0; i < 1; i++){
        this.midiData[i] = new ByteArrayInputStream(readEntry(3 + i, false));
      }
      break;
    case 4:
      closeResource();
      break;
    case 5:
      loadResource("/d3", true);
      break;
    case 6:
      this.menuSprites = new Sprite[4];

      for (int i = 0; i < 4; i++)
      {
        this.menuSprites[menuOrder[i]] = new Sprite();
        this.menuSprites[menuOrder[i]].load(readEntry(i << 1, false),0);
      }
      break;
    case 7:
      closeResource();
      break;
    case 8:
      System.gc();
    case 9:
    default:
      break;
    case 10:
      this.needsRedraw = true;
    }
    if (this.frame > 11)
    {
      this.state = 2;
      this.needsRedraw = true;
    }
  }

  /**
   * Reloads /d1 and the texts if needed. frame stops at 7, so startGame runs only once, on the
   * call where frame is 6; item 4 passes its own index.
   */
  public void updateProgress()
  {
    if (this.textSprite == null)
    {
      loadResource("/d1", true);

      loadMainMenu();
      loadTexts();
    }

    drawProgressBar(this.frame);
    if (this.frame == 6){
      if (this.selectedItem < 4){
        this.midlet.startGame(this.menuIndexByOrder[this.selectedItem]);
      }
      else{
        this.midlet.startGame(this.selectedItem);
      }
    }
    if (this.frame < 7){
      this.frame += 1;
    }
  }

  /**
   * A player is stopped and deallocated before close.
   */
  public void stopSound(int index)
  {
    // Does nothing when no clip is recorded as playing; playingIndex is cleared before close, so a
    // close failure does not leave it set.
    if ((this.players == null) || (this.playingIndex < 0) || (index < 0)){
      return;
    }
    try {
      if (this.players[index].getState() == Player.STARTED){
        this.players[index].stop();
      }
      if (this.players[index].getState() == Player.PREFETCHED){
        this.players[index].deallocate();
      }
      this.playingIndex = -1;

      this.players[index].close();
      this.players[index] = null;
    }
    catch (Exception e)
    {
      System.out.println("Stop Sound Exception" + e);
    }
  }

  /**
   * Does nothing when sound is off. reset() rewinds the byte stream to its start so the same MIDI
   * bytes can feed a new Player. Any failure, including a missing VolumeControl, is caught and
   * printed.
   */
  void playSound(int index)
  {
    if (!GloftGLMH.soundEnabled)
    {
      return;
    }

    try
    {
      stopSound(this.playingIndex);

      this.midiData[index].reset();

      this.players[index] = Manager.createPlayer(this.midiData[index], "audio/midi");
      this.players[index].realize();
      this.players[index].prefetch();

      VolumeControl volumeControl = (VolumeControl)this.players[index].getControl("VolumeControl");
      volumeControl.setLevel(100);

      this.players[index].start();
      this.playingIndex = index;
    }
    catch (Exception e)
    {
      System.out.println("NR=" + index + "EXCEPTION " + e);
    }
  }

  /**
   * Draws bar steps 0 to 5, then moves to state 8 on the sixth call.
   */
  void updateCountdown()
  {
    drawProgressBar(this.frame++);

    if (this.frame > 5)
      this.state = 8;
  }

  /**
   * Sleeps 2 s on the paint thread, so the screen stays frozen meanwhile. Items 0 to 3 call the
   * matching midlet screen; any other item sets quit, which stops run and paint, and then starts
   * the game.
   */
  void handleExitChoice()
  {
    try {
      Thread.sleep(2000L);
    } catch (Exception e) {
      e.printStackTrace();
    }
    drawProgressBar(this.frame);

    switch (this.selectedItem)
    {
    case 0:
      this.midlet.showGames();
      break;
    case 1:
      this.midlet.showHelp();
      break;
    case 2:
      this.midlet.showCredits();
      break;
    case 3:
      this.midlet.showLegal();
      break;
    default:
      this.quit = true;

      this.midlet.startGame(this.menuIndexByOrder[this.selectedItem]);
    }
  }

  /**
   * A bar 84 px wide centred on x 88; the fill line is (84 - 2) * step / 7 px long, with step
   * capped at 7. For example, step 3 gives 35 px. The top label is text 13 in state 14 and text 18
   * otherwise.
   */
  void drawProgressBar(int step)
  {
    int i = 7;
    int j = 84;

    if (this.needsRedraw)
    {
      this.graphics.setClip(0, 0, 176, 220);
      drawGradient();
      this.needsRedraw = false;
    }

    if (step > i) {
      step = i;
    }
    this.graphics.setColor(-16756002);
    this.graphics.drawRect(88 - (j >> 1), 120, j, 2);
    this.graphics.setColor(-1);

    this.graphics.drawLine(88 - (j >> 1) + 1, 121, 88 - (j >> 1) + 1 + (j - 2) * step / i, 121);

    if (this.textSprite != null)
    {
      this.textSprite.setStyle(0);

      if (this.state == 14)
        this.textSprite.drawLabel(this.graphics, getText(13), 88, 100, 3);
      else {
        this.textSprite.drawLabel(this.graphics, getText(18), 88, 100, 3);
      }
      this.textSprite.drawLabel(this.graphics, getText(19), 88, 150, 3);
    }
  }
}
