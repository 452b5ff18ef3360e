/*
 * Runs a two-fighter match screen as a singleton: create() builds it, repeated runStage calls load
 * it one step at a time, then update() ticks it and render() draws it every frame. A static screen
 * number, currentState, changed only through setScreen, selects what tickState advances and what
 * render draws: intro, the fight with its round clock, round end, results, and four timed
 * mini-games. update() first turns queued key presses and releases into handleKey/applyKey calls,
 * then paces the frame by sleeping, runs tickState and advances the fighters and effect sprites.
 * Much of the state is static and shared with Fighter and GameCanvas, and screenType drives black
 * bands that close before a mini-game (2, then 1) and open after it (4, then 0). In practice mode
 * a scripted table of tutorial steps replaces the clock and state machine.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2
  implements Updatable
{
  public AssetLoader assets;
  /**
   * Single live instance; create() fills it and dispose() clears it, and the static methods below
   * reach the fighters through it.
   */
  static GameCanvas2 instance = null;
  /**
   * Multiplier used twice in the sway integration of state 12: velocity grows by dragOffset times
   * 3, and the angle grows by velocity times 3.
   */
  int physicsScale = 3;
  public Fighter[] racers = null;
  public Image stageImage = null;
  public byte mode;
  /**
   * Four-level byte table shaped 2 by 4 by 4 by 6, built only outside practice mode.
   */
  byte[][][][] damageTable = null;
  byte[][] guardChances = null;
  long tickA = 0L;
  /**
   * Shared end-of-mini-game timer: once transitioning is set, tickState waits more than 1000 ms
   * after transitionStart, then succeeds or fails according to transitionOk.
   */
  boolean transitioning = false;
  long transitionStart = 0L;
  boolean transitionOk = false;
  /**
   * Marks a failing transition started by the countdown timing out, so that only that path calls
   * failMiniGame from the timeout branch of tickState.
   */
  boolean pendingPaint = false;
  public static boolean keySeqActive = false;
  /**
   * Frame period in milliseconds; update sleeps until nextFrameAt and then moves it on by 80, so
   * the game ticks about 12 times a second.
   */
  private long framePeriod = 80L;
  private long nextFrameAt = 0L;
  public boolean actionPending = false;
  public boolean menuOpen = false;
  /**
   * Screen shake runs while shakeStart is non-zero; tickState moves shakeOffset by 5 per tick and
   * reverses it once it passes plus or minus shakeAmplitude, until shakeDuration ms have passed.
   */
  static long shakeStart = 0L;
  static int shakeOffset = 0;
  static boolean shakeRight = true;
  static int shakeAmplitude = 6;
  static int shakeDuration = 1000;
  boolean showPending = false;
  /**
   * One effect sprite per side; startEffect picks by the fighter's facing, and the right one is
   * drawn mirrored.
   */
  static EffectSprite leftIndicator = null;
  static EffectSprite rightIndicator = null;
  public long lastActionTime = 0L;
  public boolean keyEnabled = true;
  boolean flashing = false;
  /**
   * Fifteen coin slots for the lane mini-game; an x of -100 marks a free slot, and laneActive
   * marks a coin already claimed.
   */
  int[] laneX = new int[15];
  int[] laneY = new int[15];
  boolean[] laneActive = new boolean[15];
  public long lastSpawnTime = 0L;
  public byte menuSelection = 0;
  public byte menuCount = 2;
  int scoreShown = 0;
  public static boolean fireHeld = false;
  public static byte comboCount = 0;
  /**
   * Reference height for all mini-game drawings, three times the measured body-font value.
   */
  public byte laneBaseY = (byte)(GameCanvas.measureText(GameCanvas.bodyFont) * 3);
  /**
   * Position and size of the box in the lane mini-game; both are recomputed in the constructor
   * from the screen width.
   */
  public static byte carLeft = 20;
  public static byte carWidth = 30;
  /**
   * Power-bar mini-game: each hitCounts entry is a bar length capped at 100, and the matching
   * hitSpeeds entry is its per-tick change, negative while falling.
   */
  public int[] hitCounts = new int[3];
  int[] hitSpeeds = new int[3];
  /**
   * Code mini-game: codeText holds the eight target digits, codeInput shows progress with a dash
   * for each digit not yet typed, and codeIndex is the next digit to match.
   */
  String codeText = null;
  String codeInput = null;
  int codeIndex = 0;
  /**
   * Digit the pad mini-game asks for, 1 to 9; -100 means none is chosen and a new one is drawn on
   * the next tick.
   */
  byte selectedDigit = -100;
  /**
   * Last key handled, after remapping; applyKey sets it to 0 on release, so state 12 only drags
   * while the key is held.
   */
  int pendingKey = 0;
  /**
   * Incremented each time the pad digit is matched and when the pump mini-game ends; five matches
   * end the digit pad with success, and it is drawn as small squares.
   */
  byte missCount = 0;
  /**
   * Layout values derived from the screen size. For example, with a width of 240, panelWidth is
   * 65, sidePanelWidth 55, centerLeftX 45 and centerRightX 140, and rightPanelX mirrors leftPanelX
   * about the centre.
   */
  int rowHeight = GameCanvas.screenHeight / 26;
  int buttonHeight = GameCanvas.screenHeight / 30;
  int panelWidth = GameCanvas.screenWidth / 4 + 5;
  int sidePanelWidth = GameCanvas.screenWidth / 4 - 5;
  int leftPanelX = GameCanvas.screenWidth / 2 - panelWidth - GameCanvas.centerGap / 2 - 10;
  int rightPanelX = GameCanvas.screenWidth - leftPanelX - panelWidth;
  int centerLeftX = GameCanvas.screenWidth / 2 - sidePanelWidth - 20;
  int centerRightX = GameCanvas.screenWidth / 2 + 20;
  int statusY = 0;
  boolean balanceOpened = false;
  /**
   * Top of the HUD energy bars: two rows down, or 40 pixels more in practice mode to leave room
   * for the tutorial text.
   */
  int gridTop = this.rowHeight + this.rowHeight;
  /**
   * Despite the names, targetX and targetY are the offsets, from 0 to 100, of two coins sliding
   * along two separate horizontal tracks in mini-game 14; each has its own velocity.
   */
  int targetX = 0;
  int targetY = 100;
  int targetVelocityX = 5;
  int targetVelocityY = 5;
  int targetSize = GameCanvas.screenWidth / 6;
  /**
   * Round number shown in the intro; state 5 raises it once per finished round.
   */
  byte level = 1;
  /**
   * Toggled by a key sequence; while set, render prints the frame rate and tickState counts
   * frames.
   */
  boolean gridVisible = false;
  boolean roundOver = false;
  boolean resetPending = false;
  /**
   * keyRepeat counts zeros typed after the key sequence has started; lastKey is the previous key
   * code and is also the input that the code and digit-pad mini-games read.
   */
  int keyRepeat = 0;
  int lastKey = 0;
  long lastPollTime = 0L;
  int fpsShown = 0;
  int frameCounter = 0;
  public static boolean practiceMode = false;
  /**
   * Tutorial script, one row per step: index of the string shown at the top, the key the step
   * expects, and a state for fighter 0 or -1 for none. sequenceStep indexes it.
   */
  int[][] sequence = null;
  public static byte sequenceStep = 0;
  String[] labels;
  int[] keyCodes;
  boolean[] keyLocked;
  /**
   * When set, the next field draw repaints the background and HUD in full; drawOverlay clears it
   * again.
   */
  static boolean redrawNeeded = true;
  /**
   * Band mode: 0 open, 2 closing, 1 closed, 4 opening. drawTransition moves the bands and steps 2
   * to 1 and 4 to 0.
   */
  static byte screenType = 0;
  int laneWidth = 10;
  int bottomY = GameCanvas.screenHeight;
  int topY = 0;
  /**
   * Three quarters and one quarter of the screen height; fighters stand on panelMid, and the
   * closed bands stop near these two lines.
   */
  static int panelMid = 0;
  static int panelHalf = 0;
  /**
   * Step of the intro sequence and the time the current step or state began; intro steps advance
   * every 2000 ms.
   */
  static byte subState = 0;
  static long stateEnteredAt = 0L;
  /**
   * Balance mini-game: dragOffset is where the coin sits on the plank, and swayAngle is in 1/256
   * units of the angle passed to cosOf and sinOf. 7680 is 30 of those units; going past it ends
   * the game.
   */
  int dragOffset = 0;
  int swayAngle = 0;
  int swayVelocity = 0;
  int swayLimit = 7680;
  /**
   * Round clock: decayPoints starts at 60 in resetAll and drops by one each second in tickDecay,
   * and nextDecayAt is when it drops next.
   */
  long nextDecayAt = 0L;
  long decayPoints = 0L;
  static int hiddenTimer = 0;
  static int hiddenCounter = 0;
  /**
   * Current screen number; it starts at 2, the intro, and changes only through setScreen and
   * tickDecay.
   */
  static byte currentState = 2;
  public byte currentSubtype = -1;
  /**
   * Full countdown length in ms, set by startIdleTimer; drawCode compares it with the time since
   * lastKeyTime to start blinking.
   */
  static long messageUntil = 0L;
  static int listBottom = 0;
  boolean blinkOn = false;
  /**
   * Mini-game countdown: idle stays false while idleSeconds counts down, and tickState ends the
   * game when it becomes true.
   */
  static boolean idle = true;
  static long lastKeyTime = 0L;
  static int idleSeconds = 0;
  long nextIdleTick = 0L;
  /**
   * Count of presses of code 54 handled in the current update; it multiplies the pump step in
   * state 11 and is zeroed at the end of each update.
   */
  static int actionCount = 0;
  /**
   * heldKey is the key currently down, or -1; appliedKey is the key update has already handled.
   * Comparing the two lets a held key act once and its release be applied once.
   */
  static int heldKey = 0;
  static int appliedKey = 0;

  /**
   * Later calls reuse the instance and ignore their arguments, only clearing the coin lanes;
   * currentState goes back to 2 only when a new instance is built.
   */
  public static final Updatable create(String[] labels, int[] keyCodes, byte mode, boolean[] keyLocked)
  {
    if (instance == null) {
      instance = new GameCanvas2(labels, keyCodes, mode, keyLocked);
      currentState = 2;
    }
    instance.resetLanes();
    return instance;
  }

  /**
   * Practice mode never builds damageTable, guardChances or assets, so they stay null there.
   */
  private GameCanvas2(String[] labels, int[] keyCodes, byte mode, boolean[] keyLocked) {
    // Example: with laneWidth 10 and a screen width of 240, carLeft is 10 + 0 - 5 = 5 and carWidth
    // is 15; with a width of 176 they are 11 and 21.
    carLeft = (byte)(this.laneWidth + GameCanvas.screenWidth % 10 - this.laneWidth / 2);
    carWidth = (byte)(carLeft + 10);
    if (practiceMode) {
      this.gridTop = (this.rowHeight + this.rowHeight + 40);
    } else {
      this.damageTable = new byte[][][][] { { { { 5, 5, 5, 20, 20, 20 }, { 5, 5, 5, 20, 20, 20 }, { 6, 6, 6, 20, 20, 20 }, { 8, 8, 8, 22, 22, 22 } }, { { 3, 3, 3, 20, 20, 25 }, { 4, 4, 4, 20, 20, 20 }, { 6, 6, 6, 20, 20, 25 }, { 7, 7, 7, 22, 22, 27 } }, { { 4, 4, 4, 20, 20, 15 }, { 5, 5, 5, 22, 20, 15 }, { 7, 7, 7, 25, 20, 15 }, { 8, 8, 8, 27, 22, 17 } }, { { 3, 3, 3, 25, 20, 20 }, { 4, 4, 4, 25, 20, 20 }, { 6, 6, 6, 25, 20, 20 }, { 7, 7, 7, 27, 22, 22 } } }, { { { 4, 4, 4, 16, 16, 16 }, { 4, 4, 4, 16, 16, 16 }, { 4, 4, 4, 14, 14, 14 }, { 5, 5, 5, 16, 16, 16 } }, { { 2, 2, 2, 16, 16, 20 }, { 3, 3, 3, 16, 16, 16 }, { 4, 4, 4, 14, 14, 19 }, { 5, 5, 5, 16, 16, 16 } }, { { 3, 3, 3, 20, 16, 12 }, { 4, 4, 4, 20, 16, 12 }, { 5, 5, 5, 18, 14, 10 }, { 5, 5, 5, 16, 16, 16 } }, { { 2, 2, 2, 20, 16, 16 }, { 3, 3, 3, 20, 16, 16 }, { 4, 4, 4, 18, 14, 14 }, { 5, 5, 5, 16, 16, 16 } } } };
      this.guardChances = new byte[][] { { 0, 0, 0, 0, 10, 10, 15 }, { 0, 10, 10, 15, 15, 25 }, { 0, 20, 20, 25, 25, 50 }, { 0, 50, 50, 35, 35, 100 } };
      this.assets = new AssetLoader();
    }
    this.labels = labels;
    this.keyCodes = keyCodes;
    this.mode = mode;
    this.keyLocked = keyLocked;
    // Example: with a screen height of 208, panelMid is 156 and panelHalf is 52.
    panelMid = GameCanvas.screenHeight / 4 * 3;
    panelHalf = GameCanvas.screenHeight / 4;
    // Status line sits above one font height, 8 pixels, one button height and 10 more pixels from
    // the bottom.
    this.statusY = (GameCanvas.screenHeight - (GameCanvas.measureText(GameCanvas.fontSize) + 8 + this.buttonHeight + 10));
  }

  /**
   * Loads the match one step per call; the caller passes 0, 1, 2 and so on until true comes back.
   * Stage 0 has no break and runs on into stage 1, so both fighters are created in one call.
   * labels, keyCodes and keyLocked must hold at least two entries, because indices 0 and 1 are
   * read.
   */
  public static final boolean runStage(int stage)
  {
    boolean done = false;
    switch (stage) {
    case 0:
      GameCanvas.loadingProgress = 10;
      instance.racers = new Fighter[instance.labels.length];
      instance.racers[0] = Fighter.create(instance, instance.labels[0], instance.keyCodes[0], (byte)0);
    case 1:
      GameCanvas.loadingProgress = 40;
      instance.racers[1] = Fighter.create(instance, instance.labels[1], instance.keyCodes[1], (byte)1);
      break;
    case 2:
      instance.racers[0].loadFrameSet(instance.keyCodes[0], instance.keyLocked[0], (byte)0);
      GameCanvas.loadingProgress = 50;
      break;
    case 3:
      instance.racers[1].loadFrameSet(instance.keyCodes[1], instance.keyLocked[1], (byte)1);
      GameCanvas.loadingProgress = 60;
      break;
    // Both racers get the smaller of the two frameW[0] values as reach.
    case 4:
      if (instance.racers[0].frameW[0] > instance.racers[1].frameW[0]) {
        instance.racers[0].reach = instance.racers[1].frameW[0];
        instance.racers[1].reach = instance.racers[1].frameW[0];
      } else {
        instance.racers[0].reach = instance.racers[0].frameW[0];
        instance.racers[1].reach = instance.racers[0].frameW[0];
      }
      instance.racers[0].loadFromBank(instance, instance.labels[0], instance.keyCodes[0], (byte)0, instance.keyLocked[0]);
      instance.racers[1].loadFromBank(instance, instance.labels[1], instance.keyCodes[1], (byte)0, instance.keyLocked[1]);
      // Energy starts at 100 unless the carried value is lower. In solo mode with bonusBase 40,
      // both energy and maxEnergy become 65; in linked, unlocked mode each fighter takes its saved
      // score the same way.
      if (GameCanvas.soloMode) {
        instance.racers[0].energy = 100;
        if (GameCanvas.bonusBase + 25 < 100) {
          instance.racers[0].energy = GameCanvas.bonusBase + 25;
          instance.racers[0].maxEnergy = GameCanvas.bonusBase + 25;
        }
      }else if ((GameCanvas.linkedMode) && (!GameCanvas.lockedMode)) {
        instance.racers[0].energy = 100;
        if (GameCanvas.savedScore0 < 100) {
          instance.racers[0].energy = GameCanvas.savedScore0;
          instance.racers[0].maxEnergy = GameCanvas.savedScore0;
        }
        instance.racers[1].energy = 100;
        if (GameCanvas.savedScore1 < 100) {
          instance.racers[1].energy = GameCanvas.savedScore1;
          instance.racers[1].maxEnergy = GameCanvas.savedScore1;
        }
      }
      GameCanvas.loadingProgress = 80;
      break;
    case 5:
    {
      if (!practiceMode) {
        instance.stageImage = loadStageImage(instance.mode);
      }
      // Lines up the feet: fighter 0's top is set so its first frame ends 10 below panelMid, and
      // fighter 1 is shifted by the height difference. Example: panelMid 156 and heights 60 and 50
      // give baseY 106 and 116.
      int y = panelMid - instance.racers[0].frameH[0] + 10;
      instance.racers[0].baseY = y;
      instance.racers[1].baseY = (instance.racers[0].baseY + (instance.racers[0].frameH[0] - instance.racers[1].frameH[0]));
      // Practice mode keeps both fighters beside the centre; a real match then overrides this with
      // the screen edges, 10 and screenWidth - 10.
      instance.racers[0].posX = (GameCanvas.screenWidth / 2 - instance.racers[0].frameW[0]);
      instance.racers[0].facing = 0;
      instance.racers[1].posX = (GameCanvas.screenWidth / 2 + instance.racers[1].frameW[1]);
      instance.racers[1].facing = 1;
      if (!practiceMode) {
        instance.racers[0].posX = 10;
        instance.racers[0].facing = 0;
        instance.racers[1].posX = (GameCanvas.screenWidth - 10);
        instance.racers[1].facing = 1;
      }
      break;
    }
    case 6:
      GameCanvas.loadingProgress = 90;
      leftIndicator = new EffectSprite(false);
      rightIndicator = new EffectSprite(true);
      break;
    // Any stage from 7 up finishes loading: it resets the round, starts the intro with the bands
    // already closed, and returns true.
    default:
      GameCanvas.loadingProgress = 100;
      instance.resetRound();
      instance.beginIntro();
      stateEnteredAt = GameCanvas.elapsedTime();
      done = true;
      if (practiceMode)
      {
        // Each row is {string index shown, key expected, fighter 0 state or -1}; update compares
        // the pressed key with column 1.
        instance.sequence = new int[][] { { 84, 52, 2 }, { 83, 53, 1 }, { 86, 49, 8 }, { 85, 50, 7 }, { 87, 54, 4 }, { 88, 7, -1 }, { 89, 54, 10 }, { 90, 52, 12 }, { 91, 7, -1 }, { 92, 51, 5 }, { 93, 7, -1 }, { 94, 54, 4 }, { 95, 54, -1 }, { 96, 54, 17 }, { 97, 51, 16 }, { 98, 52, 12 }, { 99, 7, -1 } };
      }
      else
      {
        instance.sequence = null;
      }
      break;
    }

    return done;
  }

  /**
   * An effect for a side whose sprite is still playing is dropped, and a facing other than 0 or 1
   * starts nothing.
   */
  public static final void startEffect(byte event, Fighter racer, int value, int extra)
  {
    if ((racer.facing == 0) && (leftIndicator.isDone())) {
      leftIndicator.facing = 0;
      leftIndicator.mirrored = false;
      leftIndicator.start(event, racer, value, extra);
      return;
    }if ((racer.facing == 1) && (rightIndicator.isDone())) {
      rightIndicator.mirrored = true;
      rightIndicator.facing = 1;
      rightIndicator.start(event, racer, value, extra);
    }
  }

  /**
   * Restarting at intro step 0 makes the next intro show every step from the mode title on.
   */
  public final void resetRound() {
    subState = 0;
    resetAll();
  }

  /**
   * Parks every slot off screen at -100 on the base line and clears the lane combo.
   */
  public final void resetLanes() {
    for (int i = 0; i < this.laneX.length; i++) {
      this.laneX[i] = -100;
      this.laneY[i] = this.laneBaseY;
      this.laneActive[i] = false;
    }
    comboCount = 0;
  }

  /**
   * Setting both key trackers to -1 keeps update from applying or handling a key pressed before
   * the reset. The fighter block is skipped until runStage has built the fighters; resetAll also
   * runs on every tick of state 2.
   */
  public final void resetAll()
  {
    appliedKey = -1;
    heldKey = -1;
    resetLanes();
    this.decayPoints = 60L;
    if ((this.racers != null) && (this.racers[0] != null)) {
      this.racers[0].resetState();
      this.racers[0].chargingHeavy = false;
      this.racers[0].chargeStart = 0L;
      this.racers[1].resetState();
      this.racers[1].chargingHeavy = false;
      this.racers[1].chargeStart = 0L;
    }
    redrawNeeded = true;
  }

  /**
   * Reads the bundle at "/b" and builds the image for index 0, 1 or 2. The bundle handed to
   * setCoinImage still holds every entry from 3 on, but the other track images among the first
   * three are set to null.
   */
  public static final Image loadStageImage(int index) {
    byte[][] bundle = AssetLoader.readResourceBundle("/b");
    // keep only the requested track image
    for (int i = 0; i < 3; i++) {
      if (i != index)
        bundle[i] = null;
    }
    Image image = Image.createImage(bundle[index], 0, bundle[index].length);
    AssetLoader.setCoinImage(bundle);
    return image;
  }

  /**
   * Must run on the live instance with racers built. Afterwards instance is null, so the next
   * create() builds a new screen.
   */
  public final void dispose() {
    this.sequence = null;
    for (int i = 0; i < instance.racers.length; i++) {
      instance.racers[i].release();
    }
    instance.racers = null;
    instance.stageImage = null;
    leftIndicator = null;
    rightIndicator = null;
    instance = null;
  }

  /**
   * Reaching fully open (0) or fully closed (1) also runs handleEvent, which starts mini-game
   * countdowns; the moving modes 2 and 4 do not.
   */
  public static final void setScreenMode(byte mode) {
   screenType = mode;
    if ((screenType == 0) || (screenType == 1))
      handleEvent(mode);
  }

  public final void render(Graphics g)
  {
    // While not paused, draws by screen number; when paused, the else branch draws the menu over
    // black.
    if (!GameCanvas.paused) {
      switch (currentState)
      {
      case 2:
      case 3:
      case 0:
        drawField(g, true);
        // flashing shows the state's status text from drawStatus; otherwise practice mode prints
        // the current tutorial step's string.
        if (flashing) {
          drawStatus(g);
        } else if (practiceMode) {
          GameCanvas.drawText(g, GameCanvas.strings[this.sequence[sequenceStep][0]], 2, 0, 0, 0, GameCanvas.screenWidth - 10);
        }
        this.racers[0].draw(g);
        // In practice, fighter 1 stays hidden until tutorial step 4.
        if ((!practiceMode) || ((practiceMode) && (sequenceStep >= 4)))
          this.racers[1].draw(g);
        leftIndicator.draw(g);
        rightIndicator.draw(g);
        break;
      case 5:
      case 7:
      case 9:
      case 13:
      case 16:
        drawField(g, true);
        if (flashing) {
          drawStatus(g);
        }
        this.racers[0].draw(g);
        this.racers[1].draw(g);
        break;
      case 11:
        // showPending is set when play resumes from the menu; the full field is drawn once,
        // because the closed-band drawing below only paints inside the clip.
        if (this.showPending) {
          drawRacers(g);

          GameCanvas.drawText(g, GameCanvas.strings[25], 0);
          GameCanvas.drawText(g, GameCanvas.strings[26], 0, this.bottomY - 6, GameCanvas.screenWidth);
          this.showPending = false;
        }
        // With the bands closed, drawing is clipped to a middle strip starting two text heights
        // down and half a screen tall, and drawScene paints the bands before the mini-game.
        if (screenType == 1) {
          int halfH = GameCanvas.measureText(GameCanvas.bodyFont);
          g.setClip(0, halfH + halfH, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
          drawScene(g, true, false, true);
          // The pump bar is panelWidth + 20 wide and its fill is capped to that width. Example:
          // with panelWidth 65, a pendingAction of 120 is drawn as 85.
          int fill = this.racers[0].pendingAction;
          if (fill > this.panelWidth + 20) {
            fill = this.panelWidth + 20;
          }
         drawBar(g, GameCanvas.screenWidth / 2 - (this.panelWidth + 20) / 2, this.laneBaseY - 4, this.panelWidth + 20, this.rowHeight, fill, 15785984);
          drawCounter(g, true);
        } else {
          drawScene(g, true, false, false);

          GameCanvas.drawText(g, GameCanvas.strings[25], 0);
          GameCanvas.drawText(g, GameCanvas.strings[26], 0, this.bottomY - 6, GameCanvas.screenWidth);
        }
        break;
      case 14:
        if (this.showPending) {
          drawRacers(g);

          GameCanvas.drawText(g, GameCanvas.strings[55], 0);
          GameCanvas.drawText(g, GameCanvas.strings[56], 0, this.bottomY - 6, GameCanvas.screenWidth);
          this.showPending = false;
        }
        if (screenType == 1) {
          int halfH = GameCanvas.measureText(GameCanvas.bodyFont);
          g.setClip(0, halfH + halfH, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
          drawScene(g, true, false, true);
          drawTarget(g);
          drawCounter(g, false);
        } else {
          drawScene(g, true, false, false);

          GameCanvas.drawText(g, GameCanvas.strings[55], 0);
          GameCanvas.drawText(g, GameCanvas.strings[56], 0, this.bottomY - 6, GameCanvas.screenWidth);
        }
        break;
      case 12:
        if (this.showPending) {
          drawRacers(g);

          GameCanvas.drawText(g, GameCanvas.strings[27], 0);
          GameCanvas.drawText(g, GameCanvas.strings[28], 0, this.bottomY - 6, GameCanvas.screenWidth);
          this.showPending = false;
        }
        if (screenType == 1) {
          int halfH = GameCanvas.measureText(GameCanvas.bodyFont);
          g.setClip(0, halfH + halfH, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
          drawScene(g, true, false, true);
          drawSway(g);

          drawCounter(g, true);
        } else {
          drawScene(g, true, false, false);

          GameCanvas.drawText(g, GameCanvas.strings[27], 0);
          GameCanvas.drawText(g, GameCanvas.strings[28], 0, this.bottomY - 6, GameCanvas.screenWidth);
        }
        break;
      case 15:
        if (this.showPending) {
          drawRacers(g);

          drawResultLabel(g);
          this.showPending = false;
        }
        if (screenType == 1) {
          int halfH = GameCanvas.measureText(GameCanvas.bodyFont);
          g.setClip(0, halfH + halfH, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
          drawScene(g, true, false, true);
          switch (this.currentSubtype) {
          case 0:
            drawRoad(g);

            drawCounter(g, true);
           break;
          case 1:
            drawCode(g);
            drawCounter(g, false);
            break;
          case 3:
            drawPowerBars(g);
            drawCounter(g, false);
            break;
          case 2:
          default:
            drawDigitPad(g);
            drawCounter(g, false);
          }
        }
        else {
          // listBottom is set so drawResultLabel puts its second line at the current bottom band.
          listBottom = this.bottomY;
          drawScene(g, true, false, false);
          drawResultLabel(g);
        }
        break;
      default:
        break;
      }
      // Clip is reset so the soft-key labels reach the bottom; strings[45] is added on the right
      // only on tutorial steps 5, 8, 10 and 16.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int softKeyH = GameCanvas.measureText(GameCanvas.bodyFont);
      GameCanvas.drawText(g, GameCanvas.strings[101], 1, GameCanvas.screenHeight - (softKeyH + softKeyH) + 3);
      if ((sequenceStep == 5) || (sequenceStep == 8) || (sequenceStep == 10) || (sequenceStep == 16)) {
        int labelX = GameCanvas.screenWidth - GameCanvas.measureText(GameCanvas.strings[45], GameCanvas.bodyFont);
        int softKeyH2 = GameCanvas.measureText(GameCanvas.bodyFont);
        GameCanvas.drawText(g, GameCanvas.strings[45], labelX, GameCanvas.screenHeight - (softKeyH2 + softKeyH2) + 3);
      }
    }
    else
    {
      int y;
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // menuOpen shows the quit confirmation with its two soft-key labels; otherwise the pause
      // list is shown.
      if (this.menuOpen) {
        GameCanvas.drawText(g, GameCanvas.strings[5], GameCanvas.screenHeight / 2);
        GameCanvas.drawText(g, GameCanvas.strings[4], GameCanvas.screenWidth - GameCanvas.measureText(GameCanvas.strings[4], GameCanvas.bodyFont), GameCanvas.screenHeight - GameCanvas.measureText(GameCanvas.fontSize) - 10);
        
        GameCanvas.drawText(g, GameCanvas.strings[3], 0, GameCanvas.screenHeight - GameCanvas.measureText(GameCanvas.fontSize) - 10);
      }
      else
      {
        // The list has 2 items, or 3 when showRecords adds the sound toggle; the last item at y 40
        // or 55 is highlighted when menuSelection equals menuCount - 1.
        this.menuCount = 2;
        int halfH2 = GameCanvas.measureText(GameCanvas.bodyFont);
        GameCanvas.drawCenteredText(g, GameCanvas.strings[0], 5);
        y = 25;
        if (this.menuSelection == 0) {
          g.setColor(GameCanvas.highlightColor);
          g.fillRect(0, y + halfH2 / 2 + 1, GameCanvas.screenWidth, halfH2);
        }
        GameCanvas.drawText(g, GameCanvas.strings[1], y);

        y = 40;
        if (GameCanvas.showRecords) {
          this.menuCount = 3;
          if (this.menuSelection == 1) {
            g.setColor(GameCanvas.highlightColor);
            g.fillRect(0, y + halfH2 / 2 + 1, GameCanvas.screenWidth, halfH2);
          }
          if (GameCanvas.soundOn)
          {
           GameCanvas.drawText(g, new StringBuffer().append(GameCanvas.strings[19]).append(" ").append(GameCanvas.strings[20]).toString(), y);
          } else {
            GameCanvas.drawText(g, new StringBuffer().append(GameCanvas.strings[19]).append(" ").append(GameCanvas.strings[21]).toString(), y);
          }

          y = 55;
        }
        if (this.menuSelection == this.menuCount - 1) {
          g.setColor(GameCanvas.highlightColor);
          g.fillRect(0, y + halfH2 / 2 + 1, GameCanvas.screenWidth, halfH2);
        }
        GameCanvas.drawText(g, GameCanvas.strings[18], y);

        GameCanvas.drawText(g, GameCanvas.strings[45], 0, GameCanvas.screenHeight - GameCanvas.measureText(GameCanvas.fontSize) - 10);
      }

    }

    // Frame rate counted in tickState, shown while gridVisible is set.
    if (this.gridVisible) {
      g.setColor(268435455);
      g.drawString(new StringBuffer().append("fps").append(this.fpsShown).toString(), 50, 10, 20);
    }
  }

  private final void drawRacers(Graphics g) {
    drawField(g, true);
    this.racers[0].draw(g);
    this.racers[1].draw(g);
  }

  /**
   * Title strings[57], then one line chosen by mini-game subtype 0, 1, 3 or any other, placed just
   * above listBottom.
   */
  private final void drawResultLabel(Graphics g)
  {
    GameCanvas.drawText(g, GameCanvas.strings[57], 0);
    switch (this.currentSubtype) {
    case 0:
      GameCanvas.drawText(g, GameCanvas.strings[58], 0, listBottom - 6, GameCanvas.screenWidth); break;
    case 1:
      GameCanvas.drawText(g, GameCanvas.strings[60], 0, listBottom - 6, GameCanvas.screenWidth); break;
    case 3:
      GameCanvas.drawText(g, GameCanvas.strings[59], 0, listBottom - 6, GameCanvas.screenWidth); break;
    case 2:
    default:
      GameCanvas.drawText(g, GameCanvas.strings[61], 0, listBottom - 6, GameCanvas.screenWidth);
    }
  }

  /**
   * Draws the balance game: a coin at the drag point and a 60 by 8 plank turned by swayAngle / 256
   * about that point.
   */
  public final void drawSway(Graphics g)
  {
    int baseY = this.laneBaseY + 5;
    int centerX = GameCanvas.screenWidth / 2;
    drawCoin(g, centerX + this.dragOffset, baseY);
    // Dividing by 256 turns the stored angle into whole units for the lookup; the +128 before each
    // later /256 rounds to the nearest pixel.
    int angle = this.swayAngle / 256;
    int cosVal = GameCanvas.cosOf(angle);
    int sinVal = GameCanvas.sinOf(angle);
    int[] xs = { -30, 30, 30, -30 };
    int[] ys = { 0, 0, 8, 8 };
    // rotate the plank corners around the drag point (8.8 fixed point)
    for (int i = 0; i < 4; i++) {
      int x = xs[i] - this.dragOffset;
      int y = ys[i];
      int rx = cosVal * x - sinVal * y;
      int ry = sinVal * x + cosVal * y;
      xs[i] = ((rx + 128) / 256);
      ys[i] = ((ry + 128) / 256);
    }
    for (int i = 0; i < 4; i++) {
      xs[i] = (centerX + xs[i] + this.dragOffset);
      ys[i] = (baseY - ys[i]);
    }
    int[] reds = { 0, 0, 100, 200 };
    int[] greens = { 200, 100, 100, 0 };
    int[] blues = { 0, 0, 0, 0 };
    // Colour index is |angle| * 4 / limit. Example: an angle of 3840, half the limit, gives 15360
    // / 7680 = 2, the third colour; at or beyond the limit it is clamped to 3.
    int level = Math.abs(this.swayAngle) << 2;
    level /= this.swayLimit;
    if (level >= greens.length)
      level = greens.length - 1;
    g.setColor(reds[level], greens[level], blues[level]);
    g.drawLine(xs[0], ys[0], xs[1], ys[1]);
    g.drawLine(xs[1], ys[1], xs[2], ys[2]);
    g.drawLine(xs[2], ys[2], xs[3], ys[3]);
    g.drawLine(xs[3], ys[3], xs[0], ys[0]);
  }
  /**
   * Draws a box of size targetSize centred horizontally, two 100-pixel tracks at one and three
   * quarters of its height, and a coin on each track at screenWidth / 2 - 50 plus its offset.
   */
  public final void drawTarget(Graphics g) {g.setColor(178956970);g.drawRect(GameCanvas.screenWidth / 2 - this.targetSize / 2 + 1, this.laneBaseY + 1, this.targetSize, this.targetSize);g.setColor(16711680);g.drawRect(GameCanvas.screenWidth / 2 - this.targetSize / 2, this.laneBaseY, this.targetSize, this.targetSize);g.setColor(268431360);g.drawLine(GameCanvas.screenWidth / 2 - 50, this.laneBaseY + this.targetSize / 4, GameCanvas.screenWidth / 2 + 50, this.laneBaseY + this.targetSize / 4);g.drawLine(GameCanvas.screenWidth / 2 - 50, this.laneBaseY + this.targetSize / 4 * 3, GameCanvas.screenWidth / 2 + 50, this.laneBaseY + this.targetSize / 4 * 3);drawCoin(g, GameCanvas.screenWidth / 2 - 50 + this.targetX, this.laneBaseY + this.targetSize / 4 - 4);drawCoin(g, GameCanvas.screenWidth / 2 - 50 + this.targetY, this.laneBaseY + this.targetSize / 4 * 3 - 4);}
  /**
   * Draws a 3 by 3 digit grid on rows at laneBaseY - 15, laneBaseY and laneBaseY + 15, and marks
   * the selected digit by measuring the part of its row string before it.
   */
  public final void drawDigitPad(Graphics g) {
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    int rowY = this.laneBaseY + 15;
    int digitX;
    if (this.selectedDigit < 4) {
      // Prefix length is 2 * column - 1 within the row. Example: digit 2 gives 2 + 1 = 3
      // characters, " 1 ", so x lands on the '2'; digit 5 gives 5 - 3 + 1 = 3 in " 4 5 6".
      digitX = GameCanvas.screenWidth / 2 - GameCanvas.measureText(" 1 2 3", GameCanvas.fontSize) / 2 + GameCanvas.measureText(" 1 2 3".substring(0, this.selectedDigit + (this.selectedDigit - 1)), GameCanvas.fontSize);
      rowY = this.laneBaseY - 15 + 1;
    } else if (this.selectedDigit < 7) {
      digitX = GameCanvas.screenWidth / 2 - GameCanvas.measureText(" 4 5 6", GameCanvas.fontSize) / 2 + GameCanvas.measureText(" 4 5 6".substring(0, this.selectedDigit - 3 + (this.selectedDigit - 4)), GameCanvas.fontSize);
      rowY = this.laneBaseY;
    } else {
      digitX = GameCanvas.screenWidth / 2 - GameCanvas.measureText(" 7 8 9", GameCanvas.fontSize) / 2 + GameCanvas.measureText(" 7 8 9".substring(0, this.selectedDigit - 6 + (this.selectedDigit - 7)), GameCanvas.fontSize);
    }
    g.setColor(0);
    g.fillRect(GameCanvas.screenWidth / 2 - 20, this.laneBaseY - 11, 40, 30);
    GameCanvas.drawText(g, " 1 2 3", this.laneBaseY - 15);
    GameCanvas.drawText(g, " 4 5 6", this.laneBaseY);
    GameCanvas.drawText(g, " 7 8 9", this.laneBaseY + 15);
    g.setColor(0);
    // Blanks a 9 by 9 square at the digit's place and redraws the digit centred there; the squares
    // on the right count matched digits.
    g.fillRect(digitX, rowY - 1 + GameCanvas.measureText(GameCanvas.bodyFont) / 2, 9, 9);
    GameCanvas.drawCenteredText(g, new StringBuffer().append("").append(this.selectedDigit).toString(), digitX, rowY);
    g.setColor(-1);
    for (int i = 0; i < this.missCount; i++) {
      g.fillRect(GameCanvas.screenWidth - (i * 6 + 16), this.laneBaseY + 15, 5, 5);
    }
  }
  /**
   * Creates a new eight-digit code when none exists. The text blinks by toggling each frame once
   * less than 2000 ms of the countdown remain; for example, a 5999 ms countdown starts blinking
   * after about 4000 ms.
   */
  private void drawCode(Graphics g) {
    if (this.codeText == null) {
      this.codeText = new StringBuffer().append("").append(randomCode()).toString();
      this.codeInput = "---------";
    }
    if (messageUntil - (GameCanvas.elapsedTime() - lastKeyTime) < 2000L)
      this.blinkOn = (!this.blinkOn);
    // While blinkOn is set, nothing is drawn for that frame, which makes the text flash.
    if (!this.blinkOn)
    {
      GameCanvas.drawText(g, this.codeText, this.laneBaseY - 6);
      GameCanvas.drawText(g, this.codeInput, this.laneBaseY + 4);
    }
  }

  private int randomCode() {
    // Eight-digit number, so codeText always has the eight characters the code game matches.
    return GameCanvas.randomRange(10000000, 99999999);
  }

  /**
   * Red below 60 and green from 60 up; state 15's power game needs every bar above 60 to succeed.
   */
  public final int barColor(int value) {
    if (value < 60) {
      return 16711680;
    }
    return 65280;
  }

  /**
   * Three bars grow to the right from x up to 100 pixels; the thick marks sit at 0, at 60 (the
   * success threshold) and at 100.
   */
  private void drawPowerBars(Graphics g) {
    int x = GameCanvas.screenWidth / 2 - 50;
    int y = GameCanvas.measureText(GameCanvas.fontSize) + 15;
    g.setColor(barColor(this.hitCounts[0]));
    g.fillRect(x, y + 2, this.hitCounts[0], 4);
    g.setColor(barColor(this.hitCounts[1]));
    g.fillRect(x, y + 8, this.hitCounts[1], 4);
    g.setColor(barColor(this.hitCounts[2]));
    g.fillRect(x, y + 14, this.hitCounts[2], 4);
    g.setColor(268435455);
    g.drawRect(x, y - 2, 100, 22);
    g.drawRect(x + 1, y - 1, 100, 22);
    g.fillRect(x, y, 3, 20);
    g.fillRect(x + 100 - 40, y, 3, 20);
    g.fillRect(x + 100, y, 3, 20);
  }

  private void drawRoad(Graphics g) {
    g.setColor(-1);
    g.drawLine(0, this.laneBaseY, GameCanvas.screenWidth, this.laneBaseY);
    // The box is halved when smallCar is set; coins are drawn only while some part of them is on
    // screen, and each lane combo point adds a small square.
    int carSize = carWidth;
    if (GameCanvas.smallCar)
      carSize = carWidth / 2;
    g.setColor(-1);
    g.drawRect(carLeft, this.laneBaseY - carSize / 2, carSize, carSize);
    for (int i = 0; i < this.laneX.length; i++)
      if ((this.laneX[i] < GameCanvas.screenWidth) && (this.laneX[i] + this.laneWidth > 0))
        drawCoin(g, this.laneX[i], this.laneY[i] - 4);
    g.setColor(-1);
    for (int i = 0; i < comboCount; i++)
      g.fillRect(i * 6 + 16, this.laneBaseY + 15, 5, 5);
  }

  /**
   * Uses the loaded coin image, anchored top-left (anchor 20), and falls back to a 6-pixel filled
   * circle with an outline.
   */
  private void drawCoin(Graphics g, int x, int y)
  {
    if (GameCanvas.coinImage != null) {
      g.drawImage(GameCanvas.coinImage, x, y, 20);
      return;
    }
    g.setColor(11167334);
    g.fillArc(x, y + 1, 6, 6, 360, 360);
    g.setColor(13260);
    g.drawArc(x, y + 1, 6, 6, 360, 360);
  }

  /**
   * Shows the countdown only while the bands are closed; the value is frozen during the
   * end-of-game second, so the shown number stops when the result is decided.
   */
  private final void drawCounter(Graphics g, boolean top)
  {
    if (screenType == 1) {
      if (!this.transitioning) {
        this.scoreShown = idleSeconds;
      }
      int w = GameCanvas.measureText("00", GameCanvas.fontSize);
      if (top) {
       GameCanvas.drawCenteredText(g, new StringBuffer().append("").append(this.scoreShown).toString(), this.laneBaseY + 3); return; }
      GameCanvas.drawTextRight(g, new StringBuffer().append("").append(this.scoreShown).toString(), w / 2 + 3, this.laneBaseY);
    }
  }

  /**
   * Fill is drawn first, so the frame and the two shading lines are painted over its edges.
   */
  private void drawBar(Graphics g, int x, int y, int w, int h, int fill, int color)
  {
    g.setColor(color);
    g.fillRect(x, y, fill, h);
    g.setColor(268435455);
   g.drawRect(x, y, w, h);
    g.drawRect(x - 1, y, w, h);
    g.drawRect(x - 1, y - 1, w + 2, h + 2);
    g.setColor(178956970);
    g.drawLine(x, y + h + 1, x + w - 2, y + h + 1);
    g.drawLine(x, y + 1, x + w - 2, y + 1);
  }

  /**
   * y counts up from the bottom of the screen, so the box top is screenHeight - y; when active,
   * the label is drawn above it at labelX.
   */
  private void drawHealthBox(Graphics g, int x, int y, int w, int h, int fill, boolean active, int labelX)
  {
    if (!active)
      g.setColor(28912);
    else {
     g.setColor(15785984);
    }
    g.fillRect(x, GameCanvas.screenHeight - y, fill, h);
    g.setColor(0);
    g.drawLine(x, GameCanvas.screenHeight - y + 1, x + w - 2, GameCanvas.screenHeight - y + 1);
    g.drawLine(x, GameCanvas.screenHeight - y + 1 + h, x + w - 2, GameCanvas.screenHeight - y + 1 + h);
    g.setColor(268435455);
    g.drawRect(x, GameCanvas.screenHeight - y, w, h);

    if (active)
      GameCanvas.drawText(g, GameCanvas.strings[80], labelX, GameCanvas.screenHeight - y - GameCanvas.measureText(GameCanvas.bodyFont) - y / 4);
  }

  public final void drawHud(Graphics g)
  {
    // Energy bars scale 0 to 100 onto panelWidth - 1 pixels. Example: with width 65, energy 3
    // gives 64 * 3 / 100 = 1, which is widened to 5 and recoloured so it stays visible; energy 0
    // draws no fill.
    int len1 = (this.panelWidth - 1) * this.racers[0].energy / 100;
    int len2 = (this.panelWidth - 1) * this.racers[1].energy / 100;
    int color1 = 15785984;
    if ((len1 > 0) && (len1 < 5)) {
      color1 = 16711680;
      len1 = 5;
    }
    drawBar(g, this.leftPanelX, this.gridTop, this.panelWidth, this.rowHeight, len1, color1);
    int color2 = 15785984;
    if ((len2 > 0) && (len2 < 5)) {
      color2 = 16711680;
      len2 = 5;
    }
    drawBar(g, this.rightPanelX, this.gridTop, this.panelWidth, this.rowHeight, len2, color2);
    int charges0 = this.racers[0].guardPoints;
    // While blinkUntil is ahead, blinkPhase flips on every HUD draw and keeps the HUD redrawing. Once
    // it passes, blinkOffset is cleared.
    if (this.racers[0].blinkUntil - System.currentTimeMillis() > 0L) {
      this.racers[0].blinkPhase = (!this.racers[0].blinkPhase);
      redrawNeeded = true;
    }
    else if (this.racers[0].blinkOffset != 0) {
      this.racers[0].blinkPhase = false;
      this.racers[0].blinkOffset = 0;
    }
    // Only racer 0's markers include the blinkOffset extra.
    if ((!this.racers[0].blinkPhase) && (this.racers[0].blinkOffset != 0)) {
      charges0 += this.racers[0].blinkOffset;
    }
    // Guard markers are 3 pixels apart: on the left they grow leftward from the panel's right
    // edge, and on the right they grow rightward from the panel's left edge.
    for (int i = 0; i < charges0; i++) {
      drawMarker(g, this.leftPanelX + this.panelWidth - 2 - i * 3, this.gridTop + this.rowHeight + 3);
    }
    byte charges1 = this.racers[1].guardPoints;
    if (this.racers[1].blinkUntil - System.currentTimeMillis() > 0L) {
      this.racers[1].blinkPhase = (!this.racers[1].blinkPhase);
      redrawNeeded = true;
    }
    else if (this.racers[1].blinkOffset != 0) {
      this.racers[1].blinkPhase = false;
      this.racers[1].blinkOffset = 0;
    }
    for (int i = 0; i < charges1; i++) {
      drawMarker(g, this.rightPanelX + i * 3, this.gridTop + this.rowHeight + 3);
    }
    // Icon x is kept at most leftPanelX on the left and at least flush with the right panel's
    // right edge on the right.
    int labelX1 = this.leftPanelX + this.panelWidth - 2 - 15 - this.racers[0].spriteSheet.getWidth();
    if (labelX1 > this.leftPanelX)
      labelX1 = this.leftPanelX;
    int labelX2 = this.rightPanelX + 15;
    if (labelX2 < this.rightPanelX + this.panelWidth - this.racers[1].spriteSheet.getWidth())
      labelX2 = this.rightPanelX + this.panelWidth - this.racers[1].spriteSheet.getWidth();
    g.drawImage(this.racers[0].spriteSheet, labelX1, this.gridTop + this.rowHeight + 3, 20);
    g.drawImage(this.racers[1].spriteSheet, labelX2, this.gridTop + this.rowHeight + 3, 20);
    int idx;
    // Round-win dots appear only in a versus match, that is not solo and not linked-unlocked:
    // green circles 10 pixels apart below each icon.
    if ((!GameCanvas.soloMode) && ((!GameCanvas.linkedMode) || (GameCanvas.lockedMode))) {
      for (idx = 0; idx < this.racers[0].stepCount; idx++) {
        g.setColor(0);
        g.drawArc(this.leftPanelX + 10 * idx, this.gridTop + this.rowHeight + 3 + this.racers[0].spriteSheet.getHeight(), 5, 5, 360, 360);
        g.setColor(46, 195, 43);
        g.fillArc(this.leftPanelX + 10 * idx, this.gridTop + this.rowHeight + 3 + this.racers[0].spriteSheet.getHeight(), 5, 5, 360, 360);
      }
      for (idx = 0; idx < this.racers[1].stepCount; idx++) {
        g.setColor(0);
        g.drawArc(this.rightPanelX + this.panelWidth - 10 * idx, this.gridTop + this.rowHeight + 3 + this.racers[1].spriteSheet.getHeight(), 5, 5, 360, 360);
        g.setColor(46, 195, 43);
        g.fillArc(this.rightPanelX + this.panelWidth - 10 * idx, this.gridTop + this.rowHeight + 3 + this.racers[1].spriteSheet.getHeight(), 5, 5, 360, 360);
      }
    }
    // damageScale, 0 to 100, is scaled onto the side box width; the enraged flag colours the box
    // and shows its label.
    int scale0 = (this.sidePanelWidth - 1) * this.racers[0].damageScale / 100;
    int scale1 = (this.sidePanelWidth - 1) * this.racers[1].damageScale / 100;
    drawHealthBox(g, this.centerLeftX, GameCanvas.measureText(GameCanvas.fontSize) + 10 + this.buttonHeight, this.sidePanelWidth, this.buttonHeight, scale0, this.racers[0].enraged, this.centerLeftX + this.sidePanelWidth - GameCanvas.measureText(GameCanvas.strings[80], GameCanvas.fontSize));

    drawHealthBox(g, this.centerRightX, GameCanvas.measureText(GameCanvas.fontSize) + 10 + this.buttonHeight, this.sidePanelWidth, this.buttonHeight, scale1, this.racers[1].enraged, this.centerRightX);

    // Each fighter's comboStage is printed as a number beside its side box on the status line.
    GameCanvas.drawTextRight(g, new StringBuffer().append("").append(this.racers[0].comboStage).toString(), this.centerLeftX - 8, this.statusY - 2);

    GameCanvas.drawTextRight(g, new StringBuffer().append("").append(this.racers[1].comboStage).toString(), this.centerRightX + this.sidePanelWidth + 3, this.statusY - 2);
  }

  public final void drawMarker(Graphics g, int x, int y) {
    g.setColor(16711680);
    g.fillRect(x, y, 2, 5);
    g.setColor(0);
    g.drawLine(x, y + 5 + 1, x + 2, y + 5 + 1);
  }

  /**
   * While either racer is in a special, the screen is blanked and track and HUD are skipped.
   * redrawNeeded is set so the next normal frame repaints everything.
   */
  private final void drawField(Graphics g, boolean force) {
    // A shake or state 16 forces the track and HUD to be repainted, since the image moves or the
    // result screen needs it.
    if ((shakeStart != 0L) || (currentState == 16))
      force = true;
    boolean skip = false;
    if (!practiceMode) {
      if ((!this.racers[0].inSpecial()) && (!this.racers[1].inSpecial()))
      {
        // Without a pending full redraw, only states 0, 16 and 15 refill the strip below the track
        // image each frame.
        if (redrawNeeded)
          drawBackground(g, force);
        else if ((currentState == 0) || (currentState == 16) || (currentState == 15))
        {
          g.setColor(GameCanvas.bottomColors[this.mode]);
          int bottom = GameCanvas.screenHeight - (GameCanvas.screenHeight / 2 + this.stageImage.getHeight() / 2) + 5 - GameCanvas.measureText(GameCanvas.fontSize) * 5;
          g.fillRect(0, GameCanvas.screenHeight / 2 + this.stageImage.getHeight() / 2, GameCanvas.screenWidth, bottom);
        }
      }
      else
      {
       skip = true;
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
    } else {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      redrawNeeded = true;
    }

    // Track and HUD are painted only on a forced, non-special, non-practice frame; after a blank
    // special frame, a full redraw is requested for the next one.
    if ((!skip) && (force) && (!practiceMode)) {
      drawTrackImage(g);

      drawHud(g);
    }
    else if (skip) {
     redrawNeeded = true;
   }
    drawScene(g, skip, true, false);
  }

  /**
   * Unless the bands are fully open, this draws the bands and skips the HUD and clock; practice
   * mode ignores screenType.
   */
  public final void drawScene(Graphics g, boolean skipOverlays, boolean drawOverlays, boolean forceRepaint)
  {
    if ((screenType != 0) && (!practiceMode)) {
      drawTransition(g, forceRepaint);
      return;
    }
    if (drawOverlays)
      drawOverlay(g, skipOverlays);
  }

  /**
   * Each colour fill overlaps the image edge by shakeAmplitude, so no gap shows while the image
   * shifts during a shake.
   */
  private final void drawBackground(Graphics g, boolean forceRepaint)
  {
    g.setColor(GameCanvas.topColors[this.mode]);
    int top = GameCanvas.screenHeight / 2 - this.stageImage.getHeight() / 2 + shakeAmplitude + 15;
    g.fillRect(0, 0, GameCanvas.screenWidth, top);

    g.setColor(GameCanvas.bottomColors[this.mode]);
    top = GameCanvas.screenHeight / 2 + this.stageImage.getHeight() / 2 - shakeAmplitude;
    int bottom = GameCanvas.screenHeight / 2 - this.stageImage.getHeight() / 2;
    g.fillRect(0, top, GameCanvas.screenWidth, bottom);
  }

  /**
   * The HUD redraws when asked or while either fighter is enraged; the request is cleared only if
   * the track image fits the screen height, so a taller image keeps the HUD redrawn every frame.
   */
  private final void drawOverlay(Graphics g, boolean skipOverlays)
  {
    if ((redrawNeeded) || (this.racers[0].enraged) || (this.racers[1].enraged)) {
      if ((!practiceMode) && (this.stageImage.getHeight() <= GameCanvas.screenHeight))
        redrawNeeded = false;
      drawHud(g);
    }
    if (!practiceMode)
      AssetLoader.drawClock(g, skipOverlays);
  }

  public final void drawTrackImage(Graphics g)
  {
    // Centred vertically and moved by the current shake offset; anchor 20 is top-left.
    g.drawImage(this.stageImage, 0, GameCanvas.screenHeight / 2 - this.stageImage.getHeight() / 2 + shakeOffset, 20);
  }

  public final void drawTransition(Graphics g, boolean forceRepaint)
  {
    // Closing moves each band 4 pixels per frame until bottomY reaches panelMid + 13 and topY
    // panelHalf + 15. Example: with a height of 208 from fully open, the bottom stops at 168 after
    // 10 frames and the top at 68 after 17, and the mode then becomes 1.
    if (screenType == 2) {
      boolean doneA = false;
      boolean doneB = false;
      if (this.bottomY > panelMid + 13) {
        this.bottomY -= 4;
      } else {
        doneA = true;
      }if (this.topY < panelHalf + 15) {
        this.topY += 4;
      } else {
        doneB = true;
      }
      if ((doneA) && (doneB)) {
        setScreenMode((byte)1);
      }
    } else if (screenType == 4) {
      redrawNeeded = true;
      if ((this.topY < 0) && (this.bottomY > GameCanvas.screenHeight))
        setScreenMode((byte)0);
      else {
        this.bottomY += 4;
        this.topY -= 4;
      }
    }
    if ((screenType == 1) || (screenType == 4) || (screenType == 2)) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, this.topY);

      // When drawn inside the closed-band clip, only the top band is painted.
      if (!forceRepaint)
        g.fillRect(0, this.bottomY, GameCanvas.screenWidth, GameCanvas.screenHeight - this.bottomY);
    }
  }

  /**
   * Starts the intro with the bands already closed near the fighter area, so its first text steps
   * appear letterboxed.
   */
  private void beginIntro()
  {
    this.topY = (10 + panelHalf);
    this.bottomY = (panelMid + 15);
    setScreenMode((byte)1);
  }

  /**
   * Called when the bands finish moving. On closing (1) in a mini-game it starts the countdown:
   * 5999 ms gives 5 seconds, 10999 gives 10 for the lane game and 8999 gives 8 for the power game.
   */
  public static final void handleEvent(int code)
  {
    if (((currentState == 11) || (currentState == 14) || (currentState == 12)) && (code == 1))
    {
      startIdleTimer(5999);
    } else if ((currentState == 15) && (code == 1)) {
      // Entering the state 15 games also stamps the time the digit pad uses for its 2500 ms digit
      // timeout.
      instance.lastActionTime = GameCanvas.elapsedTime();
      switch (instance.currentSubtype) {
      case 0:
        startIdleTimer(10999); break;
      case 3:
        startIdleTimer(8999); break;
      default:
        startIdleTimer(5999); break;
      }

    }

    if (code == 0)
      instance.balanceOpened = false;
  }

  /**
   * Returns null when no instance exists; any argument other than racers[0] gets racers[0] back.
   */
  public static final Fighter getOtherRacer(Fighter r)
  {
    if (instance == null) return null;
    if (instance.racers[0] == r) return instance.racers[1];
    return instance.racers[0];
  }

  public final void update()
  {
    // A change between appliedKey and heldKey means a release, a new press, or both. Example: 54
    // is pressed, so 54 is handled; 52 is pressed before release, so 54 is applied as a release
    // and then 52 is handled; release sends 52 to applyKey on a later update.
    try {
      if (appliedKey != heldKey)
      {
        if (-1 != appliedKey) {
          applyKey(appliedKey);
          appliedKey = -1;
        }
        if (-1 != heldKey) {
          handleKey(heldKey);
        }
        appliedKey = heldKey;
      }

      // Tutorial input: pause key 6 opens the menu, and only the key in column 1 of the current
      // row moves the script on.
      if ((practiceMode) && (this.actionPending)) {
        this.actionPending = false;

        if ((this.pendingKey == 6) && (!GameCanvas.paused)) {
          GameCanvas.setTimer(true);
          return;
        }

        if (this.pendingKey == this.sequence[sequenceStep][1]) {
          if (sequenceStep == 13) {
            this.racers[0].chargeStart = System.currentTimeMillis();
            this.racers[0].chargingHeavy = true;
            return;
          }

          if (sequenceStep == 15) {
            this.racers[1].setState((byte)15);
          }
          // Fighter 1's hit flag is cleared on every correct tutorial key, before any scripted
          // move.
          this.racers[1].hitFlag = false;
          // When racer 0 is idle (flag 0) and the row has a state, that state is played.
          // Some steps also script racer 1's reaction.
          if ((this.racers[0].flag == 0) && (this.sequence[sequenceStep][2] != -1)) {
            // On step 13, key 54 with a hitStreak under 6 skips the row state and takes the branch
            // below, which adds combo damage and a streak point.
            if ((this.pendingKey != 54) || (this.racers[0].hitStreak >= 6) || (sequenceStep != 13)) {
              this.racers[0].setState((byte)this.sequence[sequenceStep][2]);
              if ((sequenceStep == 4) || (sequenceStep == 5)) {
                this.racers[1].addCombo(20);
                this.racers[1].onHitRecovery();
              }
              if ((this.pendingKey == 52) && ((sequenceStep == 7) || (sequenceStep == 15))) {
                this.racers[1].setState((byte)4);
              } else if ((this.pendingKey == 54) && (sequenceStep == 11)) {
                if (this.racers[0].comboStage == 0) {
                  this.racers[0].addComboDamage(20);
                }
                else {
                  if (sequenceStep > 14) {
                    sequenceStep = (byte)(sequenceStep + 1);
                  }
                  this.racers[0].hitStreak = 0;
                }
              }
              if ((sequenceStep == 14) || (sequenceStep == 15)) {
                sequenceStep = (byte)(sequenceStep + 1); }
              return;
            }
            this.racers[0].addComboDamage(20);
            this.racers[0].hitStreak += 1;
            this.racers[1].addCombo(5);
            this.racers[1].onHitRecovery();
            this.racers[0].setState((byte)4);
          }
          if (sequenceStep == 6) {
            this.racers[0].setState((byte)10);
            sequenceStep = (byte)(sequenceStep + 1);
          }

          // Steps 5, 8, 10 and every step past 13 advance here; on the last row the tutorial ends,
          // practice mode is switched off and the game enters state 48.
          if ((sequenceStep == 5) || (sequenceStep == 8) || (sequenceStep == 10) || (sequenceStep > 13)) {
            if (sequenceStep >= instance.sequence.length - 1) {
              GameCanvas.matchOver = true;
              sequenceStep = 0;
              practiceMode = false;
              GameCanvas.showResult = false;
              GameCanvas.instance.enterState(48, false);
            } else {
              sequenceStep = (byte)(sequenceStep + 1);
            }
          }
        } else if (!GameCanvas.paused) {
          return;
        }
      } else if ((practiceMode) && (sequenceStep == 15)) {
        // On tutorial step 15, fighter 0's energy is held at 100 even when no key arrives.
        this.racers[0].energy = 100;
      }

      if (!GameCanvas.paused) {
        long now = GameCanvas.elapsedTime();
        // When behind schedule, missed frames are dropped and the sleep is 1 ms. Example: now 1000
        // and nextFrameAt 1050 sleeps 50 ms and then sets the next frame to 1130.
        if (now > this.nextFrameAt) {
          this.nextFrameAt = (now + 1L);
        }
        Thread.yield();
        Thread.sleep(this.nextFrameAt - now);
        this.nextFrameAt += this.framePeriod;

        if (this.racers != null) {
          // Tutorial step 6 keeps fighter 0 in state 7 on every frame.
          if ((this.racers[0].flag != 7) && (sequenceStep == 6) && (practiceMode)) {
            this.racers[0].setState((byte)7);
          }
          // The state machine and its clocks run only outside practice: the round clock in state 0
          // and the countdown in the mini-game states.
          if (!practiceMode) {
            tickState();

            if (currentState == 0)
              tickDecay();
            else if ((currentState == 11) || (currentState == 15) || (currentState == 14) || (currentState == 12))
            {
              tickIdle();
            }
          }
          // Fighters freeze during mini-games 11, 14 and 15; the balance game, 12, still animates
          // them.
          if (!inAttackGame()) {
            updateRacerAnims();
          }

          leftIndicator.nextFrame();
          rightIndicator.nextFrame();
        }
      }
      // The 54 count is zeroed after tickState has used it, so each update's pump step counts only
      // that update's presses. Any Throwable thrown during the tick, including from the sleep,
      // ends the update early and is ignored.
      actionCount = 0;
     } catch (Throwable e) {
}
    
       if (GameCanvas.debugMode) {}
    
  }

  public final void tickIdle()
  {
    // While the countdown runs, idleSeconds drops by one per real second; at zero or below, idle
    // is set and tickState times out the mini-game.
    if ((!idle) && (this.nextIdleTick < System.currentTimeMillis())) {
      idleSeconds -= 1;
      this.nextIdleTick = (System.currentTimeMillis() + 1000L);
    }
    if (idleSeconds <= 0)
      idle = true;
  }

  public final void tickDecay()
  {
    // The clock drops by one per second unless it reads 99, which holds it still. Example: from 60
    // it reaches 0 after about 60 seconds, and the round ends in state 5.
    if (this.nextDecayAt < System.currentTimeMillis()) {
      if (this.decayPoints != 99L) {
        this.decayPoints -= 1L;
      }
      this.nextDecayAt = (System.currentTimeMillis() + 1000L);
    }
    if (this.decayPoints <= 0L) {
      this.decayPoints = 0L;
      currentState = 5;
     }
  }

  /**
   * A racer animates only while the other is not in a special, except for the listed pending or
   * action states. In state 16 the frames advance without update().
   */
  public final void updateRacerAnims() {
    // Fighter 0 advances only while fighter 1 is not in a special, unless fighter 0's pendingState
    // is 3 or 52; fighter 1 advances while fighter 0 is not in a special or its own flag is 12.
    if ((!this.racers[1].inSpecial()) || (this.racers[0].pendingState == 3) || (this.racers[0].pendingState == 52))
     if ((practiceMode) || (currentState == 0) || (currentState == 16))
      {
        if (currentState == 16)
          this.racers[0].animate();
      else
        this.racers[0].update();
      }
    if ((!this.racers[0].inSpecial()) || (this.racers[1].flag == 12))
      if ((practiceMode) || (currentState == 0) || (currentState == 16))
      {
        if (currentState == 16)
          this.racers[1].animate();
        else
          this.racers[1].update();
      }
  }

  public final void drawStatus(Graphics g)
  {
    switch (currentState) {
    case 2:
      // Intro steps in order: mode title, the two names joined by " V ", each fighter's intro line
      // (the linked set for fighter 1 in linked mode), the round number, then two fixed messages.
      switch (subState) {
      case 0:
      case 1:
        GameCanvas.drawTextRight(g, GameCanvas.modeTitles[this.mode], 2, panelHalf - GameCanvas.measureText(GameCanvas.bodyFont) - 10);
        return;
      case 2:
        GameCanvas.drawCenteredText(g, new StringBuffer().append(GameCanvas.playerNames[this.racers[0].fighterIndex]).append(" V ").append(GameCanvas.playerNames[this.racers[1].fighterIndex]).toString(), panelHalf - GameCanvas.measureText(GameCanvas.bodyFont) - 10);
        return;
      case 3:
        GameCanvas.drawText(g, GameCanvas.introLines[this.racers[0].fighterIndex], 0, 0, GameCanvas.screenWidth);
        return;
      case 4:
      {
        String line = GameCanvas.introLines[this.racers[1].fighterIndex];
        if (GameCanvas.linkedMode) {
          line = GameCanvas.linkedIntroLines[this.racers[1].fighterIndex];
        }
        int x = GameCanvas.screenWidth - GameCanvas.measureText(line, GameCanvas.bodyFont);
        if (x < 0) {
          x = 0;
        }
        GameCanvas.wrapText(line, 0, GameCanvas.screenWidth, GameCanvas.bodyFont);
        GameCanvas.drawText(g, line, x, 0, GameCanvas.screenWidth);
        return;
      }
      case 5:
        GameCanvas.drawCenteredText(g, new StringBuffer().append(GameCanvas.strings[22]).append(" ").append(this.level).toString(), panelHalf - GameCanvas.measureText(GameCanvas.bodyFont) - 10);
        return;
      case 6:
        GameCanvas.drawCenteredText(g, GameCanvas.strings[23], panelHalf - GameCanvas.measureText(GameCanvas.bodyFont) - 10);
        return;
      case 7:
        GameCanvas.drawCenteredText(g, GameCanvas.strings[24], panelHalf - GameCanvas.measureText(GameCanvas.bodyFont) - 10);
        return;
      default:
        return;
      }
    case 7:
      GameCanvas.drawCenteredText(g, GameCanvas.strings[38], GameCanvas.screenHeight / 2 - GameCanvas.measureText(GameCanvas.bodyFont) - 10);
      break;
    case 9:
      GameCanvas.drawCenteredText(g, GameCanvas.strings[39], GameCanvas.screenHeight / 2 - GameCanvas.measureText(GameCanvas.bodyFont) - 10);
      return;
    // The state 16 message depends on how the round ended: full energy for fighter 0 picks
    // strings[128], an expired clock picks strings[129], and anything else strings[127].
    case 16:
    {
      String message = GameCanvas.strings[127];
      if (this.racers[0].energy == 100) {
        message = GameCanvas.strings[128];
      } else if (this.decayPoints == 0L) {
        message = GameCanvas.strings[129];
      }
      GameCanvas.drawCenteredText(g, message, GameCanvas.screenHeight / 2 - GameCanvas.measureText(GameCanvas.bodyFont) - 10);
      return;
    }
    default:
      break;
    }
  }

  public final void tickState() {
    if (currentState != 0)
    {
      // An action press seen while the bands are closed becomes fireHeld; pendingState is set to
      // -1000 so the same press is not read twice.
      if ((screenType == 1) && (this.racers[0].pendingState == 54)) {
        fireHeld = true;
        this.racers[0].pendingState = -1000;
      }
     switch (currentState) {
      case 11:
        if ((!practiceMode) && (fireHeld) && (!this.transitioning)) {
          // Each fire adds hitStep * (actionCount + 1) to the pump. When that add reaches the bar
          // width, the one-second success timer starts; the add still happens, and the bar draw
          // caps it. Example: width 85, at 80 with step 6 reaches 86.
          if (this.racers[0].pendingAction + GameCanvas.hitStep >= this.panelWidth + 20) {
            this.transitioning = true;
            this.transitionStart = System.currentTimeMillis();
           this.transitionOk = true;
          }
          this.racers[0].pendingAction += GameCanvas.hitStep * (actionCount + 1);

          this.racers[0].setPendingState(35);
        }
        fireHeld = false;
     // After a second the combo stage is copied to comboTimer, the bands reopen, play returns to
     // state 0, fighter 0 gets state 15 on success, and the combo is cleared either way.
     if ((this.transitioning) && (System.currentTimeMillis() - this.transitionStart > 1000L)) {
          this.racers[0].comboTimer = this.racers[0].comboStage;
          this.selectedDigit = -100; this.missCount += 1;
          setScreenMode((byte)4);
           setScreen((byte)0);
          if (this.transitionOk) {
            this.racers[0].setState((byte)15);
          }
          resetPlayerCombo();
          this.transitioning = false;
        }
        break;
      case 14:
        if ((fireHeld) && (!this.transitioning)) {
          this.transitioning = true;
          this.transitionStart = System.currentTimeMillis();
          // Success needs both coins inside the box horizontally. Example: with a width of 240 and
          // targetSize 40, the box spans 100 to 140, and coin x is 70 plus the offset, so each
          // offset must be between 30 and 70.
          if ((GameCanvas.screenWidth / 2 - 50 + this.targetX > GameCanvas.screenWidth / 2 - this.targetSize / 2) && (GameCanvas.screenWidth / 2 - 50 + this.targetX < GameCanvas.screenWidth / 2 + this.targetSize / 2) && (GameCanvas.screenWidth / 2 - 50 + this.targetY > GameCanvas.screenWidth / 2 - this.targetSize / 2) && (GameCanvas.screenWidth / 2 - 50 + this.targetY < GameCanvas.screenWidth / 2 + this.targetSize / 2))
          {
            // Both outcomes return at once, skipping the rest of tickState, including the
            // pendingState clear at its end.
            this.transitionOk = true; return;
          }
          this.transitionOk = false; return;
        }

        if ((this.transitioning) && (System.currentTimeMillis() - this.transitionStart > 1000L)) {
          if (this.transitionOk) {
            setScreenMode((byte)4);
            setScreen((byte)0);
            this.racers[0].setState((byte)16);
          }
          else {
            failMiniGame();
          }
          this.transitioning = false;
        }
        break;
      default:
        break;
      }
    }

   // Frames are counted for a second and then published as fpsShown.
   if (this.gridVisible)
      if (GameCanvas.elapsedTime() - this.lastPollTime > 1000L) {
        this.fpsShown = this.frameCounter;
        this.frameCounter = 0;
        this.lastPollTime = GameCanvas.elapsedTime();
      } else {
        this.frameCounter += 1;
      }
    if (this.resetPending) {
      resetAll();
      this.resetPending = false;
    }

    // Example with amplitude 6: the offset runs 5, 10 (reverse), 5, 0, -5, -10 (reverse), and so
    // on, until the duration passes; the stop then requests a full redraw and recentres the image.
    if ((shakeStart != 0L) && (GameCanvas.elapsedTime() - shakeStart < shakeDuration)) {
      if (shakeRight) {
        shakeOffset += 5;
        if (shakeOffset > shakeAmplitude)
          shakeRight = false;
      }
      else {
        shakeOffset -= 5;
        if (shakeOffset < -shakeAmplitude)
          shakeRight = true;
      }
    }
    else if (shakeStart != 0L) {
      redrawNeeded = true;
      shakeStart = 0L;
      shakeOffset = 0;
    }

    if ((currentState == 11) || (currentState == 15) || (currentState == 14) || (currentState == 12))
    {
      // Countdown expiry with the bands closed ends the game. For balance, surviving the time
      // reopens the bands and plays effect 1 on fighter 0; the other games start a failing
      // one-second transition instead.
      if ((!GameCanvas.paused) && (!this.transitioning) && (idle) && (screenType == 1)) {
        if (currentState == 12) {
          this.racers[0].flag = 0;
          this.racers[1].clearState();
          setScreenMode((byte)4);
          setScreen((byte)0);
          this.dragOffset = 0;
          this.swayAngle = 0;
          this.swayVelocity = 0;
          this.codeText = null;
          startEffect((byte)1, this.racers[0], this.racers[0].posX, this.racers[0].posY);
        }
        else {
          this.transitioning = true;
          this.transitionStart = System.currentTimeMillis();
          this.transitionOk = false;
          this.pendingPaint = true;
        }
      } else if ((this.pendingPaint) && (!this.transitionOk) && (this.transitioning) && (System.currentTimeMillis() - this.transitionStart > 1000L))
      {
        failMiniGame();
        this.transitioning = false;
        this.pendingPaint = false;
      }

    }

    switch (currentState) {
    case 0:
      return;
    // Intro: steps 0 to 4 play letterboxed, 2 seconds each; at step 5 the bands open, and after
    // step 7 the game goes through state 3 to the fight in state 0. Leaving states 2 or 5 through
    // setScreen sets the step to 5, so later rounds skip the names.
    case 2:
      resetAll();
      switch (subState) {
      case 0:
        this.flashing = true;
        break;
      case 7:
        if ((currentState == 2) && (System.currentTimeMillis() - stateEnteredAt > 2000L)) {
          subState = 0;
          setScreen((byte)3);
          this.flashing = false;
        }
        this.racers[0].pendingState = -10000;
        return;
      default:
        break;
      }
      if ((subState >= 5) && (screenType == 1)) {
        setScreenMode((byte)4);
      }
      else if (System.currentTimeMillis() - stateEnteredAt > 2000L) {
        subState = (byte)(subState + 1);
        stateEnteredAt = System.currentTimeMillis();
      }
      break;
    case 3:
      setScreen((byte)0);
      break;
    case 5:
      // The fighter with more energy wins the round, and a tie counts for fighter 1.
      if (this.racers[0].energy > this.racers[1].energy) {
        this.level += 1;
        this.racers[0].stepCount += 1;
      } else {
        this.level += 1;
        this.racers[1].stepCount += 1;
      }
      setScreen((byte)16);
      this.flashing = true;
      stateEnteredAt = System.currentTimeMillis();
      break;
    case 7:
    case 9:
      // After 3 seconds: in a versus match the next round starts while neither fighter has more
      // than one round, for example at 1 to 0. In solo or linked-unlocked play it continues only
      // while both are still at 0. Otherwise state 13 shows results.
      if (System.currentTimeMillis() - stateEnteredAt > 3000L) {
        if ((this.racers[0].stepCount <= 1) && (this.racers[1].stepCount <= 1) && ((this.racers[0].stepCount != 1) && (this.racers[1].stepCount != 1) || (!GameCanvas.soloMode) && ((!GameCanvas.linkedMode) || (GameCanvas.lockedMode))))
        {
          subState = 5;
          stateEnteredAt = GameCanvas.elapsedTime();
          setScreen((byte)2);
          break;
        }
        setScreen((byte)13);
      }
      break;
    case 11:
      if ((this.racers[0].pendingAction > 0) && (!this.transitioning)) {
        // The pump drains by 2 per tick while nothing is being resolved.
        this.racers[0].pendingAction -= 2;
      }
      break;
    case 12:
    {
      if (screenType == 1) {
        // Holding key 52 or 3 moves the coin 5 pixels left per tick, and 53 or 4 moves it 5 right;
        // release clears pendingKey.
        if ((this.pendingKey != 52) && (this.pendingKey != 3)) {
          if ((this.pendingKey == 53) || (this.pendingKey == 4))
            this.dragOffset += 5;
        } else {
          this.dragOffset -= 5;
        }
        if (Math.abs(this.swayAngle) > this.swayLimit) {
          setScreenMode((byte)4);
          setScreen((byte)0);
          this.dragOffset = 0;
          this.swayAngle = 0;
          this.swayVelocity = 0;
           this.racers[0].setState((byte)0);
          this.racers[1].setState((byte)0);
          this.racers[0].onHitRecovery();
          break;
        }
        // Integration example: with dragOffset 5, velocity becomes 15 and the angle 45 on the
        // first tick, then 30 and 135, so any held offset soon passes the limit. Random drift of
        // -4 to 4 moves the coin each tick.
        int force = this.dragOffset;
        this.swayVelocity += force * this.physicsScale;
        this.swayAngle += this.swayVelocity * this.physicsScale;
        int drift = GameCanvas.randomRange(-4, 4);
        this.dragOffset += drift;
      }
      break;
    }
    case 13:
      if (System.currentTimeMillis() - stateEnteredAt > 3000L) {
        GameCanvas.showResult = false;
        // After 3 seconds, fighter 0 loses if it has fewer rounds, or less energy in solo mode;
        // the second argument is false for a loss and true otherwise.
        if (((GameCanvas.soloMode) && (this.racers[0].energy < this.racers[1].energy)) || (this.racers[0].stepCount < this.racers[1].stepCount))
        {
          GameCanvas.instance.showResults(false, false, (byte)this.racers[0].fighterIndex, true, computeScore(), this.racers[0].energy, this.racers[1].energy);
          break;
        }
        GameCanvas.instance.showResults(false, true, (byte)this.racers[0].fighterIndex, true, computeScore(), this.racers[0].energy, this.racers[1].energy);
      }
      break;
    case 14:
      if ((!fireHeld) && (!this.transitioning)) {
        // Each coin bounces inside 0 to 100 and takes a new random speed from 8 to 19 when its
        // next step would leave that range; both freeze once the player fires.
        if ((this.targetX + this.targetVelocityX >= 100) || (this.targetX + this.targetVelocityX <= 0)) {
          int speed = GameCanvas.randomRange(8, 19);
          if (this.targetVelocityX > 0)
            this.targetVelocityX = -speed;
          else {
            this.targetVelocityX = speed;
          }
        }
        if ((this.targetY + this.targetVelocityY >= 100) || (this.targetY + this.targetVelocityY <= 0))
        {
          int speed = GameCanvas.randomRange(8, 19);
          if (this.targetVelocityY > 0)
            this.targetVelocityY = -speed;
          else {
            this.targetVelocityY = speed;
          }
        }
        this.targetX += this.targetVelocityX;
        this.targetY += this.targetVelocityY;
      }
      break;
    case 15:
      if (!this.transitioning) {
        switch (this.currentSubtype) {
        case 0:
        {
          int hit = 0;
          // On fire, the first unclaimed coin on the base line strictly inside the box's x range
          // is claimed, and setting i to the length ends the loop after one claim. Example: with
          // carLeft 5 and carWidth 15, a coin spawned at 240 is claimable at x 10.
          for (int i = 0; i < this.laneX.length; i++) {
            int py = this.laneY[i];
            if (fireHeld) {
              if (GameCanvas.coinImage != null)
                this.laneWidth = GameCanvas.coinImage.getWidth();
              if ((!this.laneActive[i]) && ((this.laneX[i] > carLeft) || ((GameCanvas.smallCar) && (this.laneX[i] > 0))) && (this.laneX[i] < carLeft + carWidth) && (this.laneY[i] == this.laneBaseY))
              {
                this.laneActive[i] = true;
                hit = 1; }
            }
            // Any slot not parked at -100 moves left 10 per tick, and it is freed once past -10.
            if ((this.laneX[i] != -100) || ((this.laneX[i] > -10) && (this.laneX[i] <= GameCanvas.screenWidth)))
              this.laneX[i] -= 10;
            if ((py > GameCanvas.screenHeight) || (this.laneX[i] < -10)) {
              this.laneX[i] = -100;
              this.laneY[i] = this.laneBaseY;
              this.laneActive[i] = false;
            }
            if (hit != 0) {
              i = this.laneX.length;
            }
          }
          // A claim adds one combo point, and a fire that claims nothing takes one back; five
          // points start the success timer.
          if (hit != 0) {
            comboCount = (byte)(comboCount + 1);
          }
          else if ((fireHeld) && (comboCount > 0)) {
            comboCount = (byte)(comboCount - 1);
          }

          fireHeld = false;
          this.racers[0].onAnimEvent(54);
          // Spawns reuse the highest free slot, or slot 0 when none is free, at most once every
          // 300 ms, and only when randomPercent returns more than 20.
          int spawnIdx = 0;
          for (int i = 0; i < this.laneX.length; i++) {
            if (this.laneX[i] == -100)
              spawnIdx = i;
          }
          if (GameCanvas.elapsedTime() - this.lastSpawnTime > 300L) {
            if (GameCanvas.randomPercent() > 20) {
              this.laneX[spawnIdx] = GameCanvas.screenWidth;
            }
           this.lastSpawnTime = GameCanvas.elapsedTime();
          }
          if (GameCanvas.elapsedTime() - this.lastSpawnTime > 300L) {
            this.laneX[spawnIdx] = GameCanvas.screenWidth;
            this.lastSpawnTime = GameCanvas.elapsedTime();
          }
          if (comboCount > 4) {
            this.transitioning = true;
            this.transitionStart = System.currentTimeMillis();
            this.transitionOk = true;
          }
          break;
        }
        case 1:
        {
          int digit = keyToDigit(this.lastKey);
          // A matching digit is written at codeIndex and the dashes are trimmed back to eight
          // characters. Example: code "40517283" with '4' typed gives "4-------". After the first
          // digit, any other key starts a failing transition.
          if ((!this.transitioning) && (this.codeInput != null) && (this.codeText != null) && (this.codeText.charAt(this.codeIndex) == new StringBuffer().append("").append(digit).toString().charAt(0)))
          {
            String prefix = this.codeInput.substring(0, this.codeIndex);
            this.codeInput = new StringBuffer().append(prefix).append(digit).append("-------").toString();
            this.codeInput = this.codeInput.substring(0, 8);
            if (this.codeIndex < 8)
              this.codeIndex += 1;
            this.lastKey = 0;
          }
          else if ((!this.transitioning) && (this.lastKey != 0) && (this.codeIndex > 0)) {
            this.transitioning = true;
            this.transitionStart = System.currentTimeMillis();
            this.transitionOk = false;
          }
          // All eight digits matched shows the full code and starts the success timer.
          if ((this.codeIndex == 8) && (!this.transitioning)) {
            this.codeInput = this.codeText;
            this.transitioning = true;
            this.transitionStart = System.currentTimeMillis();
            this.transitionOk = true;
          }
          break;
        }
        case 2:
          if ((!this.transitioning) && (this.missCount >= 5)) {
            this.transitioning = true;
            this.transitionStart = System.currentTimeMillis();
            this.transitionOk = true;
          }
          // A matching press counts one hit and clears the digit. A new random digit from 1 to 9
          // is drawn when none is shown or after 2500 ms; lastKey is set to -1 so the old press
          // cannot match it.
          if (this.transitioning) break; if (keyToDigit(this.lastKey) == this.selectedDigit) {
            this.selectedDigit = -100;
            this.missCount = (byte)(this.missCount + 1);
          }
          if ((this.selectedDigit != -100) && (GameCanvas.elapsedTime() - instance.lastActionTime <= 2500L)) break; this.selectedDigit = (byte)GameCanvas.randomRange(1, 9);
          instance.lastActionTime = GameCanvas.elapsedTime();
          this.lastKey = -1;
          break;
        case 3:
          if (!this.transitioning) {
            // A bar at zero or below, or one not yet started, gets a new rising speed of 14 to 20;
            // one at 100 reverses. Bars are capped at 100 and may dip below zero for one tick.
            for (int i = 0; i < this.hitSpeeds.length; i++) {
              if ((this.hitSpeeds[i] == 0) || (this.hitCounts[i] <= 0))
                this.hitSpeeds[i] = GameCanvas.randomRange(14, 20);
              else if (this.hitCounts[i] >= 100)
              {
                this.hitSpeeds[i] = (-this.hitSpeeds[i]);
              }
              if (this.hitCounts[i] + this.hitSpeeds[i] > 100)
                this.hitCounts[i] = 100;
              else {
                this.hitCounts[i] += this.hitSpeeds[i];
              }
            }
            // Firing freezes the bars; success needs all three above 60.
            if (fireHeld) {
              this.transitioning = true;
              this.transitionStart = System.currentTimeMillis();
              if ((this.hitCounts[0] > 60) && (this.hitCounts[1] > 60) && (this.hitCounts[2] > 60))
                this.transitionOk = true;
              else
                this.transitionOk = false;
            }
          }
          fireHeld = false;
          break;
        default:
          break;
        }
      }

      // Success sends fighter 0 to state 17 and resets the code, digit-pad and lane games for the
      // next time.
      if ((this.transitioning) && (System.currentTimeMillis() - this.transitionStart > 1000L)) {
        if (this.transitionOk) {
          setScreenMode((byte)4);
          setScreen((byte)0);
          this.racers[0].setState((byte)17);
          this.codeIndex = 0;
          this.codeInput = "-------";
          this.codeText = null;
          this.selectedDigit = -100; this.missCount = 0;
          resetLanes();
        }
        else {
          failMiniGame();
        }
        this.transitioning = false;
      }

      break;
    case 16:
      // After 3 seconds the next round starts under the same rule as states 7 and 9, or the winner
      // screen (7 for fighter 0, 9 otherwise) plays with track 2.
      if (System.currentTimeMillis() - stateEnteredAt > 3000L) {
        if ((this.racers[0].stepCount <= 1) && (this.racers[1].stepCount <= 1) && ((this.racers[0].stepCount != 1) && (this.racers[1].stepCount != 1) || (!GameCanvas.soloMode) && ((!GameCanvas.linkedMode) || (GameCanvas.lockedMode))))
        {
          setScreen((byte)2);
        }
        else if (this.racers[0].stepCount > this.racers[1].stepCount) {
          setScreen((byte)7);
          AssetLoader.playTrack(2);
        }
        else {
          setScreen((byte)9);
          AssetLoader.playTrack(2);
        }
        stateEnteredAt = System.currentTimeMillis();
      }
      break;
    default:
      break;
    }
    // Clearing pendingState each tick means an action key is read on one tick only; state 0
    // returns earlier and does not clear it.
    this.racers[0].pendingState = -10000;
  }

  /**
   * Each bonus is kept in a Fighter static for the results screen. For example, 4 hits give 200,
   * energy 80 gives 8000, 20 clock points give 1000, one guard point gives 2500, and full energy
   * adds 10000.
   */
  public final int computeScore() {
    int total = Fighter.specialBonus;
    Fighter.hitBonus = 50 * this.racers[0].hitCount;
    total += Fighter.hitBonus;
    Fighter.energyBonus = this.racers[0].energy * 100;
    total += Fighter.energyBonus;
    Fighter.timeBonus = (int)(this.decayPoints * 50L);
    total += Fighter.timeBonus;
    Fighter.guardBonus = this.racers[0].guardPoints * 2500;
    total += Fighter.guardBonus;
    Fighter.perfectBonus = 0;
    if (this.racers[0].energy == 100) {
      Fighter.perfectBonus = 10000;
      total += 10000;
    }
    return total;
  }

  /**
   * The balance game, state 12, is not counted here, so fighters still animate during it.
   */
  public final boolean inAttackGame() {
    if ((currentState == 15) || (currentState == 14) || (currentState == 11)) return true;
    return false;
  }

  /**
   * Outside the menu, presses wait in heldKey until the next update(). In the menu, and for
   * pause (6), they are handled at once and any held key is released first.
   */
  public final void keyPressed(int key) {
    if (GameCanvas.paused) {
      if (-1 != appliedKey) {
        applyKey(appliedKey);
      }
      heldKey = -1;
      appliedKey = -1;
      handleKey(key);
      return;
    }
    if (6 == key) {
      heldKey = -1;
      appliedKey = -1;
      handleKey(key);
      return;
    }
    heldKey = key;
  }

  /**
   * Runs one key press: remaps 4 and 3 outside pause, advances the tutorial flag, handles pause
   * and menu keys, follows the key sequence, and finally passes the key to fighter 0.
   */
  private void handleKey(int code)
  {
    try {
      if ((code == 4) && (!GameCanvas.paused))
        code = 53;
      else if ((code == 3) && (!GameCanvas.paused)) {
        code = 52;
      }
      if (code == 54) {
        actionCount += 1;
      }
      // On tutorial steps 12 and 15, only the pause key and the step's action key (54 or 52) are
      // accepted.
      if (practiceMode) {
        if ((sequenceStep == 12) && (code != 6) && (code != 54) && (!GameCanvas.paused)
          || (sequenceStep == 15) && (code != 6) && (code != 52) && (!GameCanvas.paused))
          return;
        this.actionPending = true;
      }
      if ((code == 6) && (!GameCanvas.paused)) {
        GameCanvas.setTimer(true);
        return;
      }

      if (((code == 6) || (code == 53)) && (GameCanvas.paused)) {
        // Confirming the quit prompt unpauses, leaves the tutorial, saves the fighters' energy in
        // linked mode, enters state 0 and saves the record.
        if (this.menuOpen) {
          this.menuOpen = false;
          GameCanvas.paused = false;
          sequenceStep = 0;
          practiceMode = false;
          if ((GameCanvas.linkedMode) && ((!GameCanvas.lockedMode) || (!GameCanvas.soloMode))) {
            GameCanvas.savedScore0 = this.racers[0].energy;
            GameCanvas.savedScore1 = this.racers[1].energy;
          }
          GameCanvas.instance.enterState(0, false);
          GameCanvas.saveRecord();
        }
        // Item 0 resumes and asks for one full redraw; item 1 toggles sound when it is shown; the
        // last item opens the quit prompt.
        if (this.menuSelection == 0) {
          this.showPending = true;
          GameCanvas.setTimer(false);
          return;
        }
        if ((this.menuSelection == 1) && (GameCanvas.showRecords))
          GameCanvas.soundOn = (!GameCanvas.soundOn);
        else if ((this.menuSelection == 2) || ((this.menuSelection == 1) && 
          (!GameCanvas.showRecords))) {
          this.menuOpen = true;
          return;
        }
      }
      else if ((GameCanvas.paused) && ((code == 2) || (code == 56))) {
        if (this.menuSelection + 1 < this.menuCount)
          this.menuSelection = (byte)(this.menuSelection + 1);
        else {
          this.menuSelection = 0;
        }
      } else if ((GameCanvas.paused) && ((code == 1) || (code == 50))) {
        if (this.menuSelection > 0)
          this.menuSelection = (byte)(this.menuSelection - 1);
        else {
          this.menuSelection = ((byte)(this.menuCount - 1));
       }
      } else if ((code == 7) && (GameCanvas.paused) && (this.menuOpen)) {
        this.menuOpen = false;
      }

      // Set only by command 52, so lastKey is cleared afterwards and that key does not leak into
      // the mini-game it opens.
      int attackKey = 0;
      // cheat sequence: '#', '2', then '0' twice followed by the command key
      if ((code == 48) && (keySeqActive))
        this.keyRepeat += 1;
      else if (this.keyRepeat >= 2) {
        keySeqActive = false;
        this.keyRepeat = 0;
        switch (code) {
        case 42:
          setScreen((byte)12);
          break;
        case 49:
          this.racers[0].comboStage = 3;
          setScreen((byte)11);
          this.keyRepeat = 0;
          break;
        case 50:
          this.racers[0].addComboDamage(30);
          this.keyRepeat = 0;
          break;
        case 51:
          setScreen((byte)14);
          lastKeyTime = GameCanvas.elapsedTime();
          this.keyRepeat = 0;
          break;
        case 52:
          attackKey = 1;
          openMiniGame(this.racers[0]);
          this.keyRepeat = 0;
         break;
        case 53:
          this.racers[1].hitFlag = false;
         this.gridVisible = (!this.gridVisible);
          this.keyRepeat = 0;
          break;
        case 54:
          this.decayPoints = 0L;
          this.keyRepeat = 0;
          break;
        case 55:
          GameCanvas.cheatUnlocked = true;
          break;
       case 56:
          this.racers[0].addCombo(101);
          this.racers[1].stepCount = 2;
         this.racers[0].onHitRecovery();
          setScreen((byte)13);
          break;
        case 57:
          this.racers[1].addCombo(101);
          this.racers[1].onHitRecovery();
          this.racers[0].stepCount = 2;
          setScreen((byte)13);
          break;
        default:
          break;
        }
      }
      else if ((code == 50) && (this.lastKey == 35)) {
          keySeqActive = true;
      }
      else
      {
        keySeqActive = false;
        this.keyRepeat = 0;
      }
      // Outside pause, a key that arrives while keyEnabled is cleared stops here.
      if ((!GameCanvas.paused) && (!this.keyEnabled)) {
        return;
      }
      // keyEnabled is cleared around setPendingState so a nested call made from the racer returns early
      // instead of handling a second key.
      if (this.keyEnabled) {
        this.keyEnabled = false;
        this.racers[0].setPendingState(code);
        this.lastKey = code;
       this.keyEnabled = true;
        // pendingKey is what the tutorial and the balance drag read on the next ticks.
        this.pendingKey = code;
      }

      if (attackKey == 0) return;
      this.lastKey = 0;
   } catch (Throwable e) {
}
  }

  /**
   * Clears fighter 0's pump, combo stage, damage scale, rage and heavy charge after the pump game.
   */
  private final void resetPlayerCombo()
  {
    this.racers[0].pendingAction = 0;
    this.racers[0].comboStage = 0;
    this.racers[0].damageScale = 0;
    this.racers[0].enraged = false;
    this.racers[0].chargingHeavy = false;
    this.racers[0].chargeStart = 0L;
  }

  private final void failMiniGame()
  {
    // The pump game also loses its combo. Every failure restarts the charge time, clears both hit
    // streaks, the code and the digit count, reopens the bands, and returns fighter 0 to state 0.
    GameCanvas.lastTickTime = 0L;
   if (currentState == 11) {
      this.racers[0].comboStage = 0;
      this.racers[0].enraged = false;
      this.racers[0].damageScale = 0;
    }
    this.racers[0].chargeStart = GameCanvas.elapsedTime();

    this.racers[0].hitStreak = 0;
    this.racers[1].hitStreak = 0;
    this.codeText = null;
    this.missCount = 0;

    setScreenMode((byte)4);
    setScreen((byte)0);

    this.racers[0].setState((byte)0);
   this.blinkOn = false;
  }

  /**
   * Maps the key codes of '0' to '9' (48 to 57) to their digit; any other code gives -1, which
   * never matches a digit or a code character.
   */
  public final int keyToDigit(int code) {
    switch (code) {
    case 48:
      return 0;
    case 49:
      return 1;
    case 50:
      return 2;
    case 51:
      return 3;
    case 52:
      return 4;
    case 53:
      return 5;
    case 54:
      return 6;
    case 55:
      return 7;
    case 56:
      return 8;
    case 57:
      return 9;
    }
    return -1;
  }

  /**
   * Releasing clears the hold; in pause the release is applied at once instead of waiting for
   * update.
   */
  public final void keyReleased(int key) {
    heldKey = -1;
    if (GameCanvas.paused) {
      applyKey(key);
    }
  }

  /**
   * Release handling: remaps like handleKey, stops the balance drag by clearing pendingKey, tells
   * fighter 0, and drops fireHeld except in the pump game.
   */
  private void applyKey(int key) {
    if (key == 4)
      key = 53;
    else if (key == 3) {
      key = 52;
    }

    this.pendingKey = 0;
    this.racers[0].onAnimEvent(key);
    if (currentState != 11)
      fireHeld = false;
  }

  /**
   * Example: 5999 ms gives a 5-second display; messageUntil keeps the full milliseconds for the
   * blink check in drawCode.
   */
  public static final void startIdleTimer(int millis) {
    idle = false;
    lastKeyTime = GameCanvas.elapsedTime();
    messageUntil = millis;
    idleSeconds = (millis - 999) / 1000;
  }
  /**
   * Picks the mini-game from racer.fighterIndex: 0 is lanes, 2 is the code, 3 is the digit pad,
   * anything else is the power bars. Nothing happens while either racer is in action state 18.
   */
  public static final void openMiniGame(Fighter racer)
  {
    // The instance check protects getOtherRacer. With no instance, the call still reads
    // racer.flag.
    if (((instance != null) && (getOtherRacer(racer).flag == 18)) || (racer.flag == 18)) {
      return;
    }
    switch (racer.fighterIndex)
    {
    // The lane game restarts its combo; the code game clears its code, input and last key so a new
    // code is drawn.
    case 0:
      setSubState((byte)0);
      comboCount = 0;
      break;
    case 2:
      instance.codeText = null;
      instance.codeInput = "---------";
      instance.codeIndex = 0;
      instance.lastKey = 0;
      instance.blinkOn = false;
      setSubState((byte)1);
      break;
    case 3:
      setSubState((byte)2);
      instance.lastActionTime = GameCanvas.elapsedTime();
      break;
    case 1:
    default:
      setSubState((byte)3);
    }
  }

  /**
   * Records which state 15 mini-game runs, then switches to state 15, which closes the bands.
   */
  public static final void setSubState(byte subtype)
  {
    instance.currentSubtype = subtype;
    setScreen((byte)15);
  }

  /**
   * Starting a shake sets shakeStart non-zero, which also forces the track to be repainted each
   * frame until it stops.
   */
  public static final void startShake(long duration, int amplitude) {
    shakeStart = GameCanvas.elapsedTime();
    shakeAmplitude = amplitude;
    shakeDuration = (int)duration;
  }

  public static final void setScreen(byte screen) {
    // Any switch out of states 5 or 2 restarts the intro clock at step 5 and requests a full
    // redraw; entering results, state 13, only restarts the clock.
    if ((currentState == 5) || (currentState == 2)) {
      stateEnteredAt = GameCanvas.elapsedTime();
      subState = 5;
      redrawNeeded = true;
    } else if (screen == 13) {
      stateEnteredAt = GameCanvas.elapsedTime();
    }
    // mini-game screens cannot be entered while a round result is shown
    if ((currentState == 7) || (currentState == 9) || (currentState == 16) || (instance.racers[0].flag == 18) || (instance.racers[1].flag == 18))
    {
      if ((screen == 11) || (screen == 14) || (screen == 15) || (screen == 12)) {
        return;
      }
    }

    // Ordinary screens reopen the bands if they are closed. Mini-game screens reset both fighters
    // to state 0, except for balance, and close the bands.
    if ((screen != 11) && (screen != 14) && (screen != 15) && (screen != 12)) {
      if (screenType == 1) {
        setScreenMode((byte)4);
      }
    }
    else {
      if (screen != 12) {
        instance.racers[0].setState((byte)0);
        instance.racers[1].setState((byte)0);
      }
      // The pump step follows fighter 0's combo stage, for example stage 2 uses speed2; stage 0
      // keeps the previous step.
      if (screen == 11) {
        if (instance.racers[0].comboStage == 1)
          GameCanvas.hitStep = GameCanvas.speed1;
        else if (instance.racers[0].comboStage == 2)
          GameCanvas.hitStep = GameCanvas.speed2;
        else if (instance.racers[0].comboStage == 3) {
          GameCanvas.hitStep = GameCanvas.speed3;
        }
      }
      listBottom = GameCanvas.screenHeight;
      setScreenMode((byte)2);
    }

    currentState = screen;
  }
}
