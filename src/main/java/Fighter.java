/*
 * Runs one side of a two-fighter match: it loads its animation, hit-point, bounds and AI tables
 * from bundled resources, then steps, animates, detects hits and draws itself once per tick. Every
 * change of the numeric state kept in flag is meant to pass through setState, which refuses
 * illegal transitions and does the bookkeeping for charges, specials and the practice script. Each
 * tick, update either lets the computer choose (decideAction, updateMood, chooseAction,
 * decideReaction, considerRetreat) or consumes a request left by setPendingState (resolvePending).
 * A hit only adds to the victim's comboCount through takeHit and addCombo; onHitRecovery later
 * turns that count into lost energy. Both fighters share the static GameCanvas2 fields
 * (practiceMode, sequenceStep, currentState, redrawNeeded) and reach each other through
 * GameCanvas2.getOtherRacer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * flag, frame, animFrame, posX, posY, facing, reach, frameW and similar names are not declared
 * here, so they are inherited from AnimatedSprite.
 */
public class Fighter extends AnimatedSprite
{
	/**
	 * A loader is created for each instance, but the loading code below calls AssetLoader's static
	 * methods.
	 */
	public AssetLoader assets;

  /**
   * Maps a four-letter animation tag to the state number stored in flag, and returns -1 for
   * unknown tags. Tests run in order and the first match wins. Three projectile tags share state
   * 22. The int argument takes no part in the result.
   */
  protected int resolveId(String s, int i)
  {
      if(s.equals("stnc"))
          return 0;
      if(s.equals("wlkf"))
          return 1;
      if(s.equals("wlkb"))
          return 2;
      if(s.equals("pnch"))
          return 3;
      if(s.equals("kick"))
          return 4;
      if(s.equals("taun"))
          return 5;
      if(s.equals("jump"))
          return 6;
      if(s.equals("jmpf"))
          return 7;
      if(s.equals("jmpb"))
          return 8;
      if(s.equals("ghit"))
          return 13;
      if(s.equals("gtup"))
          return 14;
      if(s.equals("kout"))
          return 18;
      if(s.equals("blck"))
          return 12;
      if(s.equals("jkic"))
          return 9;
      if(s.equals("jkcf"))
          return 10;
      if(s.equals("jkcb"))
          return 11;
      if(s.equals("dsmv"))
          return 16;
      if(s.equals("dlmv"))
          return 15;
      if(s.equals("stmv"))
          return 17;
      if(s.equals("gtup"))
          return 19;
      if(s.equals("proj") || s.equals("dmpr") || s.equals("prrb"))
          return 22;
      if(s.equals("vict"))
          return 23;
      if(s.equals("grab"))
          return 24;
      else
          return -1;
  }

  /**
   * Only reachable through create. It sets every counter to its starting value: energy 100 of 100
   * and five guard charges in guardPoints.
   */
  private Fighter(String s, GameCanvas2 gamecanvas2, byte byte0)
  {
      super(s);
      guardLeft = 5;
      canvas = null;
      hitX = 0;
      hitY = 0;
      pendingState = -1;
      hasPendingState = false;
      lastHitTime = System.currentTimeMillis();
      warned = false;
      comboCount = 0;
      retryCount = 0;
      chargingHeavy = false;
      // chargeStart is non-zero from the start, but update only fires a special while
      // chargingHeavy is also true, and that starts false.
      chargeStart = GameCanvas.elapsedTime();
      velocity = 0;
      hitStreak = 0;
      hitCount = 0;
      stepCount = 0;
      enraged = false;
      blinkUntil = 0L;
      blinkPhase = false;
      pendingAction = 0;
      // Seven AI rows, each holding three thresholds and three deltas per threshold; loadTables
      // fills them.
      thresholds = new short[7][3];
      deltas = new short[7][3][3];
      stateStartTime = 0L;
      moveIntent = 0;
      spriteSheet = null;
      queuedState = 0;
      baseY = 0;
      maxEnergy = 100;
      energy = 100;
      guardPoints = 5;
      blinkOffset = 0;
      deltaA = 0;
      deltaB = 0;
      deltaC = 0;
      comboTimer = 0;
      comboStage = 0;
      damageScale = 0;
      lastDecisionTime = 0L;
      canvas = gamecanvas2;
      lastDecisionTime = GameCanvas.elapsedTime();
      // These bonuses are static, so constructing either fighter zeroes the totals for both.
      specialBonus = 0;
      hitBonus = 0;
      energyBonus = 0;
      timeBonus = 0;
      guardBonus = 0;
      perfectBonus = 0;
      assets = new AssetLoader();
  }

  /**
   * var 1 marks the fighter cpuControlled, which update uses to select computer control.
   */
  public static final Fighter create(GameCanvas2 gameCanvas, String s, int idx, byte var){
      Fighter player = new Fighter(s, gameCanvas, var);

      if (var == 1)
          player.cpuControlled = true;

      // fighterIndex chooses the damageTable row in calcDamage; animate also checks it to drop the
      // overlay animation for index 1.
      player.fighterIndex = idx;
      return player;
  }

  // Rebuilds image data by splicing the second block into the first at the stored offset
  private static Image buildImage(byte[] byteA, byte[] byteB)
  {
      Image img = null;
      try{
          ByteArrayInputStream bs = new ByteArrayInputStream(byteA);
          DataInputStream ds = new DataInputStream(bs);
          // The first block starts with an int total length and an int splice offset, followed by
          // the payload.
          byte[] tempBytes = new byte[ds.readInt()];
          int spliceAt = ds.readInt();
          ds.read(tempBytes);

          ds.close();
          bs.close();

          bs = null;
          ds = null;

          bs = new ByteArrayInputStream(byteB);
          ds = new DataInputStream(bs);
          byte[] dataArr2 = new byte[ds.readInt()];
          ds.read(dataArr2);

          // Example: a 100-byte first block split at 40 plus a 30-byte second block gives 130
          // bytes. Bytes 0-39 come from the first block, 40-69 from the second, and 70-129 from
          // the first block's bytes 40-99.
          byte[] dataArr3 = new byte[tempBytes.length+dataArr2.length];
          System.arraycopy(tempBytes,0,dataArr3,0,spliceAt);
          System.arraycopy(dataArr2,0,dataArr3,spliceAt,dataArr2.length);
          System.arraycopy(tempBytes,spliceAt, dataArr3,spliceAt+dataArr2.length,tempBytes.length-spliceAt);
          img = Image.createImage(dataArr3,0,dataArr3.length);

          ds.close();
          bs.close();

          bs = null;
          ds = null;
          dataArr2 = null;

      }
      catch(Throwable throwable) { }
      return img;
  }

  // Reads a resource file into the data bank
  public final void loadResource(String path){
    try{
      InputStream is = getClass().getResourceAsStream(path);
      DataInputStream dis = new DataInputStream(is);
      // readBank catches its own errors and returns null, so a missing or truncated resource
      // leaves bank null.
      bank = readBank(dis);

      is.close();
      is = null;
      dis.close();
      dis = null;
    }
    catch(Exception ex) {}
  }

  // Reads a bank of byte arrays from a stream
  public final byte[][] readBank(DataInputStream dataInputStream){
    byte[][] dataBank;

    try{
      // The format is a short entry count, then for each entry an int length followed by that many
      // bytes. A negative count or length throws and the whole bank becomes null.
      short size = dataInputStream.readShort();
      dataBank = new byte[size][];

      for(int i = 0; i < size; i++)
      {
        dataBank[i] = new byte[dataInputStream.readInt()];
        // readFully is used so that each entry is filled completely or the read fails.
        dataInputStream.readFully(dataBank[i]);
      }
    }

      catch(Throwable t) {
        dataBank = null;
      }
      return dataBank;
    }


    // Loads the player's frames
    public final void loadFrameSet(int index, boolean altPalette, byte b){
      // Only entry 0 of /fi<index>.dat is used here, for the frame data. The same file is read
      // again into bank on each pass of the loop below.
      byte[][] frameData = AssetLoader.readResourceBundle((new StringBuffer()).append("/fi").append(index).append(".dat").toString());
      loadFrames(frameData[0],false);
      Image img = null;
      // Three passes build three images, each from a base block in bank and a block spliced into
      // it.
      for(int frame = 1; frame < 4; frame++)
      {
        try
        {
          loadResource((new StringBuffer()).append("/fi").append(index).append(".dat").toString());

          // b == 0 pairs banks 1-2, 3-4 and 5-6. Otherwise altPalette swaps the second block for banks
          // 7, 8 or 9. hitWindow values are set only for index 0 to 3, and other indexes keep the
          // previous values.
          if(b == 0)
          {
            if (frame == 1)
              img = buildImage(bank[1], bank[2]);
            if (frame == 2)
              img = buildImage(bank[3], bank[4]);
            if (frame == 3)
              img = buildImage(bank[5], bank[6]);
          }
          else
          {
            if(frame == 1)
            {
              if(index == 0) hitWindowA = 313;
              if(index == 1) hitWindowA = 215;
              if(index == 2) hitWindowA = 343;
              if(index == 3) hitWindowA = 190;

                if(!altPalette)
                {
                   img = buildImage(bank[1],bank[2]);
                }
                else
                {
                   img = buildImage(bank[1],bank[7]);
                }
            }

            if(frame == 2)
            {
              if(index == 0) hitWindowB = 733;
              if(index == 1) hitWindowB = 612;
              if(index == 2) hitWindowB = 641;
              if(index == 3) hitWindowB = 597;
              if(!altPalette)
              {
                 img = buildImage(bank[3],bank[4]);
              }
              else
              {
                 img = buildImage(bank[3],bank[8]);
              }
            }

            if(frame == 3)
            {
              if(index == 0) hitWindowC = 84;
              if(index == 1) hitWindowC = 148;
              if(index == 2) hitWindowC = 190;
              if(index == 3) hitWindowC = 161;
              if(!altPalette)
              {
                  img = buildImage(bank[5],bank[6]);
              }
              else
              {
                  img = buildImage(bank[5],bank[9]);
              }
            }
          }

          // Requests collection after each image, once the spliced arrays from buildImage are
          // unreachable.
          System.gc();
        }

        catch(Throwable throwable) { }

        // Passes 1 to 3 store into image slots 0 to 2.
        setImage(img, frame - 1);
      }
      frameData = null;
      System.gc();
    }

    /**
     * States 15, 16 and 17 are the specials. setState, resolvePending and update all use this test
     * to block or freeze the opponent's actions.
     */
    public final boolean inSpecial()
    {
      if(this.flag == 15 || this.flag == 16 || this.flag == 17)
          return true;
      else
          return false;
    }

    public final void loadFromBank(GameCanvas2 gamecanvas2, String s, int k, byte byte0, boolean flag)
    {
      // Bundle /f<k> holds five entries in fixed order: animation data, point offsets, frame
      // bounds, the sprite sheet image and the AI tables.
      byte[][] dataBank = AssetLoader.readResourceBundle((new StringBuffer()).append("/f").append(k).toString());
      // With facing 0 the fighter starts at the left edge and moves toward larger x; with facing 1
      // it starts at the right edge.
      facing = byte0;
      loadAnimData(dataBank[0]);
      // loadOffsets and loadFrameBounds subtract pivotX and pivotY as they are when called, so
      // loadAnimData runs first.
      loadOffsets(dataBank[1]);
      loadFrameBounds(dataBank[2]);
      spriteSheet = Image.createImage(dataBank[3], 0, dataBank[3].length);
      loadTables(dataBank[4]);
      // resetState ends the load in neutral state 0 with the starting position and energy.
      resetState();
      lastDecisionTime = GameCanvas.elapsedTime();
    }

    // Loads the decision tables
    public final void loadTables(byte[] dataTable)
    {
      try
	{
	  ByteArrayInputStream bs = new ByteArrayInputStream(dataTable);
	  DataInputStream ds = new DataInputStream(bs);
	  // Row 0 has no thresholds, only the three base deltas that updateMood starts from.
	  deltas[0][0][0] = ds.readShort();
	  deltas[0][0][1] = ds.readShort();
	  deltas[0][0][2] = ds.readShort();

	  // Rows 1 to 5 each read three groups of threshold plus three deltas. In updateMood, row 1
	  // bands the time since the last decision, row 2 the gap, row 3 energy, and rows 4 and 5
	  // comboTimer.
	  for(int i = 1; i < thresholds.length - 1; i++)
	  {
	    for(int j = 0; j < thresholds[i].length; j++)
	    {
	      thresholds[i][j] = ds.readShort();
	      deltas[i][j][0] = ds.readShort();
	      deltas[i][j][1] = ds.readShort();
	      deltas[i][j][2] = ds.readShort();
	    }
	  }

	  // The last row reads a single group. In all, the table is 67 shorts; a shorter stream stops
	  // early and leaves the remaining entries unchanged.
	  thresholds[deltas.length - 1][0] = ds.readShort();
	  deltas[deltas.length - 1][0][0] = ds.readShort();
	  deltas[deltas.length - 1][0][1] = ds.readShort();
	  deltas[deltas.length - 1][0][2] = ds.readShort();
	}
      catch (Throwable throwable)
        {}
    }

    public final void loadOffsets(byte[] dataTable)
    {
      try
      {	
	ByteArrayInputStream bs = new ByteArrayInputStream(dataTable);
        DataInputStream ds = new DataInputStream(bs);
        // The layout is a frame count, then for each frame a point count and that many x,y byte
        // pairs. Counts above 127 read as negative, so the allocation throws and loading stops.
        byte frameCount = ds.readByte();
        hitBoxes = new byte[frameCount][];
        collisionBoxes = new byte[frameCount][];
        for(int frame = 0; frame < frameCount; frame++)
        {
          byte byteCount = ds.readByte();
          hitBoxes[frame] = new byte[byteCount];
          collisionBoxes[frame] = new byte[byteCount];
          for(int byte1 = 0; byte1 < byteCount; byte1++)
          {
            // Points are stored relative to the pivot: x in hitBoxes and y in collisionBoxes.
            // update adds them to posX and posY to place the hit effect.
            hitBoxes[frame][byte1] = (byte)(ds.readByte() - pivotX);
            collisionBoxes[frame][byte1] = (byte)(ds.readByte() - pivotY);
          }
        }
	bs.close();
      }
      catch (Throwable throwable) {}
    }

    public final void loadFrameBounds(byte[] dataTable)
    {
      try
      {
	ByteArrayInputStream bs = new ByteArrayInputStream(dataTable);
        DataInputStream ds = new DataInputStream(bs);
        int k = 0;
        byte byte2 = 0;
        byte byte1 = 0;
        byte byte3 = 0;
        // For each frame, the point list is reduced to a bounding box. byte2 and byte3 track min
        // and max x; byte1 and k track min and max y.
        byte byte4 = ds.readByte();
        k = 0;
        anchorDx = new byte[byte4];
        anchorDy = new byte[byte4];
        frameOffset = new byte[byte4];
        frameWidths = new byte[byte4];
        for(int frameIndex = 0; frameIndex < byte4; frameIndex++)
        {
          byte byteCount = ds.readByte();
          for(int byteIndex = 0; byteIndex < byteCount; byteIndex++)
          {
            byte boundX = ds.readByte();
            byte boundY = ds.readByte();
            // The first point seeds all four bounds. A frame with no points keeps the bounds left
            // from the previous frame, or zeros for the first frame.
            if(byteIndex == 0)
            {
              byte2 = boundX;
              byte3 = byte2;
              byte1 = boundY;
              k = byte1;
            }
            if(boundX < byte2)
              byte2 = boundX;
            else
            if(boundX > byte3)
              byte3 = boundX;
            if(boundY < byte1)
              byte1 = boundY;
            else
            if(boundY > k)
              k = boundY;
          }

          // Example: points (3,10), (8,4) and (5,12) with pivot (2,2) give anchorDx 1, anchorDy 2,
          // frameOffset 8 (height) and frameWidths 5.
          anchorDx[frameIndex] = (byte)(byte2 - pivotX);
          anchorDy[frameIndex] = (byte)(byte1 - pivotY);
          frameOffset[frameIndex] = (byte)(k - byte1);
          frameWidths[frameIndex] = (byte)(byte3 - byte2);
        }
	bs.close();
          }
      catch (Throwable throwable)
        {}
    }

    public final void resetState()
    {
      setFrame(1);
      // flag is cleared before setState(0) so that setState does not treat the reset as ending a
      // special, which would damage the opponent, or as a return to neutral with its combo and
      // practice bookkeeping.
      flag = 0;
      posY = baseY;
      stateStartTime = 0;
      currentAnim = -1;
      setState((byte)0);
      velocity = 0;
      lastDecisionTime = GameCanvas.elapsedTime();
      warned = false;
      guardPoints = 5;
      // Energy refills only when GameCanvas.noKeys and GameCanvas.noTouch are both false, or when
      // GameCanvas.autoPlay is set; otherwise the current energy carries over.
      if(!GameCanvas.noKeys && !GameCanvas.noTouch || GameCanvas.autoPlay)
      {
        energy = maxEnergy;
      }
      // Outside practice, fighters start 10 px from their own edge. In practice they keep their
      // position.
      if(!GameCanvas2.practiceMode)
        if(facing == 0)
          posX = 10;
        else
          posX = GameCanvas.screenWidth - 10;
    }

    public final void release()
    {
      // Drops the sheet, the three frame images and the name and sequence tables so they can be
      // collected, then requests collection.
      hitCount = 0;
      spriteSheet = null;
      image0 = null;
      image1 = null;
      image2 = null;
      sequenceTable = null;
      name = null;
      names = null;
      System.gc();
    }

    public final void openBalanceGame(int i)
    {
      // balanceOpened ensures screen 12 is only set once.
      if(!GameCanvas2.instance.balanceOpened)
      {
        GameCanvas2.setScreen((byte)12);
        GameCanvas2.instance.balanceOpened = true;
      }
    }

    // Clears the player's state
    public final void clearState()
    {
      // Writes flag directly and bypasses every check and side effect in setState.
      flag = 0;
    }


    /**
     * Time at which knockout state 18 was entered; update opens screen 5 once 1500 ms have passed.
     */
    long stateStartTime;
    /**
     * Computer movement plan: 0 none, 1 approach, 2 retreat. decideAction carries it out one step
     * at a time.
     */
    byte moveIntent;
    byte pendingAction;
    public boolean warned;
    /**
     * Damage that has landed on this fighter but is not yet applied; onHitRecovery subtracts it
     * from energy.
     */
    int comboCount;
    byte retryCount;
    public boolean blinkPhase;
    boolean chargingHeavy;
    long chargeStart;
    public long blinkUntil;
    int hitCount;
    /**
     * Number of computer decisions left before the next forced backward walk in decideReaction.
     */
    int guardLeft;
    int stepCount;
    boolean enraged;
    short thresholds[][];
    short deltas[][][];
    Image spriteSheet;
    byte[][] bank;
    byte queuedState;
    int baseY;
    int maxEnergy;
    int velocity;
    int energy;
    int hitStreak;
    byte blinkOffset;
    int deltaA;
    int deltaB;
    int deltaC;
    /**
     * comboTimer fills toward 110 within each of comboStage's levels 0 to 3; enraged marks the
     * third crossing. See addComboDamage.
     */
    byte comboTimer;
    byte comboStage;
    /**
     * Set by decideReaction to comboStage, and used once by calcDamage to scale down a special.
     */
    byte damageScale;
    long lastDecisionTime;
	GameCanvas2 canvas;
    int hitX;
    int hitY;
    /**
     * Guard charges, 0 to 5. Guard state 12 spends one and state 5 restores one.
     */
    byte guardPoints;
    /**
     * -1000 means no request; resolvePending reads it only while hasPendingState is true.
     */
    int pendingState;
    boolean hasPendingState;
    boolean hitFlag;
    long lastHitTime;
    static int specialBonus = 0;
    static int hitBonus = 0;
    static int energyBonus = 0;
    static int timeBonus = 0;
    static int guardBonus = 0;
    static int perfectBonus = 0;

    /**
     * Set by loadFrameSet for frame set indexes 0 to 3 only.
     */
    public static int hitWindowA;
    public static int hitWindowB;
    public static int hitWindowC;



  // Sets the player's state
  public final void setState(byte b) {
		// While guarding (flag 12), only a return to 0 is accepted, and that return also stops any
		// hold timer.
		if((flag != 12 || b != 0))
		{
			if(flag == 12)
				return;
		}
		else
		{
			chargingHeavy = false;
			chargeStart = 0L;
		}
		// Punch 3 and kick 4 cannot interrupt each other.
		if((b == 4 || b == 3) && (flag == 4 || flag == 3))
		{
			return;
		}
		Fighter player1 = GameCanvas2.getOtherRacer(this);
		// During a special (15 to 17) or knockout (18), only a return to 0 is accepted.
		if(b != 0 && (flag == 15 || flag == 16 || flag == 17) || flag == 18 && b != 0)
		{
			return;
		}
		// Outside practice, jump forward 7 can only become 10 and jump back 8 only 11, apart from
		// returning to 0.
		if(!GameCanvas2.practiceMode && b != 0 && (flag == 7 && b != 10 || flag == 8 && b != 11))
		{
			return;
		}
		// State 5 from 0, 2 or 21 adds a charge, up to five, and starts a 2.5 s marker blink. It then
		// returns before the generic path. With all five charges held, the request falls through
		// and is applied below. From any other state it is dropped.
		if(b == 5 && (flag == 0 || flag == 2 || flag == 21))
		{
			if(guardPoints < 5)
			{
				blinkOffset = -1;
				blinkUntil = System.currentTimeMillis() + 2500L;
				blinkPhase = true;
				guardPoints++;
				flag = b;
				GameCanvas2.redrawNeeded = true;
				pendingState = -1000;
				return;
			}
		} else
		if(b == 5)
		{
			return;
		}
		if(b == 15 || b == 16 || b == 17)
		{
			// A special is refused while the opponent is in a special or an attack mini-game is on.
			if(b != 12 && (player1.inSpecial() || GameCanvas2.instance.inAttackGame()))
			{
				return;
			}
			// In practice, each special advances the script until it reaches step 15.
			if(GameCanvas2.practiceMode && b == 15 && GameCanvas2.sequenceStep != 15)
			{
				GameCanvas2.sequenceStep++;
			}
		}
		if(b == 0)
		{
			// Script step 7 completes when the fighter leaves guard, and that return to 0 is
			// consumed.
			if(GameCanvas2.sequenceStep == 7 && flag == 12)
			{
				GameCanvas2.sequenceStep++;
				return;
			}
			// In steps 11 and 13, each neutral tick makes racers[0] land a scripted kick on
			// racers[1], up to 7 in a row. It raises racers[0]'s meter by 20, adds 5 to
			// racers[1]'s combo and applies it at once.
			if(flag == 0 && (GameCanvas2.sequenceStep == 11 || GameCanvas2.sequenceStep == 13) && GameCanvas2.instance.racers[0].hitStreak < 7)
			{
				GameCanvas2.instance.racers[0].addComboDamage(20);
				GameCanvas2.instance.racers[0].hitStreak++;
				GameCanvas2.instance.racers[1].addCombo(5);
				GameCanvas2.instance.racers[1].onHitRecovery();
				if(GameCanvas2.sequenceStep == 13)
				{
					// Clearing racers[0]'s flag first stops the punch/kick guard from refusing the
					// kick when racers[0] is still in 3 or 4.
					GameCanvas2.instance.racers[0].flag = 0;
				}
				GameCanvas2.instance.racers[0].setState((byte)4);
				return;
			}
			if(flag == 0 && (GameCanvas2.sequenceStep == 11 || GameCanvas2.sequenceStep == 13))
			{
				// After seven scripted kicks the streak restarts and the script moves on.
				GameCanvas2.instance.racers[0].hitStreak = 0;
				if(GameCanvas2.sequenceStep == 14)
				{
					setState((byte)17);
				}
				GameCanvas2.sequenceStep++;
				return;
			}
		}
		// Entering guard spends a charge and starts a 2.5 s marker blink. When an unpressed, player-controlled
		// fighter guards during the opponent's special outside practice, screen 12 is opened
		// instead of routing event 1.
		if(flag != 12 && b == 12 && guardPoints > 0)
		{
			if(!cpuControlled && player1.inSpecial() && !GameCanvas2.practiceMode)
			{
				openBalanceGame(0);
			} else
			{
				comboCount = 0;
				GameCanvas2.startEffect((byte)1, this, posX, posY);
			}
			blinkOffset = 1;
			blinkUntil = System.currentTimeMillis() + 2500L;
			blinkPhase = true;
			guardPoints--;
			flag = b;
			GameCanvas2.redrawNeeded = true;
			pendingState = -1000;
			return;
		}
		if(b == 12)
		{
			// With no charges left, it first runs a full return to 0 and then carries on down the
			// generic path. That path stores 12 without spending a charge or starting the blink.
			if(guardPoints != 0)
			{
				return;
			}
			setState((byte)0);
		}
		// Starting the heavy special 15 empties the combo meter.
		if(b == 15)
		{
			comboTimer = 0;
			comboStage = 0;
			enraged = false;
		}
		// Leaving a special applies its damage here. calcDamage still sees the special in flag,
		// because flag is assigned only at the end. A player-controlled fighter also earns 5000
		// bonus.
		if(flag == 15 || flag == 16 || flag == 17)
		{
			if(!cpuControlled)
			{
				specialBonus += 5000;
			}
			player1.takeHit(calcDamage());
			GameCanvas2.startShake(1000L, 3);
			hitStreak = 0;
		}
		// Movement states set their speed, except that knockout 18 outside screen state 5 records
		// its start time instead. States 20 and 21 move at half the walk speed; for example,
		// speeds[1] = 6 gives 3 for state 20.
		if(b == 18 && GameCanvas2.currentState == 5 || b != 18)
		{
			if(b == 7 || b == 8 || b == 1 || b == 2 || b == 20 || b == 21)
			{
				byte anim = b;
				if(b == 21)
				{
					setVelocity(speeds[2] / 2);
				} else
				if(b == 20)
				{
					setVelocity(speeds[1] / 2);
				} else
        {
					setVelocity(speeds[b]);
				}
			}
		}
		else
    {
			stateStartTime = GameCanvas.elapsedTime();
		}
		// The frame counter restarts except when leaving a jump (6, 7 or 8).
		if(flag != 6 && flag != 7 && flag != 8)
		{
			frame = 0;
		}
		// On returning to neutral, the opponent's pending combo is dropped if this fighter was
		// guarding. Otherwise it is applied through the opponent's onHitRecovery.
		if(b == 0 && flag != 0)
		{
			if(player1.comboCount != 0)
			{
				if(flag == 12)
				{
					player1.comboCount = 0;
				}
				else
				{
					player1.onHitRecovery();
				}
			}
			// Practice script progression for the player on the left. Steps 0 and 1 send the
			// fighter back into walk 2 or 1 three times before advancing. Most other steps advance
			// at once, and the opponent's energy refills each time.
			if(facing == 0 && cpuControlled == false && GameCanvas2.practiceMode && (GameCanvas2.sequenceStep != 11 && GameCanvas2.sequenceStep != 13 && GameCanvas2.sequenceStep != 7 || GameCanvas2.sequenceStep == 11 && comboStage > 0 || GameCanvas2.sequenceStep == 13 && hitStreak > 4))
			{
				if(GameCanvas2.sequenceStep == 0)
				{
					if(retryCount < 3)
					{
						setState((byte)2);
						retryCount++;
						return;
					}
					GameCanvas2.sequenceStep++;
					retryCount = 0;
				} else
				if(GameCanvas2.sequenceStep == 1)
				{
					if(retryCount < 3)
					{
						setState((byte)1);
						retryCount++;
						return;
					}
					GameCanvas2.sequenceStep++;
					retryCount = 0;
				} else
				if(GameCanvas2.sequenceStep != 8 && GameCanvas2.sequenceStep != 12 && GameCanvas2.sequenceStep != 14 && GameCanvas2.sequenceStep != 15 && GameCanvas2.sequenceStep != 16)
				{
					GameCanvas2.sequenceStep++;
				}
				if(GameCanvas2.sequenceStep == 13)
				{
					comboStage = 0;
				}
				if(GameCanvas2.sequenceStep != 13)
				{
					hitStreak = 0;
				}
				if(GameCanvas2.sequenceStep == 14)
				{
					energy = 15;
				}
				player1.energy = 100;
			}
	
			// A queued state replaces the requested 0 once, and the queue is then emptied.
			if(queuedState != 0)
			{
				b = queuedState;
				setQueuedState((byte)0);
			}
				velocity = 0;
			}
	flag = b;
  }

  public final void setQueuedState(byte b)
  {
    queuedState = b;
  }

  public final byte calcDamage()
  {
    byte damage = 5;

    if(GameCanvas2.instance.damageTable != null)
    {

      // Damage table index: [cpuControlled ? 1 : 0][fighterIndex][difficulty][damageColumn(flag)]. Without
      // damageTable the damage is 5.
      if(cpuControlled)
        damage = GameCanvas2.instance.damageTable[1][fighterIndex][GameCanvas.difficulty][GameCanvas.damageColumn(flag)];
      else
        damage = GameCanvas2.instance.damageTable[0][fighterIndex][GameCanvas.difficulty][GameCanvas.damageColumn(flag)];
    }
		// A computer special without rage is reduced by damageScale using integer division: with
		// scale 1, 30 becomes 10; with scale 2, it becomes 15. Any other scale leaves it whole.
		if(flag == 15 && !enraged)
		{
			if(damageScale == 1)
			{
				damage /= 3;
			} else
      if(damageScale == 2)
      {
				damage /= 2;
			}
		}
		// Cleared on every call, so a scale affects only the next damage calculation.
		damageScale = 0;
		return damage;
  }

  public final void setVelocity(int i)
  {
    velocity = i;
  }

  public final void setPendingState(int i)
  {
    // -1 only lowers hasPendingState and leaves the stored pendingState value in place.
    if(i == -1)
    {
      hasPendingState = false;
      return;
    }
    hasPendingState = true;
    pendingState = i;
  }

  // Per-tick update: AI or input handling, movement and hit detection
  public final void update()
  {
    Fighter player1 = null;
    if(GameCanvas2.instance != null)
      player1 = GameCanvas2.getOtherRacer(this);
    try
    {
      // Knockout ends the round on screen 5 after 1500 ms, but only while currentState is 0.
      if(GameCanvas2.currentState == 0 && flag == 18 && GameCanvas.elapsedTime() - stateStartTime > 1500L)
        GameCanvas2.setScreen((byte)5);
      // Outside practice the computer decides for itself while neither fighter is knocked out,
      // then consumes its own pending request.
      if(!GameCanvas2.practiceMode && cpuControlled && GameCanvas2.currentState == 0 && flag != 18 && player1 != null && player1.flag != 18)
      {
        decideAction();
        resolvePending();
      } else
      if(GameCanvas2.currentState == 0 || GameCanvas2.practiceMode && (GameCanvas2.sequenceStep == 12 || GameCanvas2.sequenceStep == 15))
      {
        // By operator precedence this reads: not practice, or practice step 12, or step 15 for the
        // computer, or practice in state 0.
        if(!GameCanvas2.practiceMode || GameCanvas2.practiceMode && GameCanvas2.sequenceStep == 12 || GameCanvas2.sequenceStep == 15 && cpuControlled || GameCanvas2.practiceMode && flag == 0)
          resolvePending();
        // Holding longer than GameCanvas.holdTime with a combo stage fires the special: screen 11 in a
        // match, state 15 in practice.
        if(chargeStart > 0L && System.currentTimeMillis() - chargeStart > GameCanvas.holdTime && chargingHeavy && comboStage > 0)
        {
          if(!GameCanvas2.practiceMode)
            GameCanvas2.setScreen((byte)11);
          else
            setState((byte)15);
          GameCanvas2.heldKey = -1;
          chargeStart = 0L;
          chargingHeavy = false;
        }
      }
      if(canvas != null)
        player1 = GameCanvas2.getOtherRacer(this);
      // A streak of four hits by the player-controlled fighter outside practice opens a mini-game, and the
      // count restarts.
      if(hitStreak >= 4 && !cpuControlled && !GameCanvas2.practiceMode)
      {
        hitStreak = 0;
        GameCanvas2.openMiniGame(this);
      }
      switch(flag)
      {
      case 1:
      case 4:
      case 7:
      case 20:
        // Forward states advance only while the gap exceeds reach, and stop 10 px from the screen
        // edge. For facing 0, x is clamped at 2.
        if(gapToOther() > reach)
        {
          if(facing == 0 && posX + reach + velocity < GameCanvas.screenWidth - 10)
            posX += velocity;
          else
          if(facing == 1 && posX + velocity > 10)
            posX -= velocity;
          else
            velocity = 0;
        }
        if(facing == 0 && posX < 2)
        {
          posX = 2;
          velocity = 0;
        }
        break;

      case 2:
      case 8:
      case 21:
        // Backward states apply velocity with the same sign per facing as the forward states, but
        // without the reach check. For facing 0 they stop at x 2; for facing 1 they stop once
        // frameW would pass the right edge.
        if(facing == 0 && posX + velocity >= 2)
        {
          posX += velocity;
          break;
        }
        if(facing == 1 && posX + frameW[animFrame] - velocity < GameCanvas.screenWidth)
        {
          posX -= velocity;
          break;
        }
        if(facing == 0 && posX < 2)
        {
          posX = 2;
          velocity = 0;
        }
        velocity = 0;
        break;

      default:
        break;
      }
      if(currentAnim != -1)
        updateMotion();
      // Animation freezes while the opponent performs a special, unless this fighter is guarding.
      if(flag == 12 || player1 == null || !player1.inSpecial())
        animate();
      if(player1 == null || player1.flag == 18)
        return;
      byte hitIndex = findHitFrame(player1);
      if(hitIndex == -1)
        return;
      // The hit point is mirrored about posX for facing 1, so the effect appears on the side the
      // fighter faces.
      int hitPosX = posX + hitBoxes[animFrame][hitIndex];
      int hitPosY = posY + collisionBoxes[animFrame][hitIndex];
      if(facing != 0)
        hitPosX = posX - hitBoxes[animFrame][hitIndex];
      // A guarding opponent takes nothing.
      if(player1.flag == 12)
        return;
      // Damage only adds to the opponent's combo. It is applied at once when the attacker is in
      // state 0; otherwise it waits until the attacker returns to 0 in setState.
      player1.takeHit(calcDamage());
      if(flag == 0)
        player1.onHitRecovery();
      GameCanvas2.startEffect((byte)0, this, hitPosX, hitPosY);
    }
    catch(Throwable throwable) { }
  }

  public final void addComboDamage(int i)
  {
    // Crossing 110 moves up one stage. Example: stage 0 with timer 100 plus 20 makes stage 1 with
    // timer 0. Crossing from stage 2 sets enraged and stage 3 and keeps the timer. At stage 3 the
    // meter no longer changes.
    if(comboTimer + i > 110 && comboStage < 3)
    {
      if(comboStage == 2)
        enraged = true;
      else
      {
        comboTimer = 0;
        enraged = false;
      }
      comboStage++;
      return;
    }

    if(comboStage != 3)
      comboTimer += i;
  }

  public final void addCombo(int i)
  {
    // Combo damage adds up below 20; from 20 upward the next hit starts it again at its own value.
    // Example: 18 + 5 = 23, and the next hit of 5 leaves 5.
    if(comboCount < 20)
      comboCount += i;
    else
      comboCount = i;
    // A fighter walking backward with a charge left blocks automatically.
    if((flag == 2 || flag == 21) && flag != 12 && guardPoints > 0)
      setState((byte)12);
  }

  public final void onHitRecovery()
  {
    Fighter player1 = GameCanvas2.getOtherRacer(this);
    // The opponent's lastHitTime is refreshed before any early return, and resolvePending uses it
    // to allow state 5.
    player1.lastHitTime = System.currentTimeMillis();
    // In screen 12 or while guarding, nothing is applied and comboCount is kept for later.
    if(GameCanvas2.currentState == 12 || flag == 12)
      return;

    if(!GameCanvas2.practiceMode)
    {
      player1.hitStreak++;
      player1.hitCount++;
      if(player1.flag != 15)
        player1.addComboDamage(20);
    }

    // Example: energy 30 with combo 12 leaves 18 and enters hit state 13. A combo of 30 or more
    // sets energy to 0 and enters knockout 18.
    if(energy - comboCount <= 0)
    {
      energy = 0;
      setState((byte)18);
    }
    else
    {
      energy = (byte)(energy - comboCount);
      setState((byte)13);
    }
    GameCanvas2.redrawNeeded = true;
    comboCount = 0;
  }

  public final void onAnimEvent(int i)
  {
    switch(i)
    {
    case 2: // '\002'
    case 52: // '4'
      // Writes flag directly: backward walk becomes 21 and forward walk becomes 20, bypassing
      // setState.
      if(flag == 2 || flag == 21)
      {
        flag = 21;
        cancelPending();
      }
      break;

    case 5: // '\005'
    case 53: // '5'
      if(flag == 1)
        flag = 20;
      break;

    case 54: // '6'
      pendingState = -1000;
      break;
    }
    // Every event, matched or not, stops the hold timer and clears GameCanvas2.fireHeld.
    chargingHeavy = false;
    chargeStart = 0L;
    GameCanvas2.fireHeld = false;
  }

  public final void takeHit(byte byte0)
  {
    // By precedence this reads: pending 52, or pending 3 while not guarding. Either one guards
    // first if a charge remains, so the hit below adds nothing.
    if(pendingState == 52 || pendingState == 3 && flag != 12)
    {
      if(guardPoints > 0)
      {
        setState((byte)12);
      }
    }
    if(flag != 12)
    {
      hitStreak = 0;
      AssetLoader.playTrack(1);
      addCombo(byte0);
      GameCanvas2.redrawNeeded = true;
    }
  }

  public final void decideAction()
  {	
    Fighter player1 = GameCanvas2.getOtherRacer(this);

	// Handle movement based on intent
    if(flag != 10 && flag != 7)
      if(moveIntent == 1)
      {
        if(gapToOther() > reach)
        {
			    // Move forward
          if(flag != 1)
          {
            GameCanvas.randomPercent();
            // The first randomPercent result is discarded. Below 5 on the second roll means jump
            // forward 7; otherwise walk 1.
            if(5 > GameCanvas.randomPercent())
              setState((byte)7);
            else
              setState((byte)1);
          }
        } else
        {
			  // In range, stop approaching
          setState((byte)0);
          moveIntent = 0;
        }
      } else
      if(moveIntent == 2)
      {
		  // Retreat
        if(posX <= 2 || posX >= GameCanvas.screenWidth - frameW[0] - 5)
        {
          setState((byte)0);
          moveIntent = 0;
        } else
        {
          if(flag != 21)
          {
            if(3 > GameCanvas.randomPercent())
              setState((byte)8);
            else
              setState((byte)21);
          }
          moveIntent = 0;
        }
      }
    // Also runs on the tick in which an intent has just been cleared.
    if(moveIntent == 0)
      updateMood(player1);
  }

  private int rangeIndex(long l, byte byte0)
  {
    // Returns -1 when the value is at or below the first threshold, 0 up to the second, 1 up to
    // the third and 2 above it. With thresholds 10, 20, 30, the value 25 gives 1.
    int i = -1;
    if(thresholds[byte0][0] < l)
    {
      if(thresholds[byte0][1] < l)
      {
        if(thresholds[byte0][2] < l)
          i = 2;
        else
          i = 1;
      } else
      {
        i = 0;
      }
    }
    return i;
  }

  private void addDelta(int i, int j)
  {
    // -1 means below every threshold, so nothing is added.
    if(j == -1)
    {
      return;
    } else
    {
      deltaA += deltas[i][j][0];
      deltaB += deltas[i][j][1];
      deltaC += deltas[i][j][2];
      return;
    }
  }

  public final boolean isVulnerable()
  {
    // True for punch 3, kick 4, jump kick 10 and the specials.
    return flag == 3 || flag == 10 || flag == 4 || inSpecial();
  }

  private final void updateMood(Fighter player1)
  {
    // Rebuilt from scratch each call, starting from row 0's base deltas.
    deltaA = deltas[0][0][0];
    deltaB = deltas[0][0][1];
    deltaC = deltas[0][0][2];
    int i = 1;
    // Allowance is max(1, 3 - difficulty) + 1. At difficulty 0 it is 4, so 6 hits in the opponent's streak
    // add 2 to deltaA.
    i = 3 - GameCanvas.difficulty <= 0 ? 1 : 3 - GameCanvas.difficulty;
    if(player1.hitStreak - (i + 1) > 0)
      deltaA += player1.hitStreak - (i + 1);
    // Whole seconds since the last decision plus GameCanvas.bonus.
    deltaA = (int)(deltaA + ((GameCanvas.elapsedTime() - lastDecisionTime) / 1000L + GameCanvas.bonus));
    int k = rangeIndex(GameCanvas.elapsedTime() - lastDecisionTime, (byte)1);
    addDelta(1, k);
    k = rangeIndex(gapToOther(), (byte)2);
    addDelta(2, k);
    k = rangeIndex(energy, (byte)3);
    addDelta(3, k);
    k = rangeIndex(comboTimer, (byte)4);
    addDelta(4, k);
    k = rangeIndex(comboTimer, (byte)5);
    addDelta(5, k);
    // Row 6 reuses the comboTimer band from row 5.
    if(player1.isVulnerable())
      addDelta(6, k);
    // Actions are chosen only from neutral 0 or jump forward 7.
    if(flag == 0 || flag == 7)
      chooseAction(deltaA, deltaB, deltaC);
  }

  private void chooseAction(int i, int j, int k)
  {
    // Once guardLeft is used up and deltaA is not the largest, retreat is considered only when
    // deltaC is the largest. Example: A 5, B 7, C 3 does nothing this tick.
    if(guardLeft <= 0 && (i < j || i < k))
    {
      if(k >= i && k >= j)
          considerRetreat();
      return;
    } else
    {
      decideReaction();
      return;
    }
  }

  private final void decideReaction()
  {
    int i = GameCanvas.randomPercent();
    // In jump forward, the reaction is always a jump kick.
    if(flag == 7)
    {
      setState((byte)10);
      return;
    }
    if(gapToOther() > reach)
    {
      moveIntent = 1;
      return;
    }
    // At most one emergency special 16 per round, when energy is below 20 and the roll is below
    // 30.
    if(energy < 20 && i < 30 && !warned)
    {
      warned = true;
      setState((byte)16);
      return;
    }
    if(guardLeft <= 0)
    {
      // The countdown restarts between 1 and 3 + difficulty (1 to 3 at difficulty 0), and this
      // decision becomes a backward walk.
      guardLeft = GameCanvas.randomRange(1, 6 - (3 - GameCanvas.difficulty));
      setState((byte)21);
      return;
    }
    if(flag == 0)
      guardLeft--;
    // Rage fires the special on rolls below 80; otherwise the chance is comboStage × 8 (16 at
    // stage 2). The stage also becomes the damage scale.
    if(enraged && i < 80 || comboStage > 0 && comboStage << 3 > i)
    {
      damageScale = comboStage;
      setState((byte)15);
      return;
    }
    // Roll below 8: jump kick 10; below 30: kick 4; otherwise punch 3. Only this path refreshes
    // lastDecisionTime.
    if(i < 8)
      setState((byte)10);
    else
    if(i < 30)
      setState((byte)4);
    else
      setState((byte)3);
    lastDecisionTime = GameCanvas.elapsedTime();
  }

  private final void considerRetreat()
  {
    Fighter other = GameCanvas2.getOtherRacer(this);
    int i = 0;
    // Energy picks the guardChances row: above 80 is row 0, between 50 and 80 row 1, between 30
    // and 50 row 2 and below 30 row 3.
    if(energy > 80)
      i = 0;
    else
    if(energy > 50 && energy < 80)
      i = 1;
    else
    if(energy > 30 && energy < 50)
      i = 2;
    else
    if(energy < 30)
      i = 3;
    int j = GameCanvas.randomRange(0, 100);
    // The entry indexed by the current charge count gives the percent chance to block a vulnerable
    // opponent.
    if(other.isVulnerable() && j < GameCanvas2.instance.guardChances[i][guardPoints] && guardPoints > 0)
      setState((byte)12);
    int k = gapToOther();
    // Backs off when closer than twice reach. Otherwise, with fewer than 2 charges, it picks 5
    // with chance 70 - 5*charges (65% at 1 charge).
    if(k < reach + reach && flag != 21)
    {
      moveIntent = 2;
      return;
    }
    if(guardPoints < 2 && GameCanvas.randomPercent() < 70 - guardPoints * 5)
      setState((byte)5);
  }

  public final int gapToOther()
  {
    AnimatedSprite ls = GameCanvas2.getOtherRacer(this);
    int i = 0;
    // Horizontal space between the two bodies, using frame 0's width. Example: facing 0 at x 40,
    // width 30, opponent at 100 gives 30. Overlap gives a negative value, and no opponent gives 0.
    if(ls != null && facing == 0)
      i = ls.posX - (posX + frameW[0]);
    else
    if(ls != null)
      i = posX - (ls.posX + ls.frameW[0]);
    return i;
  }

  private final byte findHitFrame(Fighter other)
  {
    if(hitBoxes[animFrame].length == 0)
      return -1;
    // hitX and hitY are reused to hold the opponent's left anchor and frame width.
    hitX = other.getAnchorX();
    hitY = other.getFrameWidth();
    if(inRange(hitX, hitY, getHitX()))
      return 0;
    // Tests at most two points per frame and returns the first index inside the opponent's span,
    // or -1.
    return hitBoxes[animFrame].length <= 1 || !inRange(hitX, hitY, getHitY()) ? (byte)-1 : (byte)1;
  }

  private static final boolean inRange(int i, int j, int k)
  {
    // Strictly inside: for a start of 50 and a width of 20, only 51 to 69 count.
    return i < k && i + j > k;
  }


public final void animate()
{
	frame++;
	byte byte0 = flag;
	switch(flag)
	{
	case 0: // '\0'
	case 1: // '\001'
	case 2: // '\002'
		// Idle and walk loops wrap. In practice these states are reset to 0 on every tick.
		if(frame >= animSequences[flag].length)
			frame = 0;
		if(GameCanvas2.practiceMode)
		{
			setState((byte)0);
		}
		break;

	case 3: // '\003'
	case 4: // '\004'
	case 6: // '\006'
	case 7: // '\007'
	case 8: // '\b'
	case 13: // '\r'
		// In practice step 6, jump forward freezes at the middle frame of its sequence.
		if(flag == 7 && GameCanvas2.sequenceStep == 6 && GameCanvas2.practiceMode)
		{
			if(frame >= animSequences[flag].length / 2)
				frame = (short)(animSequences[flag].length / 2);
			break;
		}
		// One-shot states return to neutral when their sequence ends; setState also zeroes frame.
		if(frame >= animSequences[flag].length)
		{
			setState((byte)0);
			frame = 0;
		}
		break;

	case 18: // '\022'
		// Knockout holds its last frame.
		if(frame >= animSequences[flag].length)
			frame = (short)(animSequences[flag].length - 1);
		break;

	case 20: // '\024'
		if(frame >= animSequences[1].length)
		{
			frame = 0;
			setState((byte)0);
		}
		// States 20 and 21 play the walk sequences 1 and 2; byte0 selects the row read below.
		byte0 = 1;
		break;

	case 21: // '\025'
		if(frame >= animSequences[2].length)
		{
			frame = 0;
			setState((byte)0);
		}
		byte0 = 2;
		break;

	default:
		if(frame >= animSequences[flag].length)
		{
			setState((byte)0);
			// Other states also put the fighter back on baseY when they end.
			posY = baseY;
			frame = 0;
		}
		break;
	}
	// A non-zero link starts an overlay animation for this frame.
	if(animLinks[byte0][frame] != 0)
		setAnim(animLinks[byte0][frame]);
	setFrame(animSequences[byte0][frame]);
	if(currentAnim != -1)
	{
		advanceFrame();
		if(animStep == 0 && fighterIndex == 1)
		{
			currentAnim = -1;
		}
	}
}

  private void cancelPending()
  {
    // Clears the request value and hold timer but leaves hasPendingState as it is.
    pendingState = -1000;
    chargingHeavy = false;
    chargeStart = 0L;
  }

  public final void resolvePending()
  {
    Fighter player1 = GameCanvas2.getOtherRacer(this);
    // Input is dropped while the opponent is in a special, except 52.
    if(player1.inSpecial() && pendingState != 52)
    {
      cancelPending();
      return;
    }
    if(hasPendingState)
      switch(pendingState)
      {
      case 3: // '\003'
      case 52: // '4'
        chargingHeavy = false;
        chargeStart = 0L;
        {
            Fighter player = GameCanvas2.getOtherRacer(this);
            // With a charge left, a back request blocks an attacking opponent. This return leaves
            // hasPendingState set, so the next call reaches the default case.
            if (guardPoints > 0 && flag != 12 && player.isVulnerable()) {
                setState((byte) 12);
                GameCanvas2.redrawNeeded = true;
                cancelPending();
                return;
            }
        }
		
        if(GameCanvas2.currentState == 12)
        {
          // In screen 12 each back request shortens hiddenTimer by 2 and subtracts the new value
          // from hiddenCounter; for example, timer 10 becomes 8 and the counter drops by 8. The
          // return keeps the request pending for later calls.
          GameCanvas2.hiddenTimer -= 2;
          GameCanvas2.hiddenCounter -= GameCanvas2.hiddenTimer;
          return;
        }
        if(!player1.inSpecial() && flag != 2 && flag != 21)
		 	setState((byte) 2);
        return;

      case 4: // '\004'
      case 53: // '5'
        chargingHeavy = false;
        chargeStart = 0L;
		if(GameCanvas2.currentState == 12)
        {
          GameCanvas2.hiddenTimer -= 2;
          // Forward requests in screen 12 shorten the timer the same way but add it to the
          // counter.
          GameCanvas2.hiddenCounter += GameCanvas2.hiddenTimer;
          break;
        }
        if(flag != 1 && flag != 20)
          setState((byte)1);
        break;

      case 49: // '1'
        chargingHeavy = false;
        chargeStart = 0L;
        setState((byte)8);
        break;

      case 50: // '2'
        chargingHeavy = false;
        chargeStart = 0L;
        setState((byte)7);
        break;

      case 51: // '3'
        chargingHeavy = false;
        chargeStart = 0L;
        if(energy < 20 && !warned)
        {
          GameCanvas2.setScreen((byte)14);
          GameCanvas2.lastKeyTime = GameCanvas.elapsedTime();
          warned = true;
          break;
        }
        // State 5 is allowed only within 3000 ms of this fighter's last landed hit.
        if(System.currentTimeMillis() - lastHitTime < 3000L)
          setState((byte)5);
        break;

      default:
        chargingHeavy = false;
        chargeStart = 0L;
        break;

      case 54: // '6'
        // Starts the hold timer that update compares with GameCanvas.holdTime to fire a special.
        chargingHeavy = true;
        chargeStart = System.currentTimeMillis();
        // Outside practice the button attacks at once: a jump kick from either jump, otherwise
        // punch or kick on a coin flip.
        if(!GameCanvas2.practiceMode)
        {
          if(flag == 7)
            setState((byte)10);
          else
          if(flag == 8)
            setState((byte)11);
          else
          if(GameCanvas.randomPercent() > 50)
            setState((byte)3);
          else
            setState((byte)4);
        }
        break;
      }
    hasPendingState = false;

    // Every path that leaves the switch by break ends here, clearing the request.
    pendingState = -1000;
  }

  public final void draw(Graphics graphics2d)
  {
    try
    {
		graphics2d.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      
		if(facing == 0)
      {
        graphics2d.setColor(GameCanvas.shadowColors[GameCanvas2.instance.mode]);
        // A shadow is drawn under the feet, coloured by game mode and moved with the screen shake.
        // For facing 1 it shifts left by frame 0's width.
        graphics2d.fillRoundRect(posX, (posY + frameH[0]) - 5 + GameCanvas2.shakeOffset, frameW[animFrame], 8, 20, 10);
      } else
      {
        graphics2d.setColor(GameCanvas.shadowColors[GameCanvas2.instance.mode]);
        graphics2d.fillRoundRect((posX - frameW[0]), (posY + frameH[0]) - 5 + GameCanvas2.shakeOffset, frameW[animFrame], 8, 20, 10);
      }
	// The overlay animation is drawn only in screen states 0 and 2, and before the body frame so
	// the frame is on top.
	if(currentAnim != -1 && (GameCanvas2.currentState == 0 || GameCanvas2.currentState == 2) )
        super.drawCurrent(graphics2d);
		super.drawFrame(graphics2d, animFrame, posX, posY + GameCanvas2.shakeOffset);
    }
    catch(Throwable throwable) { }
  }
}
