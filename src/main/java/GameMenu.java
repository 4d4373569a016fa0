/*
 * Runs the whole front end as a screen state machine. Each show method records a screen number,
 * soft-key labels and a start time through setScreen. Then update, called once per frame, reads
 * input for the current screen, redraws it and switches screens. Startup passes through three
 * timed logo screens and a language choice before the main menu. Menus share the static menuItems
 * and selection, and use layout values computed once from the font's line height. Starting a game
 * hands over to a loader that loads one image per frame, and the sound and unlocked-level settings
 * persist in one record-store entry.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 游戏菜单的画面，选项、帮助、关于、语言选择等画面都在这个类中生成
 */
public final class GameMenu {
	/**
	 * Indexed by languageIndex on the language screen, where wrap-around uses selectLabels.length,
	 * so all three arrays must keep the same length and order.
	 */
	private static String[] languageNames = { "English", "Fran\u00e7ais", "Deutsch",
			"Italiano", "Espa\u00f1ol", "\u010cesky" };
	private static String[] selectLabels = { "Select", "S\u00e9lect.", "Ausw.",
			"Selez.", "Selec.", "Vybrat" };
	private static String[] exitLabels = { "Exit", "Quitt.", "Verl.", "Uscire",
			"Salir", "Konec" };
	/**
	 * Index of the last main-menu item: 4, or 5 when the extra item at index 4 is present; the
	 * exit prompt returns the selection to it.
	 */
	private static int lastItemIndex;
	/**
	 * Highest selectable level, stored as the third settings byte; the level list shows
	 * unlockedLevel + 1 entries.
	 */
	static byte unlockedLevel;

	/**
	 * Height of the body between the header and footer bars: 130 minus two bars of lineHeight + 5
	 * pixels each.
	 */
	private static int panelHeight;

	/**
	 * Sprite height from charData, used to centre the pointer on a row and to shorten the help
	 * scroll track.
	 */
	private static int thumbHeight;

	/**
	 * Menu rows that fit in the body, capped at 5 by computeLayout.
	 */
	private static int visibleRows;

	private static int scrollX;

	private static int textX;

	private static int textWidth;

	/**
	 * Help lines shown per page, also the step for paging.
	 */
	private static int pageRows;

	/**
	 * Set when a screen is entered; timed screens compare frameTime against it.
	 */
	static long screenStartTime;

	/**
	 * Pixel scroll of the about text; it starts negative so the text holds before it starts
	 * moving.
	 */
	private static int scrollOffset;

	static boolean soundOn;

	/**
	 * Loading progress: 0 loads the tileset pair, 1 to 7 load loadStepOrder[loadStep - 1], and any
	 * higher value starts the level.
	 */
	private static short loadStep;

	private static final String[] imageNames = { "rifle", "soldiers_grey",
			"tank", "weapon_icons", "missile", "exp", "mg42", "fe", "handson",
			"actlogo", "buymore", "codlogo" };

	/**
	 * Two slots beyond the name list: slots 0 and 13 hold the tileset pair, and every other slot i
	 * is loaded from imageNames[i - 1].
	 */
	private static final int imageCount = imageNames.length + 2;

	public static Image[] images = new Image[imageCount];

	/**
	 * Image slots loaded in this order, one per frame, while a level loads.
	 */
	private static final short[] loadStepOrder = { 2, 1, 3, 4, 5, 6, 7 };

	private static final String[] fontNames = { "/fsmall" };

	public static BitmapFont[] fonts = new BitmapFont[fontNames.length];

	static int screen;

	static int selection;

	public static int lineHeight;

	public static Graphics graphics;

	/**
	 * String ids of the current list; null on screens without a list, and drawFrame then skips the
	 * list.
	 */
	static int[] menuItems;

	/**
	 * String id for each soft-key label; -1 draws nothing.
	 */
	private static int leftSoftKey;

	private static int rightSoftKey;

	public static int textLines;

	public static int scrollPosition;

	/**
	 * True on the exit path, where the splash timeout stops the game loop instead of moving on to
	 * the next logo.
	 */
	private static boolean exitAfterSplash;

	/**
	 * Time of the last loading-banner draw; the far-past start value makes the first banner clear
	 * the whole screen.
	 */
	static long lastFrameTime = -1000000L;

	/**
	 * Set from the level image's height; it stays 80 if that image fails to load.
	 */
	static int bannerHeight = 80;

	static int languageIndex = 0;

	/**
	 * Edge detection for the language screen, so a held key moves only one row.
	 */
	static boolean keysReleased = true;

	/**
	 * Encoded, wrapped text from setText, drawn by the help and about screens.
	 */
	protected static byte[] textCodes;

	/**
	 * Cached menu backdrop, dropped while a game tileset is loaded or a level is loading.
	 */
	static Image backgroundImage = null;

	/**
	 * Settings load before the splash, so soundOn is already known when the main menu later
	 * decides whether to play the theme.
	 */
	public static void init() {
		loadImage(8);
		loadSettings();
		showPublisherSplash(false);
	}

	/**
	 * Derives all menu geometry from lineHeight, so it must run after the font exists. For
	 * example, lineHeight 10 gives panelHeight 100, pageRows 94 / 10 = 9, and visibleRows 5.
	 */
	private static void computeLayout() {
		panelHeight = 130 - ((lineHeight + 4 + 1) << 1);

		byte pointerWidth = GameScreen.charData[1977];
		thumbHeight = GameScreen.charData[1978];
		visibleRows = 0;

		textX = pointerWidth + 8;
		scrollX = textX >> 1;
		textWidth = 128 - textX - 2;

		pageRows = (panelHeight - 6) / lineHeight;
		GameScreen.gameState = 1;
		// Each row costs lineHeight plus a 4-pixel gap, and the loop counts rows while more than 1
		// pixel remains. With panelHeight 100 and lineHeight 10 it leaves 90, 76, 62, 48 and 34
		// pixels, then stops at the cap of 5.
		for (int remaining = panelHeight; remaining > 1 && visibleRows < 5; remaining -= 4) {
			if ((remaining -= lineHeight) > 1) {
				visibleRows++;
			}
		}
	}

	/**
	 * Draws the splash once; the update for screen 20 only waits and never redraws it, and the
	 * image slot is freed right after drawing. showUrl is true on the exit path.
	 */
	private static void showPublisherSplash(boolean showUrl) {
		exitAfterSplash = showUrl;
		loadImage(9);
		setScreen(20, -1, -1);
		resetClip();
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 128, 130);
		graphics.drawImage(images[9], 128 >> 1, 130 >> 1,
				Graphics.HCENTER | Graphics.VCENTER);
		images[9] = null;
		if (showUrl) {
			graphics.setColor(0x000000);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			try {
				// Falls back to a drawn notice line when this resource is missing.
				Image logo = Image.createImage("/cprhom.png");
				graphics.drawImage(logo, 64, 1, Graphics.HCENTER
						| Graphics.TOP);
			} catch (Exception ex) {
				graphics.drawString("\u00a9 2006 Sample Studio", 64, 0,
						Graphics.HCENTER | Graphics.TOP);
			}
			graphics.drawString("www.publisher.example", 64, 130,
					Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			// On the startup path, any playing audio is cut before the logos.
			cod3le.soundPlayer.silence();
		}
	}

	/**
	 * Relies on fonts[0], which the first frame of screen 20 created before the timeout led here.
	 */
	private static void showSecondLogo() {
		loadImage(10);

		setScreen(21, -1, -1);
		resetClip();
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 128, 130);
		graphics.drawImage(images[10], 64, 32, Graphics.HCENTER
				| Graphics.VCENTER);
		images[10] = null;
		fonts[0].drawText(graphics, 91, 64, 97, 128,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	private static void showTitleLogo() {
		loadImage(12);

		setScreen(22, -1, -1);
		resetClip();
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 128, 130);
		graphics.drawImage(images[12], 128 >> 1, 130 >> 1,
				Graphics.HCENTER | Graphics.VCENTER);
		images[12] = null;
	}

	/**
	 * The list always has item ids 1, 79, 73 and 74 first and id 2 last; the extra id 88 sits at
	 * index 4 only when urlConfigured. lastItemIndex records where the last item landed.
	 */
	private static void showMainMenu(int selectIndex, boolean playTheme) {
		setScreen(1, 7, -1);
		if (cod3le.urlConfigured) {
			menuItems = new int[6];
			menuItems[4] = 88;
			lastItemIndex = 5;
		} else {
			menuItems = new int[5];
			lastItemIndex = 4;
		}
		menuItems[0] = 1;
		menuItems[1] = 79;
		menuItems[2] = 73;
		menuItems[3] = 74;
		menuItems[lastItemIndex] = 2;

		// Set after setScreen, which resets selection to 0.
		selection = selectIndex;
		GameScreen.gameState = 1;
		// Only callers that pass playTheme restart the theme, so returning from a submenu leaves
		// the music as it is.
		if (soundOn && playTheme) {
			cod3le.soundPlayer.playMusic(0, -1);
		}
	}

	private static void showExitConfirm() {
		setScreen(6, 7, 6);
		menuItems = new int[2];
		menuItems[0] = 82;
		menuItems[1] = 83;
		// The prompt opens with item 1 selected rather than item 0.
		selection = 1;
	}

	/**
	 * Draws once, with no per-frame redraw in update. s of 9 comes from the main menu, shows
	 * wrapped text and offers back; any other value is the exit path, which times out.
	 */
	private static void showBuyMore(int s) {
		loadImage(11);

		resetClip();
		graphics.setColor(0x6d6d6e);
		graphics.fillRect(0, 0, 128, 130);
		graphics.drawImage(images[11], 64, 72, Graphics.HCENTER
				| Graphics.VCENTER);

		images[11] = null;
		if (s == 9) {
			setScreen(9, 88, 6);
			byte[] data = fonts[0].encode(GameScreen.getString(89));
			fonts[0].wrap(data, 128);
			fonts[0].drawBlock(graphics, data, 64, 1, 128, 130, 0,
					Graphics.TOP | Graphics.HCENTER);
		} else {
			setScreen(10, 88, 2);
		}
		drawSoftKeys();
	}

	private static void showHelp() {
		setScreen(2, -1, 6);
		menuItems = null;
		scrollPosition = 0;
		setText(GameScreen.getString(71), textWidth);
	}

	/**
	 * Item i shows string 66 + i, the same id the loader prints as the level name; the chosen
	 * index becomes GameScreen.level.
	 */
	private static void showLevelSelect(int selectIndex) {
		setScreen(3, 7, 6);
		menuItems = new int[unlockedLevel + 1];
		for (int i = 0; i <= unlockedLevel; i++) {
			menuItems[i] = 66 + i;
		}
		selection = selectIndex;
	}

	private static void showSoundOptions() {
		setScreen(4, 7, 6);
		menuItems = new int[1];
		if (soundOn) {
			menuItems[0] = 80;
		} else {
			menuItems[0] = 81;
		}
		selection = 0;
	}

	/**
	 * Returns the baseline for the level name, centred in the space below the banner. With
	 * bannerHeight 80, h is 44 and y is 22 + 86 = 108. The banner image is read only when s is 1,
	 * and later steps reuse bannerHeight.
	 */
	private static int drawLoadingBanner(int s, Graphics g) {
		int h;
		g.setClip(0, 0, 128, 130);
		// Clears the screen only when the previous banner is over 2 s old, so consecutive loading
		// steps draw over each other.
		if (System.currentTimeMillis() - lastFrameTime > 2000L) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 130);
		}
		lastFrameTime = System.currentTimeMillis();

		if (s == 1) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 130);
			try {
				Image img = Image.createImage("/levint" + (GameScreen.level + 1)
						+ ".png");
				int w = img.getWidth();
				bannerHeight = img.getHeight();
				// Centres the image, then steps 3 pixels left for the frame border; the frame is 6
				// pixels wider and taller than the image.
				int x = (128 - w >> 1) - 3;
				int wi = w + 6;
				h = bannerHeight + 6;
				g.setColor(0x50, 0x40, 0x00);
				g.fillRect(x, 3, wi, h);
				g.setColor(0x80, 0x60, 0x00);
				g.drawRect(x + 1, 4, wi - 2, h - 2);
				g.drawImage(img, x + 3, 6, Graphics.TOP
						| Graphics.LEFT);
			} catch (Exception e) {

			}
		}
		h = 130 - bannerHeight - 6;
		int y = h >> 1;
		y += bannerHeight + 6;
		return y;
	}

	public static void update() {
		// 设置所有剪裁区域到游戏屏幕的大小
		resetClip();

		switch (screen) {
		case 1:
			// 2101280：确认键，524288：返回键
			if (GameScreen.consumeKey(2101280)) {
				if (selection == 0) {
					if (unlockedLevel > 0) {
						showLevelSelect(0);
					} else {
						startGame();
					}
				} else if (selection == 1) {
					showSoundOptions();
				} else if (selection == 2) {
					showHelp();
				} else if (selection == 3) {
					showAbout();
				} else if (selection == 4) {
					// Index 4 is the exit item only when it is the last one; otherwise it opens
					// the extra buy screen.
					if (lastItemIndex == selection) {
						showExitConfirm();
					} else {
						showBuyMore(9);
					}
				} else if (selection == 5) {
					showExitConfirm();
				}
			} else {
				drawFrame(0);
			}
			break;
		case 2:
			// 帮助文字
			if (GameScreen.consumeKey(524288)) {
				// gameState 1 means help was opened from the main menu; otherwise it returns to
				// the pause menu on its help item.
				if (GameScreen.gameState == 1) {
					showMainMenu(2, false);
				} else {
					showPauseMenu(2);
				}
				break;
			}
			boolean hasPrev = scrollPosition > 0;
			boolean hasNext = scrollPosition + pageRows < textLines;

			if (GameScreen.consumeKey(8196) && hasPrev) {
				scrollPosition -= pageRows;
				if (scrollPosition < 0) {
					scrollPosition = 0;
				}
			} else if (GameScreen.consumeKey(33024) && hasNext) {
				scrollPosition += pageRows;
				// Clamps so the last page ends on the final line. With 20 lines and pageRows 9,
				// positions go 0, 9, then 18, which is clamped to 11.
				if (scrollPosition + pageRows >= textLines) {
					scrollPosition = textLines - pageRows;
				}
			}
			drawFrame(73);
			// Centres the page vertically: 130 - 90 = 40 gives y = 20.
			int y = 130 - pageRows * lineHeight;
			y >>= 1;

			drawScrollBar(y, pageRows * lineHeight, hasPrev, hasNext);
			// Number of distinct scroll positions, for example 20 - 9 + 1 = 12.
			int rows = textLines - pageRows + 1;
			if (rows > 0) {
				int scrollHeight = pageRows * lineHeight - thumbHeight;
				// 16.16 fixed point avoids losing the fraction. With a track of 82 and 12
				// positions, position 11 puts the thumb at 82 * 11 / 12, about 75.
				int cyp = (scrollHeight << 16) / rows;
				int cy = (cyp * scrollPosition) >> 16;
				GameScreen.drawSprite(1975, scrollX, y + cy, 0, 8,
						false, -1);
			}
			// The clip trims lines that fall outside the current page.
			graphics.setClip(0, y, 128, pageRows * lineHeight);
			fonts[0].drawBlock(graphics, textCodes, textX, y, textWidth,
					pageRows * lineHeight, scrollPosition * lineHeight,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			if (GameScreen.consumeKey(2101280)) {
				GameScreen.level = selection;
				startGame();
			} else if (GameScreen.consumeKey(524288)) {
				showMainMenu(0, false);
			} else {
				drawFrame(76);
			}
			break;
		case 4:
			if (GameScreen.consumeKey(2101280)) {
				soundOn = !soundOn;
				if (soundOn) {
					menuItems[0] = 80;
					cod3le.soundPlayer.playMusic(0, -1);
				} else {
					menuItems[0] = 81;
					cod3le.soundPlayer.stopAll();
				}
				saveSettings();
			} else if (GameScreen.consumeKey(524288)) {
				showMainMenu(1, false);
			} else {
				drawFrame(79);
			}
			break;
		case 5:
			if (GameScreen.consumeKey(524288)) {
				showMainMenu(3, false);
			} else {
				// yp first holds the total text height and is then reused as the vertical draw
				// offset.
				int yp = textLines * lineHeight;
				if (yp < panelHeight) {
					// 文字不需要滚动就能显示完
					if (GameScreen.frameTime - screenStartTime > 3000L) {
						// 关于界面已经展示三秒了，跳转到上一级界面
						showMainMenu(3, false);
						break;
					} else {
						yp = (panelHeight - yp) >> 1;
					}
				} else {
					// 文字需要滚动显示
					if (GameScreen.frameTime - screenStartTime > 2000L) {
						// 等两秒以上时，需要滚动文字
						scrollOffset += 2;
					}
					// adjust is the number of pixels by which the text overflows the body.
					int adjust = yp - panelHeight;
					if (scrollOffset > adjust + lineHeight) {
						// 文字全部滚过后，跳转到上一级界面
						showMainMenu(3, false);
						break;
					} else if (scrollOffset > adjust) {
						// 文字已显示到最下端
						yp = -adjust;
					} else {
						// 按滚动偏移显示
						yp = -scrollOffset;
					}
				}

				drawFrame(74);
				// Top of the body: the header bar of lineHeight + 4 plus the 1-pixel separator.
				y = 1 + 4 + lineHeight;
				graphics.setClip(0, y, 128, panelHeight);
				graphics.setColor(0xffffff);
				fonts[0].drawBlock(graphics, textCodes, 64, y, 128, panelHeight, y
						- yp, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 6:
			if (GameScreen.consumeKey(2101280)) {
				// From the main menu, item 0 leaves the game and item 1 returns to the exit entry.
				// During play, item 0 returns to the main menu and item 1 returns to the pause
				// menu.
				if (GameScreen.gameState == 1) {
					if (selection == 0) {
						if (cod3le.buyOnExit) {
							showBuyMore(10);
						} else {
							showPublisherSplash(true);
						}
					} else {
						showMainMenu(lastItemIndex, false);
					}
				} else {
					if (selection == 0) {
						showMainMenu(0, true);
					} else {
						showPauseMenu(3);
					}
				}
			} else if (GameScreen.consumeKey(524288)) {
				if (GameScreen.gameState == 1) {
					showMainMenu(lastItemIndex, false);
				} else {
					showPauseMenu(3);
				}
			} else {
				drawFrame(5);
			}
			break;
		case 7:
			if (GameScreen.consumeKey(2101280)) {
				if (selection == 0) {
					startGame();
				} else {
					showMainMenu(0, true);
				}
			} else {
				drawFrame(86);
			}
			break;
		case 9:
			if (GameScreen.consumeKey(2101280)) {
				// Both branches stop the game loop; only confirm also raises exitPending.
				cod3le.exitPending = true;
				GameScreen.running = false;
			} else if (GameScreen.consumeKey(524288)) {
				showMainMenu(4, false);
			}
			break;
		case 10:
			if (GameScreen.consumeKey(2101280)) {
				cod3le.exitPending = true;
				GameScreen.running = false;
			} else if (GameScreen.consumeKey(524288)
					|| GameScreen.frameTime - screenStartTime > 3000L) {
				GameScreen.running = false;
			}
			break;
		case 11:
			// Message screen holds for 5 s, then returns to the main menu with the theme.
			if (GameScreen.frameTime - screenStartTime > 5000L) {
				showMainMenu(0, true);
			} else {
				drawFrame(-1);
				resetClip();
				drawText(GameScreen.getString(90), 64, (130 - lineHeight) >> 1,
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 12:
			backgroundImage = null;
			// Each frame performs at most one load step, so the progress bar is redrawn between
			// loads.
			if (loadStep <= loadStepOrder.length) {
				boolean loaded = false;
				if (loadStep == 0) {
					if (images[0] == null) {
						try {
							// Level 3 uses the second tileset pair; every other level uses the
							// first.
							if (GameScreen.level == 3) {
								images[0] = Image.createImage("/tileset_02.png");
								images[13] = Image
										.createImage("/tileset_02f.png");
							} else {
								images[0] = Image.createImage("/tileset_01.png");
								images[13] = Image
										.createImage("/tileset_01f.png");
							}
							loaded = true;
						} catch (Exception e) {
							// loadStep stays unchanged on failure, so the same step is tried again
							// on the next frame.
							System.out.println("tile load failed");
						}
					} else {
						loaded = true;
					}
				} else {
					short s = loadStepOrder[loadStep - 1];
					loaded = loadImage(s);
					if (!loaded) {
						System.out.println(" Load image " + s + " failed");
					}
				}
				if (loaded) {
					loadStep++;
					y = drawLoadingBanner(loadStep, graphics);
					resetClip();
					fonts[0].drawString(graphics, GameScreen.getString(66 + GameScreen.level),
							64, y, Graphics.BOTTOM | Graphics.HCENTER);
					y += 2;
					// With 7 steps each step is 16 pixels, and the final step is forced to the
					// full 112, covering the 2-pixel remainder.
					int barStep = 112 / loadStepOrder.length;
					int barWidth = barStep * loadStep;
					if (barWidth > 112 || loadStep == loadStepOrder.length) {
						barWidth = 112;
					}
					graphics.setColor(0xffffff);
					graphics.drawRect(7, y, 113, 8);
					graphics.setColor(0xcccccc);
					graphics.fillRect(8, y + 1, barWidth, 7);

				}
			} else {
				// Runs once all steps are done, then waits until 1.5 s have passed since the last
				// banner so the full bar stays on screen.
				GameScreen.loadSpriteImages();
				GameScreen.startLevel();
				GameScreen.loadPanelImages();
				do {
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
					}
				} while (System.currentTimeMillis() - lastFrameTime < 1500L);
			}
			break;
		case 13:
			if (GameScreen.consumeKey(2101280)) {
				// Item 0 resumes play, item 1 toggles sound in place without leaving the menu,
				// item 2 opens help and item 3 opens the exit prompt.
				switch (selection) {
				case 0:
					GameScreen.inMenu = false;
					break;
				case 1:
					soundOn = !soundOn;
					menuItems[1] = (soundOn ? 80 : 81);
					saveSettings();
					break;
				case 2:
					showHelp();
					break;
				case 3:
					showExitConfirm();
				}
			} else {
				drawFrame(3);
			}
			break;
		case 14:
			if (GameScreen.consumeKey(2101280)) {
				showMainMenu(0, true);
			} else {
				drawFrame(3);
			}
			break;
		case 20:
			// The first splash frame creates the fonts and layout, because lineHeight is needed by
			// computeLayout; the 3 s timer counts from setScreen.
			if (fonts[0] == null) {
				for (int i = 0; i < fontNames.length; i++) {
					fonts[i] = new BitmapFont(fontNames[i]);
					fonts[i].setup(GameScreen.fontSize, 0);
				}
				lineHeight = fonts[0].getLineHeight();
				computeLayout();
			} else if (GameScreen.frameTime - screenStartTime > 3000L) {
				if (exitAfterSplash) {
					GameScreen.running = false;
				} else {
					showSecondLogo();
				}
			}
			break;
		case 21:
			if (GameScreen.frameTime - screenStartTime > 3000L) {
				showTitleLogo();
			}
			break;
		case 22:
			if (GameScreen.frameTime - screenStartTime > 3000L) {
				showLanguageSelect();
			}
			break;
		case 23:
			// When buyOnExit is set, the exit label is blank and the back key is ignored here.
			boolean canExit = true;
			if (cod3le.buyOnExit) {
				canExit = false;
			}

			graphics.setColor(0x000000);
			graphics.setClip(0, 0, 128, 130);
			graphics.fillRect(0, 0, 128, 130);
			graphics.setColor(0xffffff);

			String s1 = selectLabels[languageIndex];
			String s2 = exitLabels[languageIndex];

			if (!canExit) {
				s2 = "";
			}

			graphics.drawString(s1, 1, 129, Graphics.BOTTOM
					| Graphics.LEFT);
			graphics.drawString(s2, 127, 129, Graphics.BOTTOM
					| Graphics.RIGHT);

			int keys = GameScreen.keyHeld;

			// 只取上下方向键
			keys &= 0xa104;
			if (keys == 0) {
				keysReleased = true;
			}

			// The language moves one row per press; keysReleased must become true again before the
			// next move.
			if (keys > 0 && keysReleased) {
				if (keys == 33024) {
					languageIndex++;
				}
				if (keys == 8196) {
					languageIndex--;
				}
				keysReleased = false;
			}
			if (languageIndex < 0) {
				languageIndex = selectLabels.length - 1;
			}
			if (languageIndex >= selectLabels.length) {
				languageIndex = 0;
			}

			y = 130;
			// Spacing divides the height into the language count plus 3: 130 / 9 gives 14, so the
			// six rows sit at 14 to 84.
			int lineSpacing = y / (languageNames.length + 3);
			y = lineSpacing;

			for (int k = 0; k < languageNames.length; k++) {
				if (k == languageIndex) {
					graphics.setColor(0xffffff);
				} else {
					graphics.setColor(0x8000);
				}

				graphics.drawString(languageNames[k], 64, y,
						Graphics.TOP | Graphics.HCENTER);
				y += lineSpacing;
			}

			// 确认键或返回键
			if ((GameScreen.keyHeld & 0x281020) > 0) {
				if ((GameScreen.keyHeld & 0x80000) > 0) {
					if (canExit) {
						showPublisherSplash(true);
						return;
					}
				} else {
					// The language is loaded before the main menu so that the menu strings use it.
					GameScreen.loadLanguage(languageIndex);
					showMainMenu(0, true);
				}
			}
		}
		resetClip();
	}

	/**
	 * Wraps the text to 126 pixels. The negative start offset delays visible movement until 2 s
	 * after entry plus the time needed to scroll 2 pixels per frame back to zero.
	 */
	private static void showAbout() {
		setScreen(5, -1, 6);
		String aboutText = GameScreen.getString(87) + " " + cod3le.appVersion
				+ "\n\n" + GameScreen.getString(92);
		setText(aboutText, 126);
		scrollOffset = -(lineHeight + 4 + lineHeight);
	}

	/**
	 * Handles up and down with wrap-around, then draws a window of at most visibleRows items
	 * centred on the selection. For example, with 6 items, a window of 5 and selection 5, first is
	 * 3 and is clamped to 1.
	 */
	private static void drawMenuItems() {
		int count = menuItems.length;
		int maxVisible = visibleRows;
		if (maxVisible > count) {
			maxVisible = count;
		}

		if (GameScreen.consumeKey(33024)) {
			selection++;
			if (selection == count) {
				selection = 0;
			}
		} else if (GameScreen.consumeKey(8196)) {
			if (selection == 0) {
				selection = count - 1;
			} else {
				selection--;
			}
		}

		resetClip();
		int first = selection - (maxVisible >> 1);
		if (first < 0) {
			first = 0;
		} else if (first + maxVisible > count) {
			first = count - maxVisible;
		}

		// Total list height is the rows plus the gaps between them, with no trailing gap.
		int listHeight = maxVisible * (lineHeight + 4) - 4;

		int y = 130 - listHeight;
		y >>= 1;

		drawScrollBar(y, listHeight, first > 0, first + maxVisible < count);
		for (int i = 0; i < maxVisible && first < count; i++) {
			if (first == selection) {
				drawText(GameScreen.getString(menuItems[first]), textX, y,
						Graphics.TOP | Graphics.LEFT);
				// The pointer sprite is vertically centred on the selected row.
				GameScreen.drawSprite(1975, scrollX, y + (lineHeight >> 1)
						- (thumbHeight >> 1), 0, 8,
						false, -1);
				resetClip();
			} else {
				drawText(GameScreen.getString(menuItems[first]), textX, y,
						Graphics.TOP | Graphics.LEFT);
			}
			y += lineHeight + 4;
			first++;
		}
	}

	/**
	 * Draws a 1-pixel track of height v at scrollX, with optional up and down arrows. Each arrow
	 * is three rows 3, 5 and 7 pixels wide.
	 */
	private static void drawScrollBar(int y, int v, boolean up, boolean down) {
		resetClip();
		graphics.setColor(0xb0, 0xa4, 0xa1);
		graphics.fillRect(scrollX, y, 1, v);
		// Bit 2 of frameCounter makes the arrows blink, 4 frames on and 4 frames off.
		if ((GameScreen.frameCounter & 0x4) != 0) {
			for (int i = 1; i < 4; i++) {
				int w = 1 + (i << 1);
				if (up) {
					graphics.fillRect(scrollX - i, y + i, w, 1);
				}
				if (down) {
					graphics.fillRect(scrollX - i, y + v - 1 - i, w, 1);
				}
			}
		}
	}

	/**
	 * Clears menuItems and resets selection, so callers must assign the list and any starting
	 * selection after this call.
	 */
	private static void setScreen(int nextScreen, int leftSoftKeyText, int rightSoftKeyText) {
		menuItems = null;
		System.gc();
		screen = nextScreen;
		selection = 0;
		GameScreen.clearInput();
		leftSoftKey = leftSoftKeyText;
		rightSoftKey = rightSoftKeyText;
		screenStartTime = System.currentTimeMillis();
	}

	private static void resetForGame() {
		menuItems = null;
		GameScreen.lastSleep = System.currentTimeMillis();
		GameScreen.clearInput();
		System.gc();
	}

	private static void drawText(String text, int x, int y, int anchor) {
		fonts[0].drawString(graphics, text, x, y, anchor);
	}

	/**
	 * Freeing slot 0 forces loader step 0 to reload the tileset for the current level, whose pair
	 * depends on the level number.
	 */
	public static void startGame() {
		cod3le.soundPlayer.stopMusic();
		images[0] = null;
		setScreen(12, -1, -1);
		resetForGame();
		loadStep = 0;
		GameScreen.gameState = 1;
	}

	/**
	 * Sets the screen directly, without setScreen, so the soft-key ids and menuItems are left
	 * untouched; screen 23 draws its own labels.
	 */
	private static void showLanguageSelect() {
		screen = 23;
		selection = 0;
		GameScreen.clearInput();
		screenStartTime = System.currentTimeMillis();
		selection = 0;
	}

	public static void setText(String text, int width) {
		textCodes = fonts[0].encode(text);
		// textLines feeds both the help paging and the about screen's height check.
		textLines = fonts[0].wrap(textCodes, width);
	}

	/**
	 * Returns true if the slot is already filled or loads now; on failure it returns false and
	 * leaves the slot null.
	 */
	private static boolean loadImage(int i) {
		if (images[i] == null) {
			try {
				images[i] = Image.createImage("/" + imageNames[i - 1] + ".png");
			} catch (Exception e) {
				System.out.println("Failed to load " + imageNames[i - 1] + ".png");
				return false;
			}
		}
		return true;
	}

	/**
	 * Entering the main menu frees the game images. The backdrop is skipped while a tileset is
	 * loaded or during loading, and a missing backdrop leaves the body to drawFrame's fill.
	 */
	private static void drawBackground(Graphics g) {
		if (screen == 1) {
			images[0] = null;
			images[13] = null;
			images[2] = null;
			images[1] = null;
			images[3] = null;
		}

		if (images[0] != null) {
			backgroundImage = null;
			return;
		}

		if (screen == 12) {
			backgroundImage = null;
			return;
		}

		try {
			if (backgroundImage == null) {
				backgroundImage = Image.createImage("/menubg.png");
			}
		} catch (Exception e) {
			return;
		}
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP
				| Graphics.LEFT);

	}

	/**
	 * Lays out the header, separator, body, separator and footer. With lineHeight 10 the header is
	 * 14 pixels, the body runs from 15 for 100 pixels, and the footer starts at 116. An index of
	 * -1 draws no title.
	 */
	private static void drawFrame(int index) {
		resetClip();
		drawBackground(graphics);
		int y = lineHeight + 4;
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 128, y);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, y, 128, 1);
		y++;
		graphics.setColor(0x4a402d);
		int h = 130 - y - lineHeight - 4 - 1;
		// The body colour is painted only when no backdrop image was drawn.
		if (backgroundImage == null) {
			graphics.fillRect(0, y, 128, h);
		}
		y += h;
		graphics.setColor(0xffffff);
		graphics.fillRect(0, y, 128, 1);
		y += 1;
		graphics.setColor(0x000000);
		graphics.fillRect(0, y, 128, 130 - y);

		if (index != -1) {
			drawTitle(GameScreen.getString(index));
		}

		drawSoftKeys();

		if (menuItems != null) {
			drawMenuItems();
		}
	}

	private static void drawSoftKeys() {
		if (leftSoftKey != -1) {
			fonts[0].drawString(graphics, GameScreen.getString(leftSoftKey), 1, 128,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightSoftKey != -1) {
			fonts[0].drawString(graphics, GameScreen.getString(rightSoftKey), 127, 128,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static void drawTitle(String text) {
		resetClip();
		fonts[0].drawString(graphics, text, 64, 2, Graphics.TOP
				| Graphics.HCENTER);
	}

	/**
	 * openRecordStore with false throws when the store is absent, which leads to defaults. An
	 * empty store leaves data null, so the read throws and the general catch also resets.
	 */
	private static void loadSettings() {
		RecordStore rms = null;
		byte[] data = null;
		try {
			rms = RecordStore.openRecordStore("save", false);
			if (rms != null) {
				if (rms.getNumRecords() > 0) {
					data = rms.getRecord(1);
				}
				rms.closeRecordStore();
				// A first byte other than 6 means an unknown layout, and defaults are written
				// back.
				if (data[0] != 6) {
					resetSettings();
				} else {
					soundOn = data[1] == 1;
					unlockedLevel = data[2];
				}
			} else {
				resetSettings();
			}

		} catch (RecordStoreNotFoundException e) {
			resetSettings();
			return;
		} catch (Exception exception) {
			resetSettings();
		}
	}

	private static void resetSettings() {
		unlockedLevel = 0;
		soundOn = true;
		saveSettings();
	}

	/**
	 * Writes three bytes: the marker 6, the sound flag and unlockedLevel. Deleting and recreating
	 * the store keeps a single record with id 1, which loadSettings reads. Errors are ignored.
	 */
	public static void saveSettings() {
		byte[] data = new byte[3];
		data[0] = 6;
		data[1] = (soundOn ? (byte) 1 : 0);
		data[2] = unlockedLevel;
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("save", true);
			if (rms.getNumRecords() == 0) {
				rms.addRecord(data, 0, data.length);
			} else {
				rms.closeRecordStore();
				RecordStore.deleteRecordStore("save");
				rms = RecordStore.openRecordStore("save", true);
				rms.addRecord(data, 0, data.length);
			}
			rms.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	static void resetClip() {
		graphics.setClip(0, 0, 128, 130);
		graphics.clipRect(0, 0, 128, 130);
	}

	/**
	 * gameState 1 makes later help and exit prompts follow their main-menu paths.
	 */
	static void showContinuePrompt() {
		GameScreen.gameState = 1;
		setScreen(7, 7, -1);
		menuItems = new int[2];
		menuItems[0] = 85;
		menuItems[1] = 77;
	}

	static void showMessageScreen() {
		GameScreen.gameState = 1;
		setScreen(11, -1, -1);
	}

	static void showPauseMenu(int selectIndex) {
		setScreen(13, 7, -1);
		menuItems = new int[4];
		menuItems[0] = 78;
		menuItems[1] = 80;
		menuItems[2] = 73;
		menuItems[3] = 77;
		if (!soundOn) {
			menuItems[1] = 81;
		}
		selection = selectIndex;
	}

	/**
	 * Ignored during the startup screens, which are numbered 20 and above.
	 */
	static void showResumePrompt() {
		if (screen >= 20) {
			return;
		}
		setScreen(14, 7, -1);
		menuItems = new int[1];
		menuItems[0] = 78;
		selection = 0;
	}

	static void playSound(int index) {
		if (soundOn) {
			cod3le.soundPlayer.playSound(index);
		}
	}
}
