/*
 * Runs the intro splash and the menu, dialog and result screens as one shared instance whose
 * current screen is the first entry of a byte stack. getInstance creates that instance, loads its
 * images and pushes the requested state, with the splash state 14 on top until the game has
 * started. Each update advances time-driven effects, and render draws either the splash phases or
 * the background plus the screen for the top state; that drawing also computes layout values such
 * as items, scrollMax, boxTop and sliderTop. keyPressed reads those values, so a screen must be
 * drawn once before its keys act as intended. keyPressed then changes GameCanvas flags, pushes new
 * states or calls goBack to pop them, and several shared fields are static, so they keep their
 * values after dispose.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and intro screen controller. The state at the top of a small state
 * stack selects which screen is drawn and how key presses are handled.
 */
public class MenuScreen implements Updatable {

	/**
	 * Returns the single shared screen, creating it on first use; later calls reuse it and only
	 * push the requested state, so a nonzero mode requested twice sits on the stack twice.
	 */
	public static final Updatable getInstance(byte mode) {
		if (instance == null) {
			instance = new MenuScreen();
			// instance is assigned before loadImages runs because loadImages passes the static
			// instance to AssetLoader.loadMenuAssets; with the two lines swapped it would pass
			// null.
			instance.loadImages();
			// Starts the splash clock, which update compares against the 2000 ms hold of each
			// intro phase.
			instance.phaseStart = System.currentTimeMillis();
		}
		instance.pushState(mode);
		if (!KOF2Dbi.started) {
			// Before the game has started, state 14 goes on top of the requested mode so the
			// splash plays first; when it ends, update pushes state 0, which replaces the stack,
			// or state 49 above it.
			instance.pushState((byte) 14);
		}
		// render skips drawState while hidden is true, and dispose is the only code here that sets
		// it.
		instance.hidden = false;
		return instance;
	}

	private MenuScreen() {
		assets = new AssetLoader();
	}

	/** Pushes a state onto the stack (state 0 resets the stack) and resets scroller state. */
	public final void pushState(byte state) {
		// Every push starts the new screen unscrolled with the first entry selected, and the next
		// drawDialog passes resetText as true to drawWrappedText; scrollY restarts at half the
		// screen height minus 30 for the marquee in update.
		resetText = true;
		scrollPos = 0;
		scrollMax = 0;
		resetFlag = true;
		menuState = 0;
		scrollY = GameCanvas.screenHeight / 2 - 30;
		// sliderTop stays 0 until the next drawDialog with icons stores the top of the icon band
		// again.
		sliderTop = 0;
		selected = 0;

		// State 0 replaces the whole stack with {0}, so the main menu has no history below it.
		if (state == 0) {
			stateStack = new byte[] { 0 };
		} else {
			// Any other state is prepended: {3, 0} becomes {4, 3, 0} after pushState(4), and
			// goBack later drops index 0 to return to {3, 0}.
			final byte[] updated = new byte[stateStack.length + 1];
			System.arraycopy(stateStack, 0, updated, 1, stateStack.length);
			updated[0] = state;
			stateStack = updated;
		}
	}

	/** Loads the four corner images and the remaining menu assets. */
	private void loadImages() {
		cornerImages = new Image[4];
		// The bundle read from "/i" must hold at least four entries; each of the first four byte
		// arrays is decoded as one corner image, in the order drawCorners lays out the grid.
		byte[][] rawCorners = AssetLoader.readResourceBundle("/i");
		cornerImages[0] = Image.createImage(rawCorners[0], 0, rawCorners[0].length);
		cornerImages[1] = Image.createImage(rawCorners[1], 0, rawCorners[1].length);
		cornerImages[2] = Image.createImage(rawCorners[2], 0, rawCorners[2].length);
		cornerImages[3] = Image.createImage(rawCorners[3], 0, rawCorners[3].length);

		// The row height below reads sprites and imageSet, so it has to run after loadMenuAssets,
		// which receives the static instance.
		AssetLoader.loadMenuAssets(instance);
		if (sprites != null) {
			// Row height is sprite 0's first frame height plus 7, or the splash image height plus
			// 3; a 40 px frame gives 47. Menus, tables and text pages start at this y, and the sum
			// must stay below 128 to fit the byte.
			rowHeight = (byte) (sprites[0].frameH[0] + 7);
		} else if (imageSet[2] != null) {
			rowHeight = (byte) (imageSet[2].getHeight() + 3);
		}
	}

	/** Drives all time-based effects such as background scrolling and splash logic. */
	public final void update() {
		frameTick++;
		// The background scrolls only when imageSet has a tile at index 8. It moves 2 px up and
		// left per update and snaps to 0 once past a full tile: for a 32 px tile the offset runs
		// 0, -2, ... -32, -34 and then resets.
		if (imageSet.length > 8 && imageSet[8] != null) {
			backgroundY -= 2;
			if (backgroundY < -(imageSet[8].getHeight())) {
				backgroundY = 0;
			}
			backgroundX -= 2;
			if (backgroundX < -(imageSet[8].getWidth())) {
				backgroundX = 0;
			}
		}

		// State 14 is the intro splash, stepping phase from -1 up to 3; render moves it from -1 to
		// 0.
		if (stateStack[0] == 14) {
			if (phase == 2 && sprites != null) {
				for (int idx = 0; idx < sprites.length; idx++) {
					sprites[idx].frame++;
					// Frames clamp at the last frame, so a finished sprite holds its
					// final pose instead of wrapping.
					if (sprites[idx].frame >= sprites[idx].frameH.length) {
						sprites[idx].frame = (short) (sprites[idx].frameH.length - 1);
						// Only sprite 0 reaching its last frame marks the animation finished;
						// restarting phaseStart then drives the 200 ms flash in render and the
						// 1000 ms hold before the menu opens.
						if (!finished && idx == 0) {
							finished = true;
							phaseStart = System.currentTimeMillis();
						}
					}
					sprites[idx].setFrame(sprites[idx].frame);
				}
			}

			// The phase is held while it is 3 or 4, or while under 2000 ms have passed since
			// phaseStart with no restart requested; otherwise the else branch moves on. Phases 0
			// and 1 thus last about 2000 ms each, and phase 2 moves to 3 after 2000 ms if it has
			// not exited first.
			if ((phase == 4 || phase == 3) || (!KOF2Dbi.restartRequested
					&& System.currentTimeMillis() - phaseStart <= 2000)) {
				// Phase 3 ends the intro when a splash image exists or a restart was requested, so
				// with an image it lasts one update; phase 2 ends it on a restart request, or once
				// finished is set and GameCanvas.elapsedTime() is more than 1000 past phaseStart.
				if (phase == 3 && (imageSet[2] != null | KOF2Dbi.restartRequested)
						|| phase == 2
								&& (KOF2Dbi.restartRequested || finished
										&& GameCanvas.elapsedTime() - phaseStart > 1000)) {
					// The restart flag is cleared first so it cannot end a later intro at once.
					KOF2Dbi.restartRequested = false;
					// Intro finished: open the language list if no language is set, else the main menu.
					if (AssetLoader.getLang().equals("")) {
						pushState((byte) 49);
					} else {
						pushState((byte) 0);
					}
					// Snapping every sprite to its last frame lets drawSprites show the finished
					// pose as the header of the menu screens.
					if (null != sprites) {
						for (int idx = 0; idx < sprites.length; idx++) {
							sprites[idx].frame = (short) (sprites[idx].frameH.length - 1);
							sprites[idx].setFrame(sprites[idx].frame);
						}
					}
					GameCanvas.dirty = true;
					GameCanvas.lastDirty = true;
				} else if (phase == 4) {
					KOF2Dbi.restartRequested = false;
					if (AssetLoader.getLang().equals("")) {
						pushState((byte) 49);
					} else {
						pushState((byte) 0);
					}
					for (int idx = 0; idx < sprites.length; idx++) {
						sprites[idx].frame = (short) (sprites[idx].frameH.length - 1);
						sprites[idx].setFrame(sprites[idx].frame);
					}
					GameCanvas.dirty = true;
					GameCanvas.lastDirty = true;
				}
			} else {
				// Clears any restart request and advances the phase one step with a fresh clock;
				// the phase stops at 3, which the branch above handles.
				KOF2Dbi.restartRequested = false;
				if (phase < 3) {
					phase++;
					phaseStart = System.currentTimeMillis();
				}
			}
		} else if (stateStack[0] == 44) {
			// Difficulty chooser marquee: bounce the highlight vertically.
			if (scrollY <= sliderTop && !scrollDown) {
				// sliderTop is the icon band top stored by drawDialog, and scrollY bounces between
				// it and the bottom of the selected stage's corner image. scrollDown and the sign
				// of scrollStep flip together, so starting from true and +5 the marquee moves down
				// 5 px per update, then back up.
				scrollDown = !scrollDown;
				scrollStep = -scrollStep;
			}
			if (scrollY >= sliderTop + cornerImages[GameCanvas.selectedStage].getHeight()
					&& scrollDown) {
				scrollDown = !scrollDown;
				scrollStep = -scrollStep;
			}
			scrollY += scrollStep;
		}

		// Copies the dirty flag into lastDirty at the end of every update.
		GameCanvas.lastDirty = GameCanvas.dirty;
	}

	/** Draws a generic centered card so each state can reuse consistent spacing. */
	public final void drawDialog(Graphics g, String headline, Image[] icons, String body, int headerLift) {
		// Every dialog first clears the whole screen to black, covering the background tiles
		// render drew just before drawState.
		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// xOffset starts at a quarter of the width and narrows the body width later; footWidth,
		// the width of the arrow image imageSet[4] that drawHints uses, sets the text's left
		// margin and the divider line.
		int xOffset = GameCanvas.screenWidth / 4;
		int footWidth = imageSet[4].getWidth();
		int scrollerX = xOffset;
		int footprint = 0;
		int startY = 0;
		// textBaseY is public static; it starts gapY px below the screen middle and later bounds
		// the body box height.
		textBaseY = (GameCanvas.screenHeight / 2) + gapY;

		if (headline != null) {
			footprint = GameCanvas.measureText(GameCanvas.fontSize);
		}

		// With no icon and no headline, the text base drops to one row above the bottom, so a
		// plain text page gets nearly the full height.
		if (icons != null && icons[0] != null) {
			footprint += icons[0].getHeight();
		} else if (headline == null) {
			textBaseY = GameCanvas.screenHeight - rowHeight;
		}

		if (body != null) {
			footprint += textBaseY;
		}

		// startY centres the footprint in the space below headerLift: with a 320 px screen,
		// headerLift 47 and footprint 200 it is 47 + 136 - 100 = 83.
		startY += headerLift + (GameCanvas.screenHeight - headerLift) / 2
				- footprint / 2;
		if (headline != null) {
			// The headline is drawn at the top, so startY is pushed to at least one text height
			// plus 10 to keep the content clear of it.
			if (GameCanvas.measureText(GameCanvas.fontSize) + 10 > startY) {
				startY = GameCanvas.measureText(GameCanvas.fontSize) + 10;
			}
			GameCanvas.drawCenteredText(g, headline, 0);
		}

		if (icons != null) {
			// The icon row is centred in the right two thirds of the screen: on a 240 px screen
			// one 60 px icon gives cursorX = 80 + 80 - 30 = 130, spanning 130 to 190 around 160.
			xOffset = (GameCanvas.screenWidth - icons[0].getWidth() * icons.length) / 3;
			int cursorX = GameCanvas.screenWidth / 3 + (GameCanvas.screenWidth - GameCanvas.screenWidth / 3)
					/ 2 - icons[0].getWidth() * icons.length / 2;
			scrollerX = GameCanvas.screenWidth / 3;
			// imagesX and sliderTop keep the icon band position for the state 44 marquee drawn
			// right after this call.
			imagesX = cursorX;
			int posY = startY;
			// Null icons are skipped without moving the cursor, and each step uses the first
			// icon's width, so the row expects equal widths.
			for (int idx = 0; idx < icons.length; idx++) {
				if (icons[idx] != null) {
					g.drawImage(icons[idx], cursorX, posY, 20);
					cursorX += icons[0].getWidth();
				}
			}
			// Cache the icon band so the difficulty selector can animate on top.
			sliderTop = startY + 2;
			// Three offset rounded rectangles in two colours form the frame; each starts at
			// scrollerX and is screenWidth wide, so its right edge runs off the screen.
			g.setColor(0x33cc);
			g.drawRoundRect(scrollerX - 1, startY - 1, GameCanvas.screenWidth,
					icons[0].getHeight() + 2, 10, 10);
			g.drawRoundRect(scrollerX - 2, startY, GameCanvas.screenWidth, icons[0].getHeight() + 2,
					10, 10);
			g.setColor(0x3fbbef);
			g.drawRoundRect(scrollerX - 2, startY - 2, GameCanvas.screenWidth,
					icons[0].getHeight() + 6, 10, 10);
			// Once icons are drawn the body starts at the screen middle, whatever startY was.
			startY = GameCanvas.screenHeight / 2;
		} else {
			startY += 2;
		}

		if (body != null) {
			// maxHeight is the room left above textBaseY after two text heights; drawWrappedText
			// receives scrollPos and resetText, and its result is used as the line count for
			// sizing the box.
			int anchorY = textBaseY - 1;
			int totalLines = GameCanvas.measureText(GameCanvas.fontSize);
			int maxHeight = (anchorY - (totalLines + totalLines));
			int lines = GameCanvas.drawWrappedText(g, body, scrollPos, footWidth + 2, startY - 2,
					GameCanvas.screenWidth - xOffset / 4 - (footWidth + 18) - 9,
					GameCanvas.screenHeight - GameCanvas.measureText(GameCanvas.bodyFont) * 3, resetText);
			// resetText is true only on the first body draw after pushState or goBack set it.
			resetText = false;
			g.setColor(0x33cc);

			int drawnHeight = 0;
			int adjust = 3;
			// scrollMarker estimates the text bottom at one body line height plus 4 per line. Past
			// the room in maxHeight the box is capped and overflow set; otherwise it is sized from
			// the line count, e.g. 3 lines of 12 px give 36 + 12 + 5 = 53 px.
			int scrollMarker = (startY + (lines) * (GameCanvas.measureText(GameCanvas.bodyFont) + 4));
			if (scrollMarker > (startY + maxHeight)) {
				drawnHeight = maxHeight;
				overflow = true;
			} else {
				overflow = false;
				maxHeight = lines * GameCanvas.measureText(GameCanvas.fontSize) + 4 * lines + 5;
				drawnHeight = maxHeight;
			}

			// A tall box is clamped to end three body lines above the screen bottom, where the
			// softkey hints sit, and loses its extra 3 px; a short box is stretched to at least
			// three body lines.
			if (drawnHeight + startY > GameCanvas.screenHeight - GameCanvas.measureText(GameCanvas.bodyFont) * 3) {
				drawnHeight = GameCanvas.screenHeight - GameCanvas.measureText(GameCanvas.bodyFont) * 3 - startY + 2;
				adjust = 0;
			} else if (drawnHeight < GameCanvas.measureText(GameCanvas.bodyFont) * 3) {
				drawnHeight = GameCanvas.measureText(GameCanvas.bodyFont) * 3;
			}

			// Once the text has been scrolled, overflow stays set so drawHints keeps showing the
			// arrows.
			if (scrollPos != 0) {
				overflow = true;
			}

			g.drawRoundRect(-20, startY - 1 - 3, GameCanvas.screenWidth - xOffset / 4 + 5 + 18,
					drawnHeight + 3 + adjust, 10, 10);
			g.drawRoundRect(-19, startY - 3, GameCanvas.screenWidth - xOffset / 4 + 5 + 18,
					drawnHeight + 3 + adjust, 10, 10);
			g.setColor(0x3fbbef);
			g.drawRoundRect(-22, startY + 1 - 3, GameCanvas.screenWidth - xOffset / 4 + 5 + 18,
					drawnHeight + 3 + adjust, 10, 10);
			g.drawLine(footWidth, startY - 2, footWidth, startY + drawnHeight + 3);
			// boxTop and boxBottom are static so drawHints, run later in the same drawState, can
			// place the arrows on the box edges.
			boxBottom = startY + drawnHeight;
			boxTop = startY - 3;

			// scrollMax is derived only while scrollPos is 0, so scrolling does not recompute it.
			// With 20 lines, drawnHeight 117 and 10 px body lines, 120 / 12 = 10 lines fit, 20 -
			// 10 + 1 = 11 are hidden, and scrollMax becomes 13.
			if (overflow && scrollPos == 0) {
				int linesHidden = lines - ((drawnHeight + 3) / (GameCanvas.measureText(GameCanvas.bodyFont) + 2)) + 1;
				if (linesHidden > 0) {
					scrollMax = linesHidden + 2;
				}
			}
		}
	}

	/** Tiles the scrolling menu background. */
	public final void drawBackground(Graphics g) {
		// The tile offsets are shifted in update(); one extra tile each way covers the gap.
		for (int idx = 0; idx < GameCanvas.screenWidth / imageSet[8].getWidth() + 2; idx++) {
			for (int j = 0; j < GameCanvas.screenHeight / imageSet[8].getHeight() + 2; j++) {
				// A 240 px screen with 32 px tiles draws 9 columns covering 288 px, enough while
				// backgroundX has shifted by up to 34 px.
				g.drawImage(imageSet[8], backgroundX + idx * imageSet[8].getWidth(), backgroundY + j
						* imageSet[8].getHeight(), 20);
			}
		}
	}

	/** Draws the intro splash phases or the screen of the current menu state. */
	public final void render(Graphics g) {
		// State 14 draws only the splash and returns before the background, state screen and
		// hints.
		if (stateStack[0] == 14) {
			// The first splash render starts phase 0 with a fresh clock, so the first still image
			// gets its full hold from the first frame drawn.
			if (phase == -1) {
				phase = 0;
				phaseStart = System.currentTimeMillis();
			}
			// Phases 0 and 1 each show one still image centred on a filled screen, imageSet[0] and
			// then imageSet[1].
			if (phase == 0) {
				g.setColor(0xfffffff);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.drawImage(imageSet[0], GameCanvas.screenWidth / 2 - imageSet[0].getWidth() / 2,
						(GameCanvas.screenHeight / 2) - imageSet[0].getHeight() / 2, 20);
				return;
			} else if (phase == 1) {
				g.setColor(0xfffffff);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.drawImage(imageSet[1], GameCanvas.screenWidth / 2 - imageSet[1].getWidth() / 2,
						(GameCanvas.screenHeight / 2) - imageSet[1].getHeight() / 2, 20);
				return;
			} else if (finished && GameCanvas.elapsedTime() - phaseStart < 200) {
				g.setColor(0xffffffff);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				return;
			} else if (phase == 2 | phase == 3) {
				g.setColor(0x000000);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if (sprites != null) {
					for (int idx = 0; idx < sprites.length; idx++) {
						if ((phase == 3 && finished && sprites[idx].name.equals("M2"))
								|| (phase == 3 && !sprites[idx].name.equals("M2")) || phase != 3) {
							sprites[idx].draw(g);
						}
					}
				} else {
					g.setColor(0x000000);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					if (imageSet[2] != null) {
						g.drawImage(imageSet[2], GameCanvas.screenWidth / 2 - imageSet[2].getWidth()
								/ 2, (GameCanvas.screenHeight / 2) - imageSet[2].getHeight() / 2, 20);
					}
				}
			}
			return;
		}

		// Menu states get a cleared screen, the tiled background when imageSet reaches index 8,
		// and their own screen unless hidden.
		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (imageSet.length > 8) {
			drawBackground(g);
		}
		if (hidden) {
			return;
		}
		drawState(g);
	}

	/**
	 * Draws the header shared by several menu screens: all sprites in their current frames, or the
	 * splash image at the top centre when there are no sprites.
	 */
	private void drawSprites(Graphics g) {
      if(this.sprites != null) {
         for(int idx = 0; idx < this.sprites.length; ++idx) {
            this.sprites[idx].draw(g);
         }
      } else if(this.imageSet[2] != null) {
         g.drawImage(this.imageSet[2], GameCanvas.screenWidth / 2 - this.imageSet[2].getWidth() / 2, 0, 20);
      }

   }

	/** Renders whichever UI state is at the top of the stack and overlays hint text. */
	public final void drawState(Graphics g) {
		// States without a case draw nothing but still get the clip reset and hints below.
		switch (stateStack[0]) {
		case 0:
			// Drawing the main menu marks the intro as played, which lets goBack leave the
			// language list and shows its right label; it also clears GameCanvas.playing.
			introPlayed = true;
			GameCanvas.playing = false;
			GameCanvas.showIntro = true;
			drawSprites(g);
			drawMainMenu(g);
			break;
		case 1:
			drawCorners(g);
			break;
		case 2:
			drawRecords(g);
			drawSprites(g);
			break;
		case 3:
			drawOptionsMenu(g);
			drawSprites(g);
			break;
		// Text pages 4, 5 and 13 pass rowHeight as headerLift so the body sits below the sprite
		// header drawn after it.
		case 4:
			drawDialog(g, null, null,
					GameCanvas.strings[9]
							+ " << " + GameCanvas.strings[106] + " " +
							 GameCanvas.version,
					this.rowHeight);
			drawSprites(g);
			break;
		case 5:
			drawDialog(g, null, null, GameCanvas.strings[13], this.rowHeight);
			drawSprites(g);
			break;
		case 10:
			drawStartPage(g);
			break;
		case 13:
			drawDialog(g, null, null, GameCanvas.strings[11], this.rowHeight);
			drawSprites(g);
			break;
		case 15:
			drawScore(g);
			break;
		// Result screens 38, 39, 40 and 47 pair a headline with the corner image of the selected
		// slot, next stage or selected stage and the matching text line.
		case 38:
			drawDialog(g, GameCanvas.strings[38], new Image[] {
					cornerImages[GameCanvas.selectedSlot] },
					GameCanvas.winLines[GameCanvas.selectedSlot], 0);
			break;
		case 39: {
			Image image = cornerImages[GameCanvas.nextStage];
			drawDialog(g, GameCanvas.strings[73], new Image[] { image }, GameCanvas.values[GameCanvas.nextStage], 0);
			break;
		}
		case 40:
			drawDialog(g, GameCanvas.strings[39], new Image[] {
					cornerImages[GameCanvas.selectedStage] },
					GameCanvas.finalLines[GameCanvas.selectedSlot], 0);
			break;
		// One icon per true entry of GameCanvas.flags, in order, indexing cornerImages by flag
		// position; an image at imageSet[6] replaces them when present.
		case 41: {
			int count = 0;

			for (int i = 0; i < GameCanvas.flags.length; ++i) {
				if (GameCanvas.flags[i]) {
					++count;
				}
			}

			Image[] icons = new Image[count];
			int slot = 0;

			for (int i = 0; i < GameCanvas.flags.length; ++i) {
				if (GameCanvas.flags[i]) {
					icons[slot] = cornerImages[i];
					++slot;
				}
			}

			if (imageSet.length > 5 && imageSet[6] != null) {
				icons = new Image[] { imageSet[6] };
			}

			drawDialog(g, null, icons, GameCanvas.strings[76], 0);
			break;
		}
		case 42: {
			// The body is strings[74], a "<", then strings[79] and the remaining time.
			StringBuffer text = new StringBuffer(GameCanvas.strings[74]);
			text.append("<");
			text.append(GameCanvas.strings[79] + " " + GameCanvas.timeRemaining);
			drawDialog(g, GameCanvas.strings[38], new Image[] {
					cornerImages[GameCanvas.selectedSlot] }, text
					.toString(), 0);
			break;
		}
		case 43: {
			Image[] icons = null;
			if (imageSet.length > 5 && imageSet[6] != null) {
				icons = new Image[] { imageSet[6] };
			}

			drawDialog(g, null, icons, GameCanvas.strings[75], 0);
			break;
		}
		case 44: {
			// The dialog is drawn first so imagesX and sliderTop are current; the clip then limits
			// drawing to the corner image while imageSet[3] tiles stack from sliderTop down to the
			// scrollY that update bounces.
			drawDialog(g, null, new Image[] {
					cornerImages[GameCanvas.selectedStage] },
					getDifficultyLabel(), 0);
			final int markerX = imagesX + cornerImages[GameCanvas.selectedStage].getWidth()
					/ 2 - imageSet[3].getWidth() / 2;
			g.setClip(imagesX, sliderTop,
					cornerImages[GameCanvas.selectedStage].getWidth(),
					cornerImages[GameCanvas.selectedStage].getHeight());

			for (int y = sliderTop; y < scrollY; y += imageSet[3].getHeight()) {
				g.drawImage(imageSet[3], imagesX, y, 20);
			}
			break;
		}
		case 45: {
			Image[] icons = null;
			if (imageSet.length > 5 && imageSet[5] != null) {
				icons = new Image[] { imageSet[5] };
			}

			drawDialog(g, null, icons, GameCanvas.strings[46], 0);
			break;
		}
		case 46: {
			// States 46 and 50 fall back to all four corner images when their own image is
			// missing.
			Image[] icons = cornerImages;
			if (imageSet.length > 6 && imageSet[7] != null) {
				icons = new Image[] { imageSet[7] };
			}

			drawDialog(g, null, icons, GameCanvas.strings[62], 0);
			break;
		}
		case 47:
			drawDialog(g, GameCanvas.strings[39], new Image[] {
					cornerImages[GameCanvas.selectedStage] },
					GameCanvas.loseLines[GameCanvas.selectedStage], 0);
			break;
		case 48:
			drawDialog(g, null, null, GameCanvas.strings[100], 0);
			break;
		case 49:
			// Language selection list.
			AssetLoader.drawLanguageMenu(g, this);
			drawSprites(g);
			break;
		case 50: {
			Image[] icons = cornerImages;
			if (imageSet.length > 5 && imageSet[6] != null) {
				icons = new Image[] { imageSet[6] };
			}

			drawDialog(g, null, icons, GameCanvas.strings[63], 0);
			break;
		}
		case 51:
			drawInfoPage(g);
			break;
		case 52:
			drawDialog(g, GameCanvas.strings[81], null, GameCanvas.strings[82], 0);
			break;
		default:
			break;
		}

		// The clip is reset after every state, since state 44 narrows it, so the hints can draw
		// anywhere.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawHints(g);
	}

	public final void drawScore(Graphics g) {
		// Builds a two-column score table: six bonus rows, a dashed separator, the round score and
		// the total score, each value prefixed with a space.
		StringBuffer buf = new StringBuffer();
		int titleLen = GameCanvas.strings[78].length();

		int loop;
		// The label separator has as many dashes as the title strings[78] has characters; the
		// value separator matches " " plus the round score, so a round score of 1500 gives five
		// dashes.
		for (loop = 0; loop < titleLen; ++loop) {
			buf.append("-");
		}

		String[] items = new String[] { GameCanvas.strings[121],
				GameCanvas.strings[120], GameCanvas.strings[122],
				GameCanvas.strings[123], GameCanvas.strings[124],
				GameCanvas.strings[125], buf.toString(), GameCanvas.strings[22],
				GameCanvas.strings[79] };
		int nameLen = new StringBuffer().append(" ").append(GameCanvas.roundScore).toString()
				.length();
		buf = new StringBuffer();

		for (loop = 0; loop < nameLen; ++loop) {
			buf.append("-");
		}

		String[] labels = new String[] {
				new StringBuffer().append(" ").append(Fighter.specialBonus).toString(),
				new StringBuffer().append(" ").append(Fighter.hitBonus).toString(),
				new StringBuffer().append(" ").append(Fighter.energyBonus).toString(),
				new StringBuffer().append(" ").append(Fighter.timeBonus).toString(),
				new StringBuffer().append(" ").append(Fighter.guardBonus).toString(),
				new StringBuffer().append(" ").append(Fighter.perfectBonus).toString(),
				buf.toString(), new StringBuffer().append(" ").append(GameCanvas.roundScore).toString(),
				new StringBuffer().append(" ").append(GameCanvas.score).toString() };
		// startY 0 puts the title at the top, since this screen draws no header.
		drawTable(g, GameCanvas.strings[78], items, labels, 0);
	}

	public final void setImages(Image[] pics) {
		imageSet = pics;
	}

	public final void setSprites(AnimatedSprite[] anims) {
		sprites = anims;
	}

	/** Renders left/right softkey labels plus scroll arrows when text overflows. */
	public final void drawHints(Graphics g) {
		// leftKey and rightKey index GameCanvas.strings for the softkey labels; -100 marks a side
		// as hidden.
		int leftKey = 45;
		int rightKey = 6;
		// Without a background tile, a black strip is cleared behind the hint row.
		if (imageSet.length < 9 || imageSet[8] == null) {
			g.setColor(0x000000);
			g.fillRect(0, GameCanvas.screenHeight - GameCanvas.measureText(GameCanvas.hintFont) - 8,
					GameCanvas.screenWidth, GameCanvas.measureText(GameCanvas.hintFont) + 8);
		}

		// The listed flow screens show no right label, nor does the language list before the intro
		// has played, nor the records opened from a screen other than the main menu.
		if (stateStack[0] == 39) {
			rightKey = 18;
		} else if (stateStack[0] == 0 || stateStack[0] == 10 || stateStack[0] == 15
				|| stateStack[0] == 42 || stateStack[0] == 47 || stateStack[0] == 38
				|| stateStack[0] == 44 || stateStack[0] == 49 && !introPlayed
				|| stateStack[0] == 43 || stateStack[0] == 41 || stateStack[0] == 40
				|| stateStack.length > 1 && stateStack[1] != 0 && stateStack[0] == 2) {
			rightKey = -100;
		}

		// The text pages and the records opened from the main menu hide the left label instead.
		if (stateStack[0] == 4 || stateStack[0] == 13 || stateStack[0] == 5
				|| stateStack.length > 1 && stateStack[1] == 0 && stateStack[0] == 2) {
			leftKey = -100;
		}

		if (GameCanvas.mirrorLayout) {
			int swap = rightKey;
			rightKey = leftKey;
			leftKey = swap;
		}

		if (rightKey > -100) {
			// The right label is right-aligned by subtracting its measured width from the screen
			// width.
			GameCanvas.drawHint(g, GameCanvas.strings[rightKey],
					GameCanvas.screenWidth - GameCanvas.measureText(GameCanvas.strings[rightKey], GameCanvas.fontSize),
					GameCanvas.screenHeight - GameCanvas.measureText(GameCanvas.hintFont) - 12 + 3);
		}

		if (leftKey > -100) {
			GameCanvas.drawHint(g, GameCanvas.strings[leftKey], 1,
					GameCanvas.screenHeight - GameCanvas.measureText(GameCanvas.hintFont) - 12 + 3);
		}

		// The arrows are the two halves of imageSet[4], each drawn under a clip: the upper half at
		// boxTop appears once the text is scrolled, the lower half at boxBottom until scrollPos
		// reaches scrollMax.
		if (overflow) {
			g.setClip(0, GameCanvas.screenHeight - 20 - imageSet[4].getHeight() / 2,
					imageSet[4].getWidth(), imageSet[4].getHeight());
			if (scrollPos != 0) {
				g.setClip(0, boxTop, imageSet[4].getWidth(),
						imageSet[4].getHeight() / 2 + 3);
				g.drawImage(imageSet[4], 0, boxTop + 3, 20);
			}

			if (scrollPos != scrollMax) {
				g.setClip(0, boxBottom - imageSet[4].getHeight() / 2,
						imageSet[4].getWidth(), imageSet[4].getHeight() / 2);
				g.drawImage(imageSet[4], 0, boxBottom - imageSet[4].getHeight(), 20);
			}
		}
	}

	private final void drawInfoPage(Graphics g) {
		GameCanvas.drawHeader(g, 2, 0, GameCanvas.strings[119], 2, 10, true);
		// The two-item list is built only while needsRefresh is set; in state 51, keyPressed
		// treats strings[3] as resetting progress and strings[4] as going back.
		if (needsRefresh) {
			setItems(new String[] { GameCanvas.strings[3], GameCanvas.strings[4] }, false);
			needsRefresh = false;
		}

		drawItems(g, (GameCanvas.screenHeight / 2));
	}

	private final void drawStartPage(Graphics g) {
		GameCanvas.drawTitle(g, GameCanvas.strings[5],GameCanvas.screenHeight / 2 - 30);
		// In state 10, keyPressed treats strings[3] as saving and calling destroyApp and
		// strings[4] as returning to the main menu.
		if (needsRefresh) {
			setItems(new String[] { GameCanvas.strings[3], GameCanvas.strings[4] }, false);
			needsRefresh = false;
		}

		drawItems(g, GameCanvas.screenHeight / 2);
	}

	/** Draws the four corner images and marks the selected one. */
	public final void drawCorners(Graphics g) {
		// The margins split the space left by two images into three gaps: a 240 px screen with 80
		// px images gives marginX 26, placing the columns at 26 and 134.
		int marginX = (GameCanvas.screenWidth - (cornerImages[0].getWidth() + cornerImages[0]
				.getWidth())) / 3;
		int marginY = (GameCanvas.screenHeight - (cornerImages[0].getHeight() + cornerImages[0]
				.getHeight())) / 3;
		// Only the corner equal to cornerIndex gets a marker in selectColor, so moving the
		// selection moves the frame and caption.
		g.setColor(-65536);
		g.drawImage(cornerImages[0], marginX, marginY, 20);
		if (cornerIndex == 0) {
			int x = marginX;
			int y = marginY;
			if (cornerIndex == 0) {
				this.drawCornerMarker(g, x, y, this.cornerIndex,this.selectColor);
			}else {
				this.drawCornerMarker(g, x, y, this.lastCorner,this.focusColor);
			}
		}

		g.drawImage(cornerImages[1], GameCanvas.screenWidth - cornerImages[1].getWidth()
				- marginX, marginY, 20);
		if (cornerIndex == 1) {
			int x = GameCanvas.screenWidth - cornerImages[1].getWidth() - marginX;
			int y = marginY;
			if (cornerIndex == 1) {
				this.drawCornerMarker(g, x, y, this.cornerIndex,this.selectColor);
			}else {
				this.drawCornerMarker(g, x, y, this.lastCorner,this.focusColor);
			}
		}

		g.drawImage(cornerImages[2], marginX, GameCanvas.screenHeight - cornerImages[2]
				.getHeight()
				- marginY, 20);
		if (cornerIndex == 2) {
			int x = marginX;
			int y = GameCanvas.screenHeight - cornerImages[2].getHeight() - marginY;
			if (cornerIndex == 2) {
				this.drawCornerMarker(g, x, y, this.cornerIndex,this.selectColor);
			} else {
				this.drawCornerMarker(g, x, y, this.lastCorner,this.focusColor);
			}
		}

		g.drawImage(cornerImages[3], GameCanvas.screenWidth - cornerImages[3].getWidth()
				- marginX, GameCanvas.screenHeight - cornerImages[0].getHeight()
				- marginY, 20);
		if (cornerIndex == 3) {
			int x = GameCanvas.screenWidth - cornerImages[3].getWidth() - marginX;
			int y = GameCanvas.screenHeight - cornerImages[3].getHeight() - marginY;
			if (cornerIndex == 3) {
				this.drawCornerMarker(g, x, y, this.cornerIndex,this.selectColor);
			} else {
				this.drawCornerMarker(g, x, y, this.lastCorner,this.focusColor);
			}
		}

		// strings[7] is drawn centred near the top, above the grid.
		GameCanvas.drawCenteredText(g, GameCanvas.strings[7], 2);
	}

	private void drawCornerMarker(Graphics g, int x, int y, byte corner, int color) {
		// Outlines the chosen image and writes the upper-cased GameCanvas.values name for that
		// corner, centred on the image and two text heights above it.
		g.setColor(color);
		g.drawRect(x, y, cornerImages[corner]
				.getWidth(), cornerImages[corner].getHeight());
		String caption = GameCanvas.values[corner].toUpperCase();
		int captionX = x
				+ (cornerImages[corner].getWidth() / 2 - GameCanvas.measureText(GameCanvas.values[corner]
						.toUpperCase(), GameCanvas.fontSize) / 2);
		int lineHeight = GameCanvas.measureText(GameCanvas.fontSize);
		GameCanvas.drawShadowText(g, caption, captionX, y - (lineHeight + lineHeight));
	}

	public final void drawRecords(Graphics g) {
		// Both columns get three extra rows: a header, one row per entry, a blank and a total.
		// Four scores give " ", four scores, "" and the total against strings[15], four values, "
		// " and strings[2]; rows line up only when scores and values have equal lengths.
		String[] scoreColumn = new String[GameCanvas.scores.length + 3];
		scoreColumn[0] = " ";

		int i;
		for (i = 1; i < scoreColumn.length - 2; ++i) {
			scoreColumn[i] = new StringBuffer().append("").append(GameCanvas.scores[i - 1]).toString();
		}

		scoreColumn[scoreColumn.length - 2] = "";
		scoreColumn[scoreColumn.length - 1] = new StringBuffer().append(GameCanvas.totalScore).append("")
				.toString();
		String[] nameColumn = new String[GameCanvas.values.length + 3];
		nameColumn[0] = GameCanvas.strings[15];

		for (i = 0; i < GameCanvas.values.length; ++i) {
			nameColumn[i + 1] = GameCanvas.values[i];
		}

		nameColumn[nameColumn.length - 2] = " ";
		nameColumn[nameColumn.length - 1] = GameCanvas.strings[2];
		// rowHeight as startY puts the table under the sprite header drawState draws after it.
		this.drawTable(g, GameCanvas.strings[16], nameColumn, scoreColumn, this.rowHeight);
	}
	/** Generic two-column table used by the records and score screens. */
	public final void drawTable(Graphics g, String title, String[] names, String[] values, int startY) {
		int left = 5;
		GameCanvas.drawShadowText(g, title, left + 4, startY + 4);
		startY += GameCanvas.measureText(GameCanvas.fontSize);
		int quarter = GameCanvas.screenWidth / 4;
		// The frame runs from the title line to 20 px above the screen bottom.
		int boxHeight = GameCanvas.screenHeight - startY - 20;
		int y = startY;
		for (int row = 0; row < names.length; ++row) {
			// Each row moves down one text height plus 2 before drawing; values share one x taken
			// from the width of the first score, and rows past the end of values show only the
			// name.
			y = y + GameCanvas.measureText(GameCanvas.fontSize) + 2;
			GameCanvas.drawText(g, names[row], left + 2, y);
			if (row < values.length) {
				GameCanvas.drawText(g, (new StringBuffer()).append("")
						.append(values[row]).toString(),
						GameCanvas.screenWidth - 22 - quarter / 4
								- GameCanvas.measureText((new StringBuffer())
										.append("").append(GameCanvas.scores[0]).toString(),
										GameCanvas.fontSize), y);
			}
		}

		g.setColor(0x33cc);
		g.drawRoundRect(-20, startY - 1, GameCanvas.screenWidth - quarter / 4 + 14, boxHeight, 10, 10);
		g.drawRoundRect(-19, startY, GameCanvas.screenWidth - quarter / 4 + 14, boxHeight, 10, 10);
		g.setColor(0x3fbbef);
		g.drawRoundRect(-22, startY + 1, GameCanvas.screenWidth - quarter / 4 + 14, boxHeight - 2, 10, 10);
		g.drawLine(left, startY - 1, left, startY - 1 + boxHeight);
	}

	private String getDifficultyLabel() {
		int labelIndex = 0;

		// Maps GameCanvas.nextStateCode() 0, 1 and 2 to strings 48, 50 and 52, and any other code
		// to strings 54.
		switch (GameCanvas.nextStateCode()) {
		case 0:
			labelIndex = 48;
			break;
		case 1:
			labelIndex = 50;
			break;
		case 2:
			labelIndex = 52;
			break;
		default:
			labelIndex = 54;
		}

		return GameCanvas.strings[labelIndex];
	}

	/** Main menu text builder; labels come from GameCanvas.strings. */
	public final void drawMainMenu(Graphics g) {
		// The list is rebuilt on every draw, so the strings[64] entry follows showExtra at once.
		// keyPressed matches the selection by label text, so the labels must be distinct.
		this.menuEntries = new Vector();
		this.menuEntries.addElement(GameCanvas.strings[2]);
		this.menuEntries.addElement(GameCanvas.strings[15]);
		if (GameCanvas.showExtra) {
			this.menuEntries.addElement(GameCanvas.strings[64]);
		}

		this.menuEntries.addElement(GameCanvas.strings[16]);
		this.menuEntries.addElement(GameCanvas.strings[17]);
		this.menuEntries.addElement(GameCanvas.strings[18]);
		String[] labels = new String[this.menuEntries.size()];

		for (int i = 0; i < labels.length; ++i) {
			labels[i] = (String) this.menuEntries.elementAt(i);
		}

		// setItems rebuilds itemY on every frame while selected is kept, so the highlight
		// survives; the order above fixes which index each label occupies.
		this.setItems(labels, false);
		this.menuEntries = new Vector();
		this.needsRefresh = false;
		this.drawItems(g, this.rowHeight);
	}

	/**
	 * Swaps in a new list of menu labels and computes the pixel offset of each
	 * line used when highlighting it.
	 */
	public final void setItems(String[] labels, boolean longItems) {
		this.items = new String[labels.length];

		for (int i = 0; i < labels.length; ++i) {
			this.items[i] = labels[i];
		}

		this.itemY = new int[labels.length];

		for (int i = 0; i < this.itemY.length; ++i) {
			// Each label sits one text height plus 3 below the previous: with 12 px text the
			// offsets are 0, 15 and 30.
			this.itemY[i] = (GameCanvas.measureText(GameCanvas.fontSize) + 3) * i;
		}

	}

	/** Builds the options list when it needs refreshing and draws it. */
	public final void drawOptionsMenu(Graphics g) {
		// The list is rebuilt only while needsRefresh is set, which is why toggling sound in
		// keyPressed sets it to refresh the label text.
		if (this.needsRefresh) {
			this.menuEntries = new Vector();
			// Both sound labels begin with strings[19], and keyPressed recognises the entry by that
			// prefix.
			String soundLabel = new StringBuffer().append(GameCanvas.strings[19]).append(" ").append(
					GameCanvas.strings[20]).toString();
			if (!GameCanvas.soundOn) {
				soundLabel = new StringBuffer().append(GameCanvas.strings[19]).append(" ").append(
						GameCanvas.strings[21]).toString();
			}

			this.menuEntries.addElement(GameCanvas.strings[8]);
			// The sound entry appears only when GameCanvas.showRecords is set, and the
			// strings[131] entry, which opens the language list, only when fullGame is set and
			// unlocked is not.
			if (GameCanvas.showRecords) {
				this.menuEntries.addElement(soundLabel);
			}

			this.menuEntries.addElement(GameCanvas.strings[126]);
			this.menuEntries.addElement(GameCanvas.strings[12]);
			this.menuEntries.addElement(GameCanvas.strings[81]);
			this.menuEntries.addElement(GameCanvas.strings[10]);
			if (GameCanvas.fullGame && !GameCanvas.unlocked) {
				this.menuEntries.addElement(GameCanvas.strings[131]);
			}

			String[] labels = new String[this.menuEntries.size()];

			for (int i = 0; i < labels.length; ++i) {
				labels[i] = (String) this.menuEntries.elementAt(i);
			}

			this.setItems(labels, false);
			this.needsRefresh = false;
		}

		this.drawItems(g, this.rowHeight);
	}

	public final void drawItems(Graphics g, int begin) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Each label is drawn at begin plus its itemY offset; the selected one first gets a bar in
		// GameCanvas.highlightColor, one text height tall and starting one text height below that
		// y.
		for (int i = 0; i < this.items.length; ++i)
			if (i == this.selected) {
				g.setColor(GameCanvas.highlightColor);
				g.fillRect(0, begin + this.itemY[i] + GameCanvas.measureText(GameCanvas.fontSize),
						GameCanvas.screenWidth, GameCanvas.measureText(GameCanvas.fontSize));
				GameCanvas.drawCenteredText(g, this.items[i], begin + this.itemY[i]);
			} else {
				GameCanvas.drawCenteredText(g, this.items[i], begin + this.itemY[i]);
			}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/** Tears down references so the menu can be rebuilt with a different asset bundle. */
	public final void dispose() {
		// Works on the static instance rather than this: it hides it, drops its lists and sprites
		// and clears instance, so the next getInstance builds and loads a new screen. Static
		// fields such as introPlayed keep their values.
		if (instance != null) {
			instance.hidden = true;
			instance.items = null;
			instance.itemY = null;
			instance.sprites = null;
		}

		instance = null;
		System.gc();
	}
	/** Moves the selection highlight upward, supporting wrap-around navigation. */
	private void moveUp() {
		if (selected > 0) {
			selected--;
		} else if (items != null && items.length > 0) {
			selected = (byte) (items.length - 1);
		}

		if (selected < 0) {
			selected = 0;
		}
		// Also steps scrollPos down by one, stopping at 0, since the same keys scroll text pages;
		// from 1 or 0 it ends at 0.
		if (scrollPos - 1 > 0) {
			scrollPos--;
		} else
			scrollPos = 0;
	}

	private void moveDown() {
		// Moves the selection down, wrapping to 0 past the last item or when there are no items,
		// and steps scrollPos up to at most scrollMax.
		if (items != null && selected < items.length - 1) {
			selected++;
		} else {
			selected = 0;
		}

		if (scrollPos + 1 < scrollMax) {
			scrollPos++;
		} else
			scrollPos = scrollMax;
	}

	public final void goBack() {
		// Flow screens and the language list before the intro has played ignore going back; other
		// states reset scrolling and selection and null items so the next draw rebuilds the list.
		if ((stateStack[0] != 10 && stateStack[0] != 15 && stateStack[0] != 15
				&& stateStack[0] != 42 && stateStack[0] != 47 && stateStack[0] != 38
				&& stateStack[0] != 41
				&& stateStack[0] != 44 && (stateStack[0] != 49 || introPlayed)
				&& stateStack[0] != 43 && stateStack[0] != 40)
		) {
			resetText = true;
			scrollMax = 0;
			selected = 0;
			scrollPos = 0;
			needsRefresh = true;
			items = null;
			// Records are left only when opened from the main menu; records opened elsewhere leave
			// through keyPressed instead.
			if (stateStack[0] == 2) {
				// Return to main menu if coming from inside the options table.
				if (stateStack.length > 1 && stateStack[1] == 0
						&& stateStack[0] == 2) {
					newRecord = false;
					pushState((byte) 0);
				}

				return;
			}

			// Leaving the options screen saves the record first, and leaving state 48 sets
			// continueMode.
			if (stateStack[0] == 3) {
				GameCanvas.saveRecord();
			}

			if (stateStack[0] == 48) {
				GameCanvas.continueMode = true;
			}

			// Screens 39, 3 and 45 return straight to the main menu by resetting the stack; other
			// states pop the top, and a single-entry stack pushes the start page 10, so going back
			// from {0} gives {10, 0}.
			if (stateStack[0] != 39 && stateStack[0] != 40 && stateStack[0] != 15 && stateStack[0] != 2
					&& stateStack[0] != 3 && stateStack[0] != 45
					) {
				if (stateStack.length > 1) {
					if (stateStack.length > 1) {
						byte[] popped = new byte[stateStack.length - 1];

						for (int i = 0; i < popped.length; ++i) {
							popped[i] = stateStack[i + 1];
						}

						stateStack = popped;
					} else {
						pushState((byte) 10);
					}

				} else {
					pushState((byte) 10);
				}
			} else {
				pushState((byte) 0);
			}
		}
	}

	/** Routes a key press based on the state at the top of the stack. */
	public final void keyPressed(int keyCode) {
		// Key 53 is handled exactly as key 6, the key that triggers the actions below.
		if (keyCode == 53) {
			keyCode = 6;
		}

		GameCanvas.idleTime = 0;

		// overflow is cleared on each key and set again by the next drawDialog.
		overflow = false;
		try {
			// A key during the sprite phase skips to phase 3. With a splash image the check below
			// then opens the main menu in the same call; without one the sprites rewind to frame 0
			// and the restart flag lets update end the intro.
			if (stateStack[0] == 14 && phase == 2) {
				phase = 3;
				if (imageSet[2] == null) {
					for (int i = 0; i < sprites.length; ++i) {
						sprites[i].frame = 0;
					}
					// Phase 3 has no exit of its own without a splash image.
					KOF2Dbi.restartRequested = true;
				}
			}

			if (stateStack[0] == 14 && phase == 3 && imageSet[2] != null) {
				pushState((byte) 0);
				return;
			}

			if (keyCode == 7 && stateStack[0] != 0) {
				// Key 7 backs out of sub-menus.
				goBack();
				return;
			}

			// While a dialog body is scrollable (scrollMax set by drawDialog), up and down scroll
			// it through moveUp and moveDown before any state handling.
			if (scrollMax != 0) {
				switch (keyCode) {
				case 1:
				case 50:
					moveUp();
					return;
				case 2:
				case 56:
					moveDown();
					return;
				}
			}

			if (keyCode == 53) {
				keyCode = 6;
			}

			// States 0, 3, 51 and 10 continue to the list handling after this switch; every other
			// state returns from its own case.
			switch (stateStack[0]) {
			case 0:
			case 3:
			case 51:
				break;
			case 1: {
				// The grid is 0 1 over 2 3: up and down switch rows within a column, while left
				// and right step through 0 to 3 with wrap, so left from 0 gives 3 and right from 3
				// gives 0.
				byte corner = this.cornerIndex;
				switch (keyCode) {
				case 1:
				case 50:
					if(corner == 2) {
						corner = 0;
					} else if(corner == 3) {
						corner = 1;
					}
					break;
				case 2:
				case 56:
					if(corner == 0) {
						corner = 2;
					} else if(corner == 1) {
						corner = 3;
					}
					break;
				case 3:
				case 52:
					if (corner > 0) {
						corner--;
					} else if (corner == 0) {
						corner = 3;
					}
					break;
				case 4:
				case 54:
					corner++;
					if (corner > 3) {
						corner = 0;
					}
					break;
				case 6:
				case 53:
					// Confirming stops music. Outside play and challenge the chosen corner becomes
					// the next stage; otherwise it goes to GameCanvas.setState and an opponent
					// corner is drawn at random until it differs from GameCanvas.selectedStage.
					AssetLoader.stopMusic();
					if (!GameCanvas.playing && !GameCanvas.challenge) {
						GameCanvas.nextStage = this.cornerIndex;
						GameCanvas.matchRequested = true;
					} else {
						GameCanvas.setState(this.cornerIndex);
						GameCanvas.lastStateTime = System.currentTimeMillis();
						this.lastCorner = (byte) GameCanvas.randomRange(0, 3);
						while (this.lastCorner == GameCanvas.selectedStage) {
							this.lastCorner = (byte) GameCanvas.randomRange(0, 3);
						}

						GameCanvas.nextStage = this.lastCorner;
						GameCanvas.matchRequested = true;
					}
					break;
				default:
					break;
				}

				// The new corner is stored only after the switch, so the confirm branch reads the
				// corner shown when the key was pressed.
				this.cornerIndex = corner;
				return;
			}
			case 2:
				// Records opened from a screen other than the main menu go to the main menu on
				// confirm and clear newRecord.
				if (stateStack.length > 1 && stateStack[1] != 0 && keyCode == 6) {
					newRecord = false;
					pushState((byte) 0);
					return;
				}

				// During play, confirm counts an attempt, and every second attempt grants a life
				// while lives is below 2: attempts going from 1 to 2 raise lives from 0 to 1.
				if (GameCanvas.playing && keyCode == 6) {
					GameCanvas.attempts++;
					if (GameCanvas.attempts
							% 2 == 0
							&& GameCanvas.lives < 2) {
						GameCanvas.lives++;
					}
					GameCanvas.matchRequested = true;
				}
				return;
			case 4:
			case 5:
			case 13:
				switch (keyCode) {
				case 1:
				case 50:
					if (this.scrollPos < this.scrollMax) {
						this.scrollPos++;
					}
					break;
				case 2:
				case 56:
					if (this.scrollPos > 0) {
						this.scrollPos--;
					}
				}

				return;
			case 10:
				if (keyCode == 6) {
					GameCanvas.saveRecord();
				}
				break;
			case 15:
			case 41:
				// A pending exit goes to the records. Otherwise play grants a life every third
				// attempt below 2 lives and asks for a match, autoAdvance outside challenge starts
				// the next state's match, and anything else returns to the main menu.
				if (keyCode == 6) {
					if (pendingExit) {
						pushState((byte) 2);
						pendingExit = false;
						return;
					}

					if (GameCanvas.playing) {
						GameCanvas.attempts++;
						if (GameCanvas.attempts % 3 == 0
								&& GameCanvas.lives < 2) {
							GameCanvas.lives++;
						}
						GameCanvas.matchRequested = true;
					} else if (GameCanvas.autoAdvance && !GameCanvas.challenge) {
						GameCanvas.setState(GameCanvas.nextStateCode());
						GameCanvas.matchRequested = true;
					} else {
						pushState((byte) 0);
					}
				}
				return;
			case 38:
				if (keyCode == 6) {
					pushState((byte) 44);
				}
				return;
			case 39:
				if (keyCode == 6) {
					GameCanvas.matchRequested = true;
				}
				return;
			case 40:
			case 47:
				if (keyCode == 6) {
					// Outside play and challenge, a won round leads to state 43, resets progress
					// and clears roundWon; any other case leads to state 39, moving on to the next
					// state when autoAdvance is set.
					if (!GameCanvas.playing && !GameCanvas.challenge) {
						if (GameCanvas.roundWon || GameCanvas.levelCount >= 4) {
							if (GameCanvas.roundWon) {
								pushState((byte) 43);
								GameCanvas.resetProgress();
							} else {
								pushState((byte) 39);
								if (GameCanvas.autoAdvance) {
									GameCanvas.setState(GameCanvas.nextStateCode());
								}
							}

							GameCanvas.roundWon = false;
						} else {
							pushState((byte) 39);
							if (GameCanvas.autoAdvance) {
								GameCanvas.setState(GameCanvas.nextStateCode());
							}
						}
					} else {
						// In play or challenge, a score above the stored record for the selected
						// stage replaces it, e.g. 5200 over 4000, and sets newRecord; play then
						// shows the score screen and challenge the main menu.
						if (GameCanvas.score > GameCanvas.scores[GameCanvas.selectedStage]) {
							GameCanvas.scores[GameCanvas.selectedStage] = GameCanvas.score;
							newRecord = true;
						}

						if (GameCanvas.playing) {
							pushState((byte) 15);
						} else {
							pushState((byte) 0);
						}
					}
				}
				return;
			case 42:
			case 43:
				if (keyCode == 6) {
					// Resets the time budget to 150000 before returning to the main menu.
					GameCanvas.timeRemaining = 150000;
					pushState((byte) 0);
				}
				return;
			case 44:
				if (keyCode == 6) {
					// unlockAll diverts once to state 41 and is cleared; otherwise the next
					// state's match starts.
					if (GameCanvas.unlockAll) {
						pushState((byte) 41);
						GameCanvas.unlockAll = false;
					} else {
						GameCanvas.nextStateCode();
						GameCanvas.setState(GameCanvas.nextStateCode());
						GameCanvas.matchRequested = true;
					}
				}
				return;
			// States 45, 46 and 50 form a chain on confirm, and 50 starts the match with
			// pendingRestart set.
			case 45:
				if (keyCode == 6) {
					pushState((byte) 46);
				}
				return;
			case 46:
				if (keyCode == 6) {
					pushState((byte) 50);
				}
				return;
			case 48:
				// When showIntro is on, confirm continues into the 45 chain with continueMode set,
				// otherwise it opens options; either way the record is saved and showIntro
				// cleared.
				if (keyCode == 6) {
					if (GameCanvas.showIntro) {
						GameCanvas.continueMode = true;
						pushState((byte) 45);
						GameCanvas2.practiceMode = false;
					} else {
						pushState((byte) 3);
					}
					GameCanvas.saveRecord();
					GameCanvas.showIntro = false;
				}
				return;
			case 49:
				// In the language list, up and down move the selection and any other key that is
				// not a confirm is ignored.
				if (keyCode != 6 && keyCode != 53) {
					switch (keyCode) {
					case 1:
					case 50:
						this.moveUp();
						break;
					case 2:
					case 56:
						this.moveDown();
					}

					return;
				}

				// selected indexes AssetLoader.languages, so the list drawLanguageMenu shows must follow
				// that array's order.
				AssetLoader.setLang(AssetLoader.languages[this.selected]);
				// After choosing, options open if the intro already played, otherwise the main
				// menu.
				if (introPlayed) {
					pushState((byte) 3);
				} else {
					pushState((byte) 0);
				}

				return;
			case 50:
				if (keyCode == 6) {
					GameCanvas.setState(GameCanvas.nextStateCode());
					GameCanvas.matchRequested = true;
					GameCanvas.pendingRestart = true;
					AssetLoader.stopMusic();
				}
				return;
			case 52:
				if (keyCode == 6) {
					startTutorial();
				}
				return;
			default:
				return;
			}

			// List handling for states 0, 3, 10 and 51: up and down move the selection, and
			// confirm acts on the selected label.
			switch (keyCode) {
			case 1:
			case 50:
				this.moveUp();
				break;
			case 2:
			case 56:
				this.moveDown();
				break;
			case 6:
			case 53:
				// Actions are chosen by comparing the selected label with GameCanvas.strings, so
				// they follow the text, not the position.
				if(items == null || items[selected] == null) {
					return;
				}
				// strings[2] and strings[1] start a new game in the final else; all other labels
				// are matched below.
				if (!items[selected].equals(GameCanvas.strings[2])
						&& !items[selected].equals(GameCanvas.strings[1])) {
					if (items[selected].equals(GameCanvas.strings[131])) {
						selected = 0;
						needsRefresh = true;
						pushState((byte) 49);
					} else if (items[selected].equals(GameCanvas.strings[17])) {
						selected = 0;
						needsRefresh = true;
						pushState((byte) 3);
					} else if (items[selected].equals(GameCanvas.strings[81])) {
						GameCanvas.challenge = false;
						AssetLoader.stopMusic();
						GameCanvas.showIntro = false;
						startTutorial();
					} else if (items[selected].equals(GameCanvas.strings[6])) {
						selected = 0;
						needsRefresh = true;
						this.goBack();
					} else if (items[selected].equals(GameCanvas.strings[16])) {
						selected = 0;
						needsRefresh = true;
						pushState((byte) 2);
					} else if (items[selected].equals(GameCanvas.strings[15])) {
						GameCanvas.challenge = false;
						GameCanvas.timeLimit = 100;
						selected = 0;
						GameCanvas.lives = 0;
						GameCanvas.attempts = 0;
						needsRefresh = true;
						pushState((byte) 1);
						cornerIndex = 0;
						GameCanvas.playing = true;
						GameCanvas.score = 0;

					} else if (items[selected].equals(GameCanvas.strings[64])) {
						selected = 0;
						GameCanvas.lives = 0;
						GameCanvas.attempts = 0;
						needsRefresh = true;
						pushState((byte) 1);
						cornerIndex = 0;
						GameCanvas.playing = false;
						GameCanvas.challenge = true;
						GameCanvas.score = 0;

					} else if (items[selected].equals(GameCanvas.strings[18])) {
						selected = 0;
						needsRefresh = true;
						pushState((byte) 10);
					} else {
						// Sound labels are matched by their strings[19] prefix because the suffix
						// changes with the setting; switching sound on restarts track 0.
						if (items[selected].length() >= GameCanvas.strings[19]
								.length()
								&& items[selected].substring(0,
										GameCanvas.strings[19].length()).equals(
										GameCanvas.strings[19])) {
							GameCanvas.soundOn = !GameCanvas.soundOn;
							if (!GameCanvas.soundOn) {
								AssetLoader.stopMusic();
							} else {
								AssetLoader.stopMusic();
								AssetLoader.playTrack(0);
							}

							// needsRefresh makes drawOptionsMenu rebuild the sound label, and the
							// new setting is saved.
							needsRefresh = true;
							GameCanvas.saveRecord();
							return;
						}
						// strings[126], strings[8], strings[12] and strings[10] open states 51, 4,
						// 5 and 13 with scrolling reset.
						if (items[selected].equals(GameCanvas.strings[126])) {
							scrollPos = 0;
							scrollMax = 0;
							selected = 0;
							needsRefresh = true;
							pushState((byte) 51);
						} else if (items[selected].equals(GameCanvas.strings[8])) {
							scrollPos = 0;
							scrollMax = 0;
							selected = 0;
							needsRefresh = true;
							pushState((byte) 4);
						} else if (items[selected].equals(GameCanvas.strings[12])) {
							scrollPos = 0;
							scrollMax = 0;
							selected = 0;
							needsRefresh = true;
							pushState((byte) 5);
						} else if (items[selected].equals(GameCanvas.strings[10])) {
							scrollPos = 0;
							scrollMax = 0;
							selected = 0;
							needsRefresh = true;
							pushState((byte) 13);
						} else if (items[selected].equals(GameCanvas.strings[3])) {
							// In state 51, strings[3] clears continueMode, resets progress and
							// score, saves and returns to options; elsewhere it saves, resets
							// phase and calls destroyApp(true).
							if (stateStack[0] == 51) {
								GameCanvas.continueMode = false;
								GameCanvas.resetProgress();
								GameCanvas.saveRecord();
								GameCanvas.score = 0;
								selected = 0;
								needsRefresh = true;
								pushState((byte) 3);
							} else {
								GameCanvas.saveRecord();
								phase = 0;
								KOF2Dbi.instance.destroyApp(true);
							}
						} else if (items[selected].equals(GameCanvas.strings[4])) {
							// strings[4] goes back from state 51, e.g. from {51, 3, 0} to {3, 0},
							// and elsewhere returns to the main menu.
							if (stateStack[0] == 51) {
								selected = 0;
								goBack();
							} else {
								needsRefresh = true;
								selected = 0;
								pushState((byte) 0);
							}
						}

					}
				} else {
					// A new game clears the play flags, then shows the prompt state 52 when
					// continueMode is off, the 45 chain when no restart is pending, or starts the
					// next state's match at once; autoAdvance is set in all three cases.
					selected = 0;
					GameCanvas.attempts = 0;
					needsRefresh = true;
					GameCanvas.playing = false;
					GameCanvas.lives = 0;
					cornerIndex = 0;
					GameCanvas.challenge = false;
					GameCanvas.score = 0;
					if (!GameCanvas.continueMode) {
						pushState((byte) 52);
						GameCanvas.showIntro = true;
					} else if (!GameCanvas.pendingRestart) {
						pushState((byte) 45);
					} else {
						AssetLoader.stopMusic();
						GameCanvas.setState(GameCanvas.nextStateCode());
						GameCanvas.matchRequested = true;
					}

					GameCanvas.autoAdvance = true;
				}
			}
		} catch (Throwable e) {
			;
		}

	}

	private void startTutorial() {
		// Sets up a practice match with selectedStage 0 and nextStage 1, stops music and asks
		// GameCanvas for the match.
		selected = 0;
		needsRefresh = true;
		GameCanvas.selectedStage = 0;
		GameCanvas.nextStage = 1;
		GameCanvas.matchRequested = true;
		GameCanvas2.practiceMode = true;
		GameCanvas2.screenType = 0;
		AssetLoader.stopMusic();

	}

	/**
	 * key is not used, and the call only sleeps for 5 ms.
	 */
	public final void keyReleased(int key) {
		try {
			Thread.sleep(5L);
		} catch (Exception e) {
			;
		}
	}

	// Fields
	public static MenuScreen instance = null;
	public AssetLoader assets;

	/**
	 * Set once the main menu is drawn; goBack, drawHints and the language confirm read it.
	 */
	static boolean introPlayed = false;
	static boolean newRecord = false;
	Image[] imageSet = null;
	AnimatedSprite[] sprites = null;
	/**
	 * Set by pushState and goBack, cleared after the next dialog body is drawn.
	 */
	public static boolean resetText = false;
	/**
	 * When true, confirm on states 15 and 41 opens the records and clears it.
	 */
	static boolean pendingExit = false;
	/**
	 * Top of the icon band and left edge of its first icon, stored by drawDialog for the state 44
	 * marquee.
	 */
	int sliderTop = 0;
	int imagesX = 0;
	byte gapY = 3;
	/**
	 * Edges of the last dialog text box, read by drawHints for the scroll arrows.
	 */
	public static int boxBottom = 0;
	public static int boxTop = 0;
	public static int textBaseY = 0;
	int extraOffset = 0;
	String label = null;
	byte menuState = 13;
	String title = "";

	int backgroundY = 0;
	int backgroundX = 0;
	int spare = 0;
	int spareCount = 0;
	/**
	 * Marquee position and step; pushState resets scrollY, while scrollStep and scrollDown keep
	 * their direction between screens.
	 */
	int scrollY = GameCanvas.screenHeight / 2;
	int scrollStep = 5;
	boolean scrollDown = true;
	int selectColor = 0xffffffff;
	int focusColor = 0xffff0000;
	public boolean finished = false;
	/**
	 * Index 0 is the current state and the stack is never empty: pushState grows it or replaces it
	 * with {0}, and goBack pops only when more than one entry remains.
	 */
	private byte[] stateStack = new byte[] { 0 };
	/**
	 * Four images from loadImages, indexed by cornerIndex, selectedStage, selectedSlot and
	 * nextStage.
	 */
	static Image[] cornerImages = null;
	byte rowHeight = 0;
	/**
	 * Index into items, or into AssetLoader.languages on the language list; as a byte it limits
	 * lists to 127 entries.
	 */
	byte selected = 0;
	/**
	 * Current grid corner 0 to 3, and the opponent corner last drawn at random.
	 */
	byte cornerIndex = 0;
	byte lastCorner = 0;
	/**
	 * Intro phase: -1 before the first splash render, then 0 to 3.
	 */
	byte phase = -1;
	boolean hidden = false;
	/**
	 * Asks the list builders to rebuild items; goBack and many key actions set it.
	 */
	boolean needsRefresh = true;
	/**
	 * Parallel arrays of list labels and their y offsets, filled by setItems.
	 */
	String[] items = null;
	int[] itemY = null;
	boolean overflow = false;
	long phaseStart = 0;
	/**
	 * Offset of the first visible text line, held between 0 and scrollMax by moveUp and moveDown;
	 * scrollMax is 0 when nothing overflows.
	 */
	int scrollPos = 0;
	int scrollMax = 0;
	private static boolean resetFlag = true;
	static int frameTick = 0;
	Vector menuEntries = new Vector();
}
