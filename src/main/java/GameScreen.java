/*
 * Runs the in-game screen on a MIDP GameCanvas. A background thread repaints about every 67 ms,
 * and each paint() steps a state machine that loads data, hands control to GameMenu, or runs one
 * game frame. A game frame runs the level script, player input, the camera, actor logic and wave
 * spawning, then copies the scrolling map from a wrapped back buffer, sorts and draws the actors,
 * and draws the HUD. All state is static: up to 64 actors live in parallel arrays linked into an
 * active list, and positions are fixed point with 4096 units per 8-pixel tile and 512 per pixel.
 * Layout, sprite frames, direction tables, spawn tables and scripts come from byte tables, and
 * startLevel must run before any game frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Set by the constructor; paint uses it to end the application and, when cod3le.exitPending is
     * set, to request the URL in cod3le.buyUrl first.
     */
    static MIDlet midlet;

    /**
     * Read from charData[2229] in startLevel; banner text wraps at 125 pixels minus this width, so
     * the blinking arrow at the right edge stays clear of it.
     */
    private static int arrowWidth;
    /**
     * Lives and grenades are both set to 3 per level; drawPanel draws one icon per unit, and a
     * respawn refills grenades to 3.
     */
    private static int lives;
    private static int grenades;
    /**
     * Enemy fire settings loaded by script opcode 14: base cooldown in frames (0 to 15 random
     * frames are added), bullet speed multiplier for the ±127 heading vector, bullet lifetime in
     * frames, and half the scripted spread, used as a signed random angle offset.
     */
    private static int enemyFireDelay;
    private static int shotSpeed;
    private static int shotRange;
    private static int shotSpread;
    /**
     * Visible height in fixed point: 130 pixels times 512 units per pixel gives 66560; the camera
     * keeps the player half of this below its top and clamps its top to maxY minus this.
     */
    static int viewSpan=66560;

    // 0: speed; 1: range; 2: fire delay; 3: spread
    private static final short[][] weaponStats={
            { 14,14,15,40 },
            { 16,18,4,30 },
            { 18,25,12,35 },
            { 18,25,12,35 },
            { 10,14,20,50 },
            { 10,100,50,20 },
            { 14,100,30,20 }
    };
    /**
     * Aim heading used only in aiming mode (state 4), 0 to 511 per full turn; the movement code
     * assigns 0 to up, 128 right, 256 down and 384 left.
     */
    private static int playerHeading;
    /**
     * Per-level charData offsets of ally entry points; points are spaced 4 bytes apart, and
     * spawnFromTable reads tile x, tile y and heading from each.
     */
    private static int[] allyPoints={ 2688, 669, 1001, 1335, 1885 };
    /**
     * Per level: charData offset of the spawn-entry table and its entry count, which sizes
     * spawnIndex; entries are 5 bytes apart and hold x, y, heading and a sequence number.
     */
    private static int[][] spawnTables={
            { 2578, 22 },
            { 514, 31 },
            { 921, 16 },
            { 1245, 18 },
            { 1760, 25 }
    };
    /**
     * Per level: charData offset and byte length of the actors placed at level start, stored as a
     * type byte followed by x,y pairs ended by -1.
     */
    private static final int[][] fixedActors={
            { 2484, 10 },
            { 2494, 20 },
            { 2514, 20 },
            { 2534, 24 },
            { 2558, 20 }
    };
    /**
     * Read position of runScript in charData; while scriptWait is set no new opcode runs, and
     * scriptWaitSticky records whether the active wave set the wait so onEnemyGone lifts it only
     * then.
     */
    private static int scriptPos;
    private static boolean scriptWait;
    private static boolean scriptWaitSticky;
    /**
     * Per-level start offsets of the script in charData, copied to scriptPos by startLevel.
     */
    private static final int[] scriptStarts={ 0, 248, 701, 1033, 1359 };
    /**
     * Cleared by stopThread; the next paint then destroys the MIDlet instead of drawing.
     */
    public static boolean appRunning=true;
    /**
     * Zero-based index into the per-level tables; script opcode 7 increments it, and reaching 5
     * ends the game.
     */
    static int level;
    /**
     * Movement and camera limits in fixed point, set by setBounds either from the script's scroll
     * rows or from the active wave's zone.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    /**
     * Offsets from the player for eight walk-target cells, built in initDirTables as heading
     * vectors times 144 (18432>>7), about 4.5 tiles at full length.
     */
    private static int[][] walkOffsets;
    private static Random random;
    /**
     * First animation frame for each eighth of the heading circle; the last three reuse the frames
     * of the third to first and are drawn mirrored, and setActorHeading adds the 0 to 2 walk step.
     */
    private static final byte[] framesByHeading={ 0, 3, 6, 9, 12, 9, 6, 3 };
    /**
     * Cell state of the active wave zone, indexed [row][col] relative to zoneX and zoneY: bit 1
     * marks a wall, bit 2 a cell already chosen as a walk target; null between waves.
     */
    private static byte[][] walkMap;
    /**
     * Per spawn entry: a positive value is the charData position of the next type to spawn, a
     * negated position means its last enemy is still walking in, and -1 means the sequence is used
     * up.
     */
    private static int[] spawnIndex;
    /**
     * Inclusive entry range of the active wave and the round-robin cursor spawnFromTable starts
     * from; spawnCount is the range size and spawnTableBase the charData offset of the level's
     * entries.
     */
    private static int spawnStart;
    private static int spawnEnd;
    private static int spawnCursor;
    private static int spawnCount;
    private static int spawnTableBase;
    /**
     * charData position of the active wave's ally entry point, or -1 when the wave brings no
     * allies.
     */
    private static int allyPoint;
    /**
     * Heads of the active list and the free list, both linked through actorNext and ended by -1;
     * nextFreeSlot is the lowest slot not handed out since initActorList.
     */
    private static byte actorHead;
    private static byte freeHead;
    private static byte nextFreeSlot;
    /**
     * Actor data in parallel arrays of 64 slots indexed by actor byte; x and y drop 12 bits to
     * give a tile and 9 to give a pixel, and z is height above ground for thrown and falling
     * objects.
     */
    private static final int[] actorX=new int[64];
    private static final int[] actorY=new int[64];
    private static final int[] actorZ=new int[64];
    /**
     * Per-frame motion in fixed point for bullets and effects; explosion fragments use them as
     * random draw offsets instead.
     */
    private static final short[] actorVelX=new short[64];
    private static final short[] actorVelY=new short[64];
    private static final short[] actorVelZ=new short[64];
    /**
     * Type code switched on by updateActors, drawActors and checkHits.
     */
    private static final byte[] actorType=new byte[64];
    private static final byte[] actorFrame=new byte[64];
    /**
     * Next slot on whichever list the slot is on, active or free.
     */
    private static final byte[] actorNext=new byte[64];
    private static final short[] actorHeading=new short[64];
    /**
     * Behaviour state: 1 walking into the wave zone, 2 active, 3 dying, 4 player aiming, 5 parked
     * vehicle or its rider, 6 pause after an enemy shot.
     */
    private static final byte[] actorState=new byte[64];
    /**
     * Counter whose use depends on state: walk step 0 to 2, death frame count, or trail phase of
     * effects.
     */
    private static final byte[] actorTimer=new byte[64];
    /**
     * Frame countdown used per type as fire cooldown, walk-in delay, strike interval or timed-bar
     * progress.
     */
    private static final short[] actorCooldown =new short[64];
    /**
     * Bit 1 draws mirrored, bit 2 makes the actor visible this frame (updateActors sets it every
     * frame and dying clears it on odd frames to blink), bit 8 marks a script-placed item whose
     * pickup ends a script wait.
     */
    private static final byte[] actorFlags=new byte[64];
    /**
     * Used per type: remaining frames for bullets, walk direction for soldiers (-1 none, -2 follow
     * the player), aim angle for turrets, repeat count for fragments, spawn x byte for level
     * actors.
     */
    private static final short[] actorTarget=new short[64];
    /**
     * Also per type: the walk-target cell in tiles, the spawn entry of an enemy walking in (X),
     * the linked rider or vehicle slot (Y), hit points of type 56 (Y), or a fragment's spread
     * size.
     */
    private static final short[] actorTargetX=new short[64];
    private static final short[] actorTargetY=new short[64];
    /**
     * All byte tables from /char.bin: sprite frames, direction table, spawn tables and sequences,
     * and level scripts, addressed by fixed offsets.
     */
    static byte[] charData;
    /**
     * Bottom edge for setClipRect; paint sets it to 130 before drawing.
     */
    private static int clipHeight;
    /**
     * Incremented once per paint; its low bits blink the protected player, the banner arrow and
     * the air-strike marker.
     */
    static int frameCounter;
    /**
     * keyHeld holds mask bits of keys now down; keyLatch holds bits pressed since the last
     * successful consumeKey, which clears all of them.
     */
    static int keyHeld;
    private static int keyLatch;
    /**
     * 0 first frame, 3 loading, 1 menu, 2 in game; paint moves 0 to 3 to 1 over its first two
     * calls.
     */
    static int gameState=0;
    /**
     * Milliseconds taken at the start of the current paint, so every timer in one frame sees the
     * same time.
     */
    static long frameTime;
    /**
     * Time frameDelay last woke, used to keep a 67 ms frame period.
     */
    static long lastSleep;
    /**
     * While nonzero, runScript runs no opcode until frameTime passes it; set by the sleep opcode,
     * some pickups and map explosions.
     */
    static long quietUntil;
    private static Graphics graphics;
    /**
     * 136x144 ring buffer holding 17x18 tiles: world pixel (x,y) lives at (x mod 136, y mod 144),
     * so scrolling only draws the newly exposed row or column.
     */
    static Image backBuffer;
    static Graphics backGraphics;
    /**
     * Top-left of the view in fixed point; cameraTileX and cameraTileY are the tile column and row
     * last drawn into the buffer, compared each frame to find new strips.
     */
    private static int cameraX;
    private static int cameraY;
    private static int cameraTileY;
    private static int cameraTileX;
    /**
     * Look-ahead added to the camera target; it eases toward plus or minus the lead while the
     * player faces along an axis.
     */
    private static int cameraVelX;
    private static int cameraVelY;
    /**
     * A third of the 128-pixel view width (65536/3) and of the view height: the largest
     * look-ahead.
     */
    private static int cameraLeadX=21845;
    private static int cameraLeadY=viewSpan/3;
    /**
     * Map size in tiles; tileMap holds two layers of mapWidth*mapHeight bytes, the second starting
     * at mapLayerOffset.
     */
    private static int mapWidth;
    private static int mapHeight;
    private static int mapLayerOffset;
    /**
     * Tile rows the script lets the view scroll through; these give the vertical bounds outside a
     * wave.
     */
    private static int scrollMinRow;
    private static int scrollMaxRow;
    /**
     * Flags for tile codes 0-127: bits 1 and 2 block walking on the first layer and bit 1 on the
     * second, bit 4 always covers actors, bit 8 never does, and bit 16 lets projectiles pass.
     */
    static byte[] tileFlags;
    /**
     * A negative code selects image 13 after adding 128, otherwise image 0; the low 4 bits give
     * the 8x8 cell column in the sheet and the next 3 bits the row.
     */
    static byte[] tileMap;
    /**
     * Index into weaponStats, set by picking up items of type 0 to 5.
     */
    private static int playerWeapon;
    /**
     * End of post-respawn protection in ms, or 0 when the player can be hit.
     */
    private static long safeUntil;
    private static long lastGrenadeTime;
    /**
     * Minigun state: burstSpread grows by 3 per shot frame from 0 up to 72 and bounds the random
     * angle offset; burstTimer counts shot frames so the sound plays every third.
     */
    private static int burstSpread;
    private static int burstTimer;
    /**
     * Frames until the player may fire again, set from weaponStats column 2 by spawnActor.
     */
    private static int fireDelay;
    /**
     * Counts 6 frames of held fire to tell a tap from a hold for weapon 3 and aiming mode.
     */
    private static int holdTimer;
    private static byte playerActor;
    /**
     * Enemies the active wave still has to produce and lose; the wave ends when onEnemyGone brings
     * it to 0.
     */
    private static int pendingSpawns;
    private static boolean spawnActive;
    /**
     * Active wave zone: zoneX to zoneH in tiles, zoneMin and zoneMax in fixed point with the max
     * edges pulled in by 256.
     */
    private static int zoneX;
    private static int zoneY;
    private static int zoneW;
    private static int zoneH;
    private static int zoneMinX;
    private static int zoneMaxX;
    private static int zoneMinY;
    private static int zoneMaxY;
    /**
     * Soldiers alive; spawnFromTable adds no more while there are 4.
     */
    private static int enemyCount;
    /**
     * Approximate distance written by every angleTo call, so it is read straight after the call
     * that set it.
     */
    private static int targetDistance;
    private static int allyCount;
    private static long lastSpawnTime;
    /**
     * Text id of the banner on screen, or -1 when none; while a banner shows, game logic is
     * frozen.
     */
    private static int currentBanner;
    private static int bannerPos;
    private static int bannerScroll;

    /**
     * Sets full-screen mode, loads the first language, shows the canvas and starts the repaint
     * thread; gameState starts at 0 so loading happens in the second paint, after a first frame is
     * shown.
     */
    public GameScreen(MIDlet m) {
        super(false);
        setFullScreenMode(true);
        midlet=m;
        loadLanguage(0);
        Display display=Display.getDisplay(midlet);
        display.setCurrent(this);
        gameThread=new Thread(this);
        gameThread.start();
    }

    // load a translation
    static void loadLanguage(int locale) {
        // A null locale with an index of 0 or more loads that entry of localeNames directly; only
        // a negative index would search the device locale.
        loadLanguageFile("/language", null, locale);
    }

    protected final void showNotify() {
    }

    // called when the canvas is hidden
    protected final void hideNotify() {
        // Hiding the canvas in game opens the pause menu; in the menu it stops music and shows the
        // resume prompt.
        if (gameState==2) returnToMenu();
        else if (gameState==1) {
            cod3le.soundPlayer.stopMusic();
            GameMenu.showResumePrompt();
        }
    }
    
    // called when repainting the screen
    public final void paint(Graphics g) {
        // Drawing is shifted one pixel right; the shift is undone at the end before the black edge
        // columns are filled.
        g.translate(1, 0);
        if (!appRunning) {
            // When exit was flagged the request for cod3le.buyUrl is tried first, with any
            // exception ignored, and the MIDlet is destroyed either way.
            if (cod3le.exitPending)
                try { midlet.platformRequest(cod3le.buyUrl); } catch (Exception e) {}
            midlet.notifyDestroyed();
        }
        else {
            graphics=g;
            GameMenu.graphics=g;
            // One timestamp per frame, compared by all timers in this frame.
            frameTime=System.currentTimeMillis();
            switch(gameState) {
                case 1: // main menu
                    clipHeight=130;
                    GameMenu.update();
                break;
                case 2: // ingame
                    if (inMenu) GameMenu.update();
                    else {
                        // The back bit 262144 is also part of the mask of key codes -4 and 4;
                        // consuming it clears every latched key.
                        if (consumeKey(262144)) { // check for back button
                            returnToMenu();
                            break;
                        }
                        clipHeight=130;
                        
                        // While a banner shows, the world is still drawn but the script, player,
                        // camera and actors are frozen.
                        if (currentBanner==-1) {
                            runScript();
                            updatePlayer();
                            updateCamera(false);
                            updateActors();
                            if (spawnActive) spawnFromTable();
                        }
                        // Foliage is animated in the back buffer before the buffer is copied out,
                        // and actors are sorted before drawing so lower actors cover higher ones.
                        advanceFoliage();
                        drawWorld();
                        sortActors(2);
                        drawActors();
                        // target marker in front of the player while aiming
                        if (actorState[playerActor]==4) {
                            // The aim marker sits a quarter of the ±127 heading vector (up to 31
                            // pixels) ahead of the player and 7 pixels up.
                            int x=actorX[playerActor]-cameraX>>9;
                            int y=actorY[playerActor]-cameraY>>9;
                            x+= headingX(playerHeading)>>2;
                            y+= headingY(playerHeading)>>2;
                            y -=7;
                            drawSprite(1909, x, y, 0, 1, false, -1);
                        }
                        drawPanel(g);
                    }
                break;
                case 3: // just booted
                    // initDirTables reads the direction table from charData, so it has to follow
                    // loadCharData.
                    loadCharData();
                    GameMenu.init();
                    gameState=1;
                    // The back buffer is 17x18 tiles of 8 pixels, one column and several rows more
                    // than the 128x130 view.
                    backBuffer=Image.createImage(136, 144);
                    backGraphics=backBuffer.getGraphics();
                    random=new Random(System.currentTimeMillis());
                    
                    initDirTables();
                break;
                case 0: // first frame
                    gameState=3;
                break;
            }
            frameCounter++;
        }
        // draw black lines at the sides of the screen
        g.setColor(0, 0, 0);
        g.translate(-1, 0);
        g.fillRect(0, 0, 1, 130);
        g.fillRect(129, 0, 2, 130);
    }

    // load ingame panel images
    static void loadPanelImages() {
        // Each HUD icon is loaded once and its width cached; if loading fails the message is
        // printed and the image stays null.
        try {
            if(hudGrenadeImage==null) {
                hudGrenadeImage=Image.createImage("/grenade.png");
                grenadeIconWidth=hudGrenadeImage.getWidth();
            }

            if(hudLifeImage==null) {
                hudLifeImage=Image.createImage("/life.png");
                lifeIconWidth=hudLifeImage.getWidth();
            }
            
        } catch (Exception e) {
            System.out.println("Failed to load panel gfx");
        }
    }

    // draw panel icons
    private static void drawPanel(Graphics g) {
        // Icons are loaded on first use; then two sprites from image 4 are drawn at (64,8), table
        // 2299 row 0 and table 2305 at the current weapon's row, the same table the pickups use.
        loadPanelImages();
        
        // current weapon
        drawSprite(2299, 64, 8, 0, 4, false, -1);
        drawSprite(2305, 64, 8, playerWeapon, 4, false, -1);
        g.setClip(0, 0, 128, 130);
        
        // Lives run left to right from x 8 and grenades right to left ending at x 120, each spaced
        // by its icon width.
        if (lives>0)
            for (int i = 0; i < lives; i++)
                g.drawImage(hudLifeImage, 8 + lifeIconWidth * i, 3, Graphics.TOP|Graphics.LEFT);

        if (grenades>0)
            for (int i = 0; i < grenades; i++)
                g.drawImage(hudGrenadeImage, 120 - grenadeIconWidth * (i + 1), 3, Graphics.TOP|Graphics.LEFT);
        
        // story banner
        if (currentBanner!=-1) {
            drawBanner();
        }
    }

    // draw the story banner
    private static void drawBanner() {
        // Fire scrolls the text 3 lines; once the scroll passes the last line the next byte after
        // the banner is read: -1 ends the banner run and the script resumes after it, any other
        // value is the next text id.
        if (consumeKey(4128)) bannerScroll+=3;
        if (bannerScroll>=GameMenu.textLines) {
            currentBanner=charData[bannerPos];
            if (currentBanner==-1) {
                scriptPos=bannerPos+1;
                // As play resumes, the minigun gets a 20-frame cooldown.
                if (playerWeapon==1) fireDelay=20;
            }
            else showBanner();
        }
        if (currentBanner !=-1) {
            GameMenu.resetClip();
            graphics.setColor(0);
            // The box is four text lines high and sits 4 pixels above the bottom of the 130-pixel
            // screen, with white rules at top and bottom.
            int height=GameMenu.lineHeight*4;
            int top=130-height-4;
            graphics.fillRect(0, top, 128, height);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, top, 128, 1);
            graphics.fillRect(0, top+height-1, 128, 1);
            // The arrow alternates frames 0 and 1 every 4 frames.
            drawSprite(2227, 127, top+height-4, frameCounter >> 2&1, 1, false, -1);
            GameMenu.resetClip();
            top+= GameMenu.lineHeight >> 1;
            top-=2;
            // Text is clipped to the box minus one line and offset by the scroll, so each fire
            // press shows the next three lines.
            GameMenu.fonts[0].drawBlock(graphics, GameMenu.textCodes, 1, top, 125-arrowWidth, height-GameMenu.lineHeight, bannerScroll*GameMenu.lineHeight, Graphics.LEFT|Graphics.TOP);
        }
    }

    // updates player input, shooting & movement
    private static void updatePlayer() {
        // fireDelay counts down once per frame here, and safeUntil is reset to 0 once its time
        // passes so other checks can test for 0.
        if (fireDelay>0) fireDelay--;
        if (safeUntil<frameTime) safeUntil=0;
        
        int tmp2;
        boolean firing;
        // player is in aiming mode
        if (actorState[playerActor]==4) {
            // turn
            if (isKeyHeld(16448)) playerHeading=playerHeading+8& 511;
            else if (isKeyHeld(65552)) playerHeading=playerHeading-8& 511;
            // The body heading follows the aim, which right and left turn 8 units a frame (a full
            // turn in 64 frames); setActorHeading is told the player is not moving so the walk
            // step stays.
            actorHeading[playerActor]=(short)playerHeading;
            setActorHeading(playerActor, false);
            // A fire tap shoots one exact weapon 3 shot along the aim and starts a 6-frame count;
            // holding fire through those frames leaves aiming mode.
            if(fireDelay ==0 && consumeKey(4128)) {
                spawnActor(actorX[playerActor], actorY[playerActor], playerHeading, 0, 3, true);
                holdTimer =6;
            }
            if(isKeyHeld(4128)&&holdTimer>0) {
                holdTimer--;
                if(holdTimer==0) {
                    actorState[playerActor]=2; // ingame
                    // Leaving aiming snaps the facing to a multiple of 64: an aim of 100 gives
                    // (100-32)&448 = 64.
                    actorHeading[playerActor]=(short)(actorHeading[playerActor] -32& 0x1c0);
                    consumeKey(4128);
                }
            }
            else holdTimer=0;
            return;
        }
        else if(actorState[playerActor]==2) { // ingame

            // movement
            int x=0, y=0;
            // Only the first held direction in this order counts; each moves 768 units (1.5
            // pixels) per axis, and diagonals come only from the digit keys mapped to masks 2, 8,
            // 128 and 512.
            if(isKeyHeld(33024)) {
                y= 768;
                actorHeading[playerActor]=256;
            }
            else if(isKeyHeld(8196)) {
                y= -768;
                actorHeading[playerActor]=0;
            }
            else if(isKeyHeld(16448)) {
                x= 768;
                actorHeading[playerActor]=128;
            }
            else if(isKeyHeld(65552)) {
                x= -768;
                actorHeading[playerActor]=384;
            }
            else if(isKeyHeld(2)) {
                x= -768;
                y= -768;
                actorHeading[playerActor]=448;
            }
            else if(isKeyHeld(8)) {
                x= 768;
                y= -768;
                actorHeading[playerActor]=64;
            }
            else if(isKeyHeld(128)) {
                x= -768;
                y=+768;
                actorHeading[playerActor]=320;
            }
            else if(isKeyHeld(512)) {
                x= 768;
                y=+768;
                actorHeading[playerActor]=192;
            }
            boolean moving=x!=0||y!=0;
            // The probe looks two steps ahead, so a step right of 768 tests x+1536 while the move
            // itself is one step; y limits are checked on the probe and positions off the map
            // count as blocked.
            int newX=(x<<1)+actorX[playerActor];
            if((tmp2=(y<<1)+actorY[playerActor])<=minY||tmp2>=maxY||isBlocked(newX, tmp2, false)) moving=false;
            else {
                actorX[playerActor]+= x;
                actorY[playerActor]+= y;
            }

            
            if(actorHeading[playerActor]>256) actorFlags[playerActor]&= ~1;
            else actorFlags[playerActor]|=1;
            setActorHeading(playerActor, moving);
            
            // grenades
            if(consumeKey(131072)&&grenades>0) {
                // Grenades need 3000 ms since the last one; each starts at the player 2560 units
                // up with upward speed 1024, and the count drops unless cheatMatched reached 2.
                if(frameTime-lastGrenadeTime>3000L) {
                    lastGrenadeTime=frameTime;
                    byte shot=allocActor();
                    actorX[shot]=actorX[playerActor];
                    actorY[shot]=actorY[playerActor];
                    actorZ[shot]=2560;
                    actorHeading[shot]=actorHeading[playerActor];
                    actorType[shot]=61;
                    actorVelZ[shot]=1024;
                    if (cheatMatched<2) grenades--;
                }
            }

            // weapon 3: tap to fire, hold to switch to aiming mode
            if(playerWeapon==3) {
                // A press starts a 6-frame count and returns; releasing within it fires one exact
                // shot if fireDelay allows, while holding to the end enters aiming mode with the
                // aim set to the current facing.
                if(actorState[playerActor]==4) return;
                if(holdTimer>0) {
                    if(isKeyHeld(4128)) {
                        holdTimer--;
                        if(holdTimer==0) {
                            actorState[playerActor]=4;
                            playerHeading=actorHeading[playerActor];
                            consumeKey(4128);
                            return;
                        }
                    }
                    else {
                        holdTimer=0;
                        if(fireDelay==0) spawnActor(actorX[playerActor], actorY[playerActor], actorHeading[playerActor], 0, 3, true);
                        return;
                    }
                }
                else if(consumeKey(4128)) {
                    holdTimer=6;
                    return;
                }
            }
            else if(fireDelay==0) {
                int spread=0;
                // While fire is held the minigun shoots each time fireDelay reaches 0; the offset
                // is a signed remainder, so with burstSpread 30 it lies between -29 and 29.
                if(playerWeapon==1) { // minigun
                    if (firing=isKeyHeld(4128)) {
                        burstTimer++;
                        if (burstSpread<70) burstSpread+=3;
                        spread=random.nextInt()%burstSpread;
                    } else {
                        burstSpread=0;
                        burstTimer=0;
                    } 
                } // other weps
                else firing=consumeKey(4128);

                // aim at the nearest enemy when there is one in range
                if (firing) {
                    // Auto-aim uses the direction of the best enemy when findNearestTarget finds
                    // one, otherwise the facing.
                    tmp2=findNearestTarget();
                    if (tmp2 ==-1) tmp2 =actorHeading[playerActor];
                    byte shot=spawnActor(actorX[playerActor], actorY[playerActor], tmp2 +spread&511, 0, playerWeapon, true);
                    // The fire weapon turns its shot into a fire blast with frame 0, which
                    // checkHits sends at enemies; the shotgun adds two pellets 16 to 31 units
                    // either side of the facing, not of the auto-aim angle.
                    if (playerWeapon==5) { // fire 
                        actorType[shot]=51;
                        actorFrame[shot]=0;
                    }
                    else if (playerWeapon==4) { // shotgun
                        int jitter=random.nextInt()&15;
                        spawnActor(actorX[playerActor], actorY[playerActor], actorHeading[playerActor]-16-jitter&511, 0, playerWeapon, true);
                        jitter=random.nextInt()&15;
                        spawnActor(actorX[playerActor], actorY[playerActor], actorHeading[playerActor]+16+jitter&511, 0, playerWeapon, true);
                    }
                }
            }
            return;
        }
    }

    // find nearest target enemy within weapon range
    private static int findNearestTarget() {
        // Picks the active enemy (type 50, state 2) whose direction is closest to the facing, not
        // the nearest one, and returns it only within weapon column 3; the difference wraps, so
        // direction 500 against facing 10 gives 511-490 = 21.
        int bestDiff=1000;
        short bestAngle =-1;
        for(byte actor=actorHead; actor!=-1; actor=actorNext[actor]) {
            if(actorType[actor]!=50||actorState[actor]!=2) continue;
            short angle =angleTo(actorX[playerActor], actorY[playerActor], actorX[actor], actorY[actor]);
            int diff =Math.abs(angle -actorHeading[playerActor]);
            if (diff>255) diff=511-diff;
            if (diff<bestDiff) {
                bestDiff=diff;
                bestAngle =angle;
            }
        }
        return bestDiff<=weaponStats[playerWeapon][3]?bestAngle: -1;
    }

    /**
     * Repaints the 128x130 area, then sleeps; once running is false the thread clears itself, sets
     * appRunning false and asks cod3le.canvas to repaint, and that paint destroys the MIDlet.
     */
    public final void run() {
        do {
            if (!running) { stopThread(); return;}
            repaint(0, 0, 128, 130); // redraw screen
            frameDelay();
            if (!running) { stopThread(); return;}
        } while (true);
    }
    private static void stopThread() {
        gameThread=null;
        appRunning=false; // paint ends the MIDlet
        cod3le.canvas.repaint();
    }
    
    // key stuff 
    public static boolean consumeKey(int key) {
        // True if any bit of key was pressed since the last success, which then clears every
        // latched bit, so each press is consumed once and later checks in the same frame see
        // nothing; with mask 1023 held bits above the low ten are cleared too.
        if ((keyLatch&key)!=0) {
            keyLatch=0;
            if (key==1023) keyHeld&=1023;
            return true;
        }
        return false;
    }
    
    private static boolean isKeyHeld(int key) {
        if ((keyHeld&key)!=0) return true;
        return false;
    }
    
    // key code sequences that trigger the cheats
    static final byte[] cheatCodeA={ 42, 55, 57, 54, 52, 35, 49, 51 };
    static final byte[] cheatCodeB={ 35, 35, 49, 56, 51, 42, 42, 48 };
    /**
     * cheatPos indexes the next expected key; cheatMatched counts finished sequences and is set to
     * 2 by the second one, which stops lives and grenades from running down; cheatUnlocked makes
     * the script skip waits and triggers.
     */
    static int cheatPos=0;
    static int cheatMatched=0;
    static boolean cheatUnlocked=false;
    
    /**
     * Works on raw key codes, choosing the sequence by whether GameMenu.screen is 23; a wrong key
     * resets to the start without testing it as a new first key, and finishing either sequence
     * sets GameMenu.unlockedLevel to 4.
     */
    private static void checkCheat(int key) {
        byte[] code=cheatCodeA;
        if (GameMenu.screen==23) code=cheatCodeB;
        if (code[cheatPos]==key) {
            cheatPos++;
            if (cheatPos<code.length) return;
            cheatMatched++;
            if (GameMenu.screen==23) {
                cheatUnlocked=true;
                cheatMatched=2;
            }
            cheatPos=0;
            if(cheatMatched>0) GameMenu.unlockedLevel=4; // unlock all levels
            return;
        }
        cheatPos=0;
    }
    
    /**
     * The cheat check sees each raw key code before mapping; the mapped bits are set both held and
     * latched.
     */
    public final void keyPressed(int kcode) {
        checkCheat(kcode);
        int key=keyToMask(kcode);
        keyHeld|=key;
        keyLatch|=key;
    }

    /**
     * Release clears the bits from both held and latched, so a press and release within one frame
     * is never consumed.
     */
    public final void keyReleased(int kcode) {

        int key=keyToMask(kcode);
        key=~key;
        keyHeld&=key;
        keyLatch&=key;
    }

    // translate a key code to its input mask
    private int keyToMask(int kcode) {
        // Each direction and fire set two bits, so a digit key and its game action give the same
        // mask: key code 53 and the FIRE action both give 4128. Codes not listed go through
        // getGameAction, and anything unmatched gives 0.
        int key=0;
        if(kcode==-4||kcode==4) key=786432;
        else if(kcode==-1||kcode==1) key=2228224;
        else if(kcode==53) key=4128;
        else if(kcode==49) key=2;
        else if(kcode==51) key=8;
        else if(kcode==55) key=128;
        else if(kcode==57) key=512;
        else if(kcode==50) key=8196;
        else if(kcode==56) key|=33024;
        else if(kcode==52) key|=65552;
        else if(kcode==54) key=16448;
        else if(kcode==35) key=2048;
        else if(kcode==42) key=1024;
        else {
            int i=getGameAction(kcode);
            if(i != 0) { 
                if(i==8) key=4128;
                else if(i==1) key=8196;
                else if(i==6) key|=33024;
                else if(i==2) key|=65552;
                else if(i==5) key=16448;
            }
        }
        return key;
    }

    // clear input
    public static void clearInput() {
        keyHeld=0;
        keyLatch=0;
    }
    
    /**
     * Language file contents after its length header; languageStream reads them for getString.
     */
    static byte[] languageData;
    static byte localeIndex=0;
    /**
     * Suffixes of the language resources; localeIndex stores the index of the one loaded.
     */
    public static final String[] localeNames={ "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES", "cs-CZ" };

    // get the index for the next-best match for a locale
    private static int findLocaleIndex(String locale) {
        // A null locale is taken from the microedition.locale property; an exact case-insensitive
        // match returns its index, otherwise a match on the first two letters returns the index
        // with bit 32768 set (fr-CA gives 1|32768), and no match gives -1.
        int result=-1;
        try{
            if (locale==null) locale=System.getProperty("microedition.locale");
        } catch (Exception e) { locale=null; }
        if (locale!=null) {
            for (int i=0; i<localeNames.length; i++) {
                if (localeNames[i].toLowerCase().compareTo(locale.toLowerCase())==0) {
                    result=i;
                    break;
                }
            }
            if (result!=-1) return result;
            for (int i=0; i<localeNames.length; i++) {
                if (localeNames[i].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2))==0) return 32768|i;
            }
        }
        return result;
    }

    protected static DataInputStream languageStream;
    
    // load a language from the jar
    private static void loadLanguageFile(String file, String locale, int lang) {
        // The resource name is file, a dot and the locale name, such as /language.en-GB; its first
        // int is the byte count, and reads repeat until the buffer is full. The 32768
        // partial-match bit is masked off before indexing.
        try {
            if(lang<0) lang=findLocaleIndex(locale); // find locale
            if(lang== -1) lang=0; // just use english
            localeIndex=(byte)(lang&32767);
            InputStream is=Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append(file).append(".").append(localeNames[localeIndex]).toString());
            DataInputStream dis=new DataInputStream(is);
            languageData=new byte[dis.readInt()]; // alloc buffer
            int i=0;
            do {
                int read=dis.read(languageData, i, languageData.length-i);
                i+= read;
            } while(i<languageData.length);
        } catch(IOException e) {
            System.out.println( new StringBuffer().append("ERROR: Couldn't load language file.").append(e).toString());
        }
        // The stream is rebuilt even after a failed load, over whatever languageData then holds.
        languageStream=new DataInputStream(new ByteArrayInputStream(languageData));
    }

    // find string by id
    public static String getString(int word) {
        // The data starts with one 4-byte int per word: after reset to the start, word*4 bytes are
        // skipped, that word's int is read and skipped as a distance from the byte after it, 2
        // more bytes are skipped and a UTF string is read. Errors print and return null.
        try {
            languageStream.reset();
            languageStream.skip(word<<2);
            languageStream.skip(languageStream.readInt());
            languageStream.skip(2);
            return languageStream.readUTF();
        } catch(IOException e) {
            System.out.println(new StringBuffer().append("Couldn't find word ").append(word).append(" ").append(e).toString());
        }
        return null;
    }

    static boolean inMenu;
    // resets the game state and loads the current level
    public static void startLevel() {
        // Resets per-level state and loads the map in an order the code relies on: initActorList
        // comes before the player is allocated, the buffer is cleared to black before the script
        // fills it, and spawnIndex is sized from the level's entry count.
        inMenu=false;
        gameState=2;
        cameraVelX=0;
        cameraVelY=0;
        arrowWidth=charData[2229];
        
        initActorList();
        
        lives=3;
        grenades=3;
        
        backGraphics.setClip(0,0, 136,144);
        backGraphics.clipRect(0,0, 136,144);
        backGraphics.setColor(0);
        backGraphics.fillRect(0,0, 136,144);
        holdTimer =0;
        burstSpread=0;
        burstTimer=0;
        loadLevelData();
        scrollMinRow =0;
        scrollMaxRow =10;
        quietUntil =0;
        safeUntil=0;
        currentBanner=-1;
        
        spawnTableBase=spawnTables[level][0];
        spawnIndex=new int[spawnTables[level][1]];
        
        allyPoint =-1;
        spawnCount=0;
        allyCount =0;
        pendingSpawns=0;
        enemyCount=0;
        spawnActive=false;
        
        //script
        scriptPos=scriptStarts[level];
        scriptWait=false;
        playerActor=allocActor();
        actorType[playerActor]=55;
        actorState[playerActor]=2; // ingame
        spawnLevelActors();

        // player wep
        playerWeapon=0;
        // Backdating by 3000 ms makes a grenade available at once.
        lastGrenadeTime=frameTime-3000L;
        fireDelay=0;
    }

    /**
     * Moving one tile left redraws the new leftmost column and moving right the 17th (tileX+16),
     * the one the 17-column buffer lacks; rows work the same with 18 rows. The camera moves at
     * most half a tile a frame, so one strip per axis is enough, and jumps go through
     * primeMapRows.
     */
    private static void drawWorld() {
        // get top left tile row/column
        int tileY=cameraY>>12;
        int tileX=cameraX>>12;

        // redraw the column that scrolled into view
        if(cameraTileX>tileX) {
            cameraTileX=tileX;
            drawMapColumn(tileX);
        }
        else if(cameraTileX<tileX) {
            cameraTileX=tileX;
            drawMapColumn(tileX+16);
        }

        // redraw the row that scrolled into view
        if(cameraTileY<tileY) {
            cameraTileY=tileY;
            drawMapRow(tileY+17);
        }
        else if(cameraTileY>tileY) {
            cameraTileY=tileY;
            drawMapRow(tileY);
        }

        // draw the wrapped back buffer to screen
        tileX=(cameraX>>9)%136;
        tileY=(cameraY>>9)%144;
        int w=136-tileX;
        int h=144-tileY;
        setClipRect(graphics, 0, 0, w, h);
        graphics.drawImage(backBuffer, -tileX, -tileY, Graphics.TOP|Graphics.LEFT);
        if(w<128) {
            setClipRect(graphics, w, 0, 128-w, h);
            graphics.drawImage(backBuffer, w, -tileY,
                               Graphics.TOP|Graphics.LEFT);
        }
        if(h<130) {
            setClipRect(graphics, 0, h, w, 130-h);
            graphics.drawImage(backBuffer, -tileX, h, Graphics.TOP|Graphics.LEFT);
            if(w<128) {
                setClipRect(graphics, w, h, 128-w, 130-h);
                graphics.drawImage(backBuffer, w, h, Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    // preload first map rows
    private static void primeMapRows() {
        // Redraws all 18 buffer rows from the camera's row and resets the tile trackers; used
        // after a jump that could skip strips.
        cameraTileX=cameraX>>12;
        cameraTileY=cameraY>>12;
        for(int i=0; i<18; i++)
            drawMapRow(cameraTileY+i);
    }

    /**
     * Draws one tile column into the ring buffer at x*8 mod 136 for the 18 rows from the camera
     * row, first layer then second on top (layer is a row offset of mapHeight); code 0 is left
     * undrawn, and columns past the map edge are ignored.
     */
    private static void drawMapColumn(int x) {
        Image mapImage=GameMenu.images[0];
        Image mapImage2=GameMenu.images[13];
        int screenX =x*8%136;
        if(x>=mapWidth) return;
        int tile;
        for(int layer=0; layer<=mapHeight; layer+=mapHeight) {
            int y=cameraY>>12;
            int screenY=y*8%144;
            for(int i=0; i<18&&y<mapHeight; i++) {
                int index=y;
                index+= layer;
                index=index*mapWidth+x;

                if((tile=tileMap[index])!=0) {
                    Image currentImage;
                    if(tile<0) {
                        currentImage=mapImage2;
                        tile+=128;
                    }
                    else currentImage=mapImage;
                    int imgX=(tile&15)*8;
                    int imgY=(tile&112)>>1;
                    // The clip limits drawing to the 8x8 cell, since the whole tile sheet is drawn
                    // offset so the wanted cell lands there.
                    backGraphics.setClip(screenX, screenY, 8, 8);
                    backGraphics.clipRect(screenX, screenY, 8, 8);
                    if (tile<0) backGraphics.drawRegion(currentImage, imgX, imgY, 8, 8, Sprite.TRANS_MIRROR, screenX, screenY, Graphics.TOP|Graphics.LEFT);
                    else backGraphics.drawImage(currentImage, screenX-imgX, screenY-imgY, Graphics.TOP|Graphics.LEFT);
                }
                y++;
                screenY=(screenY+8)%144;
            }
        }
    }



    /**
     * Same as drawMapColumn for one row of 17 tiles; indices past the end of tileMap read as
     * empty.
     */
    private static void drawMapRow(int y) {
        Image mapImage=GameMenu.images[0];
        Image mapImage2=GameMenu.images[13];
        int screenY =y*8%144;
        if(y>=mapHeight) return;
        int tile;
        for(int layer=0; layer<=mapHeight; layer+=mapHeight) {
            int x=cameraX>>12;
            int screenX=x*8%136;
            for(int i=0; i<17; i++) {
                int index=y;
                index+= layer;
                index=index*mapWidth+x;
                if (index<tileMap.length) tile = tileMap[index];
                else tile = 0;
                Image currentImage;
                if(tile<0) {
                    currentImage=mapImage2;
                    tile+=128;
                }
                else currentImage=mapImage;
                if(tile!=0) {
                    int imgX=(tile&15)*8;
                    int imgY=(tile&112)>>1;
                    backGraphics.setClip(screenX, screenY, 8, 8);
                    backGraphics.clipRect(screenX, screenY, 8, 8);
                    if(tile<0) backGraphics.drawRegion(currentImage, imgX, imgY, 8, 8, Sprite.TRANS_MIRROR, screenX, screenY, Graphics.TOP|Graphics.LEFT);
                    else backGraphics.drawImage(currentImage, screenX-imgX, screenY-imgY, Graphics.TOP|Graphics.LEFT);
                }
                x++;
                screenX=(screenX+8)%136;
            }
        }
    }


    /**
     * The level file /cod3lowlevel<level+1>.dat holds width and height bytes, so at most 127
     * tiles, then both tile layers; tile flags come from /bd2.dat for level 3 and /bd1.dat
     * otherwise. The old map is dropped and collection requested before the new one is allocated.
     */
    private static void loadLevelData() {
        if(tileMap!=null) {
            tileMap=null;
            System.gc();
        }
        InputStream is=cod3le.canvas.getClass().getResourceAsStream(new StringBuffer().append("/cod3lowlevel").append(level+1).append(".dat").toString());
        DataInputStream dis=new DataInputStream(is);
        try {
            mapWidth=dis.readByte();
            mapHeight=dis.readByte();
            mapLayerOffset=mapHeight*mapWidth;
            tileMap=new byte[mapHeight*mapWidth*2];
            for(int i=0; i<tileMap.length; i++) tileMap[i]=dis.readByte();
            dis.close();
        }
        catch(Exception e) {}
        if(level==3) is=cod3le.canvas.getClass().getResourceAsStream("/bd2.dat");
        else is=cod3le.canvas.getClass().getResourceAsStream("/bd1.dat");
        dis=new DataInputStream(is);
        try {
            if(tileFlags==null) tileFlags=new byte[128];
            for(int i=0; i<128; i++) tileFlags[i]=dis.readByte();
            dis.close();
        }
        catch(Exception e) {}
    }

    // limit framerate
    private static void frameDelay() {
        // Sleeps what is left of a 67 ms frame since the last wake, clamped to 5-67 ms: a frame
        // that took 50 ms sleeps 17, one that took 80 ms sleeps 5.
        long ts=System.currentTimeMillis();
        long waitTime=67L-(ts-lastSleep);
        if(waitTime<5L) waitTime=5L;
        if(waitTime>67L) waitTime=67L;
        try {
            Thread.sleep(waitTime);
            Thread.yield();
        }
        catch(Exception e) {}
        lastSleep=System.currentTimeMillis();
    }

    // draw a sprite from charData & imageData
    static void drawSprite(int tablePos, int srcX, int srcY, int rowTableOffset, int imagePos, boolean mirror, int maskActor) {
        // A frame is 6 signed bytes at tablePos + row*6: anchor x and y in sheet coordinates,
        // width, height, and the frame's top-left in the sheet; the whole sheet is drawn with the
        // anchor at (srcX,srcY) and clipped to the frame's rectangle.
        Image image=GameMenu.images[imagePos];
        tablePos+= rowTableOffset*6;
        int spriteX=charData[tablePos ];
        int spriteY=charData[tablePos +1];
        byte w=charData[tablePos +2];
        byte h=charData[tablePos +3];
        int offX=charData[tablePos +4];
        int offY=charData[tablePos +5];
        if(mirror) {
            int imgW=image.getWidth();
            // Mirrored frames reflect the x values across the image width and shift the drawn
            // image up by half its height, so the lower half of the sheet is used and is expected
            // to hold the flipped frames.
            offX=imgW-offX-w; // find mirrored offset
            spriteX=imgW-spriteX;

            srcX-=spriteX-offX;
            srcY-=spriteY-offY;
            
            offY+= image.getHeight()>>1;
            // Frames wholly off the 128x130 screen are skipped; a maskActor other than -1 redraws
            // covering second-layer tiles over the sprite.
            if(srcX+w>=0&&srcX<128&&srcY+h>=0&&srcY<130) {
                setClipRect(graphics, srcX, srcY, w, h);
                graphics.drawImage(image, srcX-offX, srcY-offY, Graphics.TOP|Graphics.LEFT);
                if(maskActor!=-1)
                    drawTiledRegion(srcX, srcY, w, h, maskActor,
                                    mapHeight);
            }
        }
        if(!mirror) {
            srcX-=spriteX-offX;
            srcY-=spriteY-offY;
            if(srcX+w>=0&&srcX<128&&srcY+h>=0&&srcY<130) {
                setClipRect(graphics, srcX, srcY, w, h);
                graphics.drawImage(image, srcX-offX, srcY-offY, Graphics.TOP|Graphics.LEFT);
                if(maskActor!=-1) drawTiledRegion(srcX, srcY, w, h, maskActor, mapHeight);
            }
        }
    }

    // enable clipping
    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        // Clamps the rectangle to 128 pixels wide and clipHeight high; one starting at or past the
        // right or bottom edge leaves the previous clip in place.
        if(x>=128) return;
        if(y>=clipHeight) return;
        if(x<0) {
            w+=x;
            x=0;
        }
        if(y<0) {
            h+=y;
            y=0;
        }
        if(x+w>128) w=128-x;
        if(y+h>clipHeight) h=clipHeight-y;
        g.setClip(x, y, w, h);
        g.clipRect(x, y, w, h);
    }

    // load animation frame data
    private static void loadCharData() {
        // Reads exactly 2728 bytes; every fixed table offset in this class indexes this array.
        InputStream is=cod3le.canvas.getClass().getResourceAsStream("/char.bin");
        DataInputStream dis=new DataInputStream(is);
        try {
            charData=new byte[2728];
            for(int i=0; i<charData.length; i++) charData[i]=dis.readByte();
        }
        catch(Exception e) {}
    }

    // update camera position vars & clamp to level bounds
    private static void updateCamera(boolean jump) {
        // Scroll horizontally
        int maxSpeed=0;
        // While the player faces right or left the lead moves a sixteenth of the way to
        // ±cameraLeadX per frame, at most 1536; facing up or down leaves it. From 0 facing right:
        // 21845>>4 = 1365.
        if(actorHeading[playerActor]==128) maxSpeed=cameraLeadX-cameraVelX>>4;
        else if(actorHeading[playerActor]==384) maxSpeed= -cameraLeadX-cameraVelX>>4;
        if(maxSpeed>1536) maxSpeed=1536;
        else if(maxSpeed<-1536) maxSpeed=-1536;
        cameraVelX+=maxSpeed;

        // scroll vertically
        maxSpeed=0;
        if(actorHeading[playerActor]==256) maxSpeed=cameraLeadY-cameraVelY>>4;
        else if(actorHeading[playerActor]==0) maxSpeed= -cameraLeadY-cameraVelY>>4;
        if(maxSpeed>1536) maxSpeed=1536;
        else if(maxSpeed<-1536) maxSpeed=-1536;
        cameraVelY+=maxSpeed;

        // in aiming mode the camera leads along the heading
        int targetCameraX=actorX[playerActor]-(128<<8);
        // The target puts the player at the view centre (128<<8 is 64 pixels) plus the lead; while
        // aiming it leads by the aim vector times 128, up to about 32 pixels.
        if(actorState[playerActor]==4) targetCameraX+=headingX(playerHeading)<<7;
        else targetCameraX+=cameraVelX;

        //clamp camera to level bounds
        if(targetCameraX<minX) targetCameraX=minX;
        else if(targetCameraX>maxX-65536) targetCameraX=maxX-65536;

        // A jump snaps the camera; otherwise it closes half the gap each frame, capped at 2048
        // units: a gap of 10000 moves 2048, a gap of 1000 moves 500.
        if(jump) cameraX=targetCameraX;
        else {
            int d=targetCameraX-cameraX>>1;
            if(d>2048) d=2048;
            else if(d<-2048) d= -2048;
            cameraX+=d;
        }
        int targetCameraY=actorY[playerActor]-(viewSpan>>1);
        if(actorState[playerActor]==4) targetCameraY+=headingY(playerHeading)<<7;
        else targetCameraY+=cameraVelY;
        if(targetCameraY<minY) targetCameraY=minY;
        else if(targetCameraY>maxY-viewSpan) targetCameraY=maxY-viewSpan;
        if(jump) {
            cameraY=targetCameraY;
        } else {
            int d=targetCameraY-cameraY>>1;
            if(d>2048) d=2048;
            else if(d<-2048) d= -2048;
            cameraY+=d;
        }
    }

    /**
     * Reuses the most recently freed slot or takes the next unused one and pushes it on the front
     * of the active list. It resets x and y velocity, z, cooldown, timer, frame and heading and
     * sets flags to 2 (visible); type, state, position, z velocity and target fields keep earlier
     * values, so callers set those they use.
     */
    private static byte allocActor() {
        byte actor;
        if(freeHead==-1) {
            actor=nextFreeSlot;
            nextFreeSlot++;
        }
        else {
            actor=freeHead;
            freeHead=actorNext[actor];
        }
        actorNext[actor]=actorHead;
        actorHead=actor;
        actorVelX[actor]=0;
        actorVelY[actor]=0;
        actorVelY[actor]=0;
        actorZ[actor]=0;
        actorFlags[actor]=0;
        actorCooldown[actor]=0;
        actorTimer[actor]=0;
        actorFlags[actor]=2;
        actorFrame[actor]=0;
        actorHeading[actor]=0;
        return actor;
    }

    /**
     * Unlinks the slot, searching from the head for its predecessor, and pushes it on the free
     * list; its actorNext then points into the free list, which is why loops that may free the
     * current actor read the next link first.
     */
    private static void freeActor(byte actor) {
        if(actor==actorHead) actorHead=actorNext[actor];
        else {
            byte prev;
            for(prev=actorHead; actorNext[prev]!=actor; prev=actorNext[prev]);
            actorNext[prev]=actorNext[actor];
        }
        actorNext[actor]=freeHead;
        freeHead=actor;
    }

    // reset actor tables
    private static void initActorList() {
        // Drops all actors at once; slots are handed out again from 0.
        actorHead=-1;
        freeHead=-1;
        nextFreeSlot=0;
    }

    // draws active actors by their type
    private static void drawActors() {
        // Walks the list in its sorted order and draws only actors with visible bit 2; screen
        // pixels come from dropping 9 bits from both actor and camera.
        int frame;
        byte nextActor;
        int x, y;
        byte actor=actorHead;
        do {
        	if (actor==-1) break;
            nextActor=actorNext[actor];
            if((actorFlags[actor]&2)!=0) {
                x=(actorX[actor]>>9)-(cameraX>>9);
                y=(actorY[actor]>>9)-(cameraY>>9);
                frame=actorType[actor];
                switch(frame) {
                    // weapon pickups
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        drawSprite(2305, x, y, frame, 4, false, -1);
                    break;
                    case 7:
                    case 12:
                        drawSprite(2275, x, y, 1+actorFrame[actor], 4, false, -1);
                    break;
                    case 8:
                        drawSprite(2275, x, y, 3, 4, false, -1);
                    break;
                    case 11:
                        drawSprite(2275, x, y, 0, 4, false, -1);
                    break;
                    case 15:
                        drawSprite(1921, x, y, 2, 7, (actorFlags[actor]&1)!=0, -1);
                    break;
                    case 28:
                    case 56:
                        actorFlags[actor]&= ~1; //set face right
                        int turret;
                        // The turret heading, rounded by +16, falls into one of 16 sectors of 32;
                        // its frame comes from the table at charData 2712, with 5 added for
                        // sectors 9 to 15.
                        if((turret=(actorHeading[actor]+16&511)>>5)>8) turret =charData[2712+turret]+5;
                        else turret = charData[2712+turret];
                        drawSprite(2005, x, y, 0, 3, false, -1); // hull
                        drawSprite(2005, x, y, 1+turret, 3, (actorFlags[actor]&1)!=0, -1); // turret
                    break;
                    case 29:
                    case 51: // fire blast
                        drawEffect(actor, x, y);
                    break;
                    case 50: //Enemies
                        // Soldiers and friendlies pass themselves as maskActor, so scenery at or
                        // below their tile row is redrawn over them.
                        drawSprite(2119, x, y, actorFrame[actor], 2, (actorFlags[actor]&1)!=0, actor);
                    break;
                    case 52: // Air strike
                        drawSprite(1909, x, y, frameCounter&1, 1, false, -1);
                        drawSprite(1921, x, y-(actorZ[actor]>>8), 3, 7, false, -1);
                    break;
                    case 53: // bullet
                    case 54: // enemy bullet
                        GameMenu.resetClip(); //Set whole screen to clip area
                        graphics.setColor(3158064);
                        graphics.fillRect(x-1, y-1, 3, 3);
                        drawSprite(2071, x, y-7, frame==54?7:6, 7, false, -1);
                    break;
                    case 55: // Player and allies
                        // The protected player is skipped on even frames to blink.
                        if (actor==playerActor &&safeUntil!=0&&(frameCounter&1)==0) break;
                        drawSprite(2119, x, y, actorFrame[actor], 1, (actorFlags[actor]&1)!=0, actor);
                    break;
                    case 57:
                        drawSprite(1921, x, y, 0, 7, (actorFlags[actor]&1)!=0, -1);
                    break;
                    case 58: // progress bar
                        GameMenu.resetClip();
                        graphics.setColor(0xffffff);
                        graphics.drawRect(x-9, y+7, 18, 3);
                        graphics.setColor(0xff0000);
                        // The bar is 16 pixels at the full count of 32 and shrinks while the
                        // player stays on the spot.
                        int barWidth =actorCooldown[actor] >>1;
                        graphics.fillRect(x-8, y+8, barWidth, 2);
                        drawSprite(2275, x, y, 1+actorFrame[actor], 4, false, -1);
                    break;
                    case 59:
                        drawSprite(1921, x, y, 1, 7, false, -1);
                    break;
                    case 60: // explosion fragments
                        // Fragments with a negative frame have not started yet; the random
                        // velocity values act as pixel offsets after halving.
                        if(actorFrame[actor]>=0) drawSprite(1981, x+(actorVelX[actor]>>1), y+(actorVelY[actor]>>1),
                                                            actorFrame[actor], 6, false, -1);
                    break;
                    case 61: // Grenade
                        GameMenu.resetClip();
                        graphics.setColor(3158064);
                        graphics.fillRect(x-1, y-1, 3, 3);
                        drawSprite(1921, x, y-(actorZ[actor]>>8), 6, 7, false, -1);
                    break;
                }
            }
        }
        while((actor=nextActor)!=-1);
    }

    /**
     * Once older than one frame, the effect gets two trail sprites two and one frames of travel
     * behind the head (velocity >>8 and >>9 pixels), switching frame pairs every two frames
     * through timer bit 2.
     */
    private static void drawEffect(byte actor, int x, int y) {
        int drawY =y-13;
        if(actorTimer[actor]>1) {
            int trailFrame=actorTimer[actor]&2;
            int trailX=x-(actorVelX[actor]>>8);
            int trailY=drawY -(actorVelY[actor]>>8);
            drawSprite(2071, trailX, trailY, trailFrame+3, 5, false, -1);
            trailX=trailX+(actorVelX[actor]>>9);
            trailY=trailY+(actorVelY[actor]>>9);
            drawSprite(2071, trailX, trailY, trailFrame+2, 5, false, -1);
            x=trailX+(actorVelX[actor]>>9);
            drawY=trailY+(actorVelY[actor]>>9);
        }
        drawSprite(2071, x, drawY, actorFrame[actor], 5, false, -1);
        actorTimer[actor]=(byte)(actorTimer[actor]+1&127);
    }

    // redraw the foreground tiles over a sprite's area
    private static void drawTiledRegion(int x, int y, int w, int h, int actor, int layer) {
        // Positions are tracked in half-pixels (camera >>8, screen pixel <<1), so >>4 gives the
        // tile and >>1&7 the pixel inside it; the first row and column may be partial cells, later
        // ones are 8 pixels or what is left.
        Image mapImage=GameMenu.images[0];
        Image mapImage2=GameMenu.images[13];

        // clamp to screen
        if(x+w<=0||x>=128) return;
        if(y+h<=0||y>=130) return;
        if(x<0) {
            w+= x;
            x=0;
        }
        else if(x+w>128) w=128-x;
        if(y<0) {
            h+= y;
            y=0;
        }
        else if(y+h>130) h=130-y;

        // start tile and sub tile offsets
        int pixelY=(cameraY>>8)+(y<<1);
        int tileY=pixelY>>4;
        int actorTileY=actorY[actor]>>12;
        int subY=pixelY>>1&7;
        int cellH=8-subY;
        int pixelX=(cameraX>>8)+(x<<1);
        int fullW=w;
        do {
            int tileX=pixelX>>4; // tile x
            int subX=pixelX>>1&7; // subtile x
            int cellW=8-subX; //sub tile width
            do {
                // get tile
                int tileIndex=tileMap[(tileY+layer)*mapWidth+tileX];
                Image currentImage;
                if(tileIndex<0) {
                    currentImage=mapImage2;
                    tileIndex+= 128;
                }
                else currentImage=mapImage;
                byte flags;

                // only tiles drawn in front of the actor
                if(tileIndex!=0&&((flags=tileFlags[tileIndex&127])&8)==0&&((flags&4)!=0||tileY>=actorTileY)) {
                    int offY=(tileIndex&112)>>1;
                    if(tileIndex<0) {
                        graphics.setClip(x, y, cellW, cellH);
                        int offX=(tileIndex&15)*8;
                        if(subX!=0) graphics.drawRegion(currentImage, offX+(8-subX)-cellW, subY+offY, cellW, cellH, Sprite.TRANS_MIRROR, x, y, Graphics.TOP|Graphics.LEFT);
                        else graphics.drawRegion(currentImage, subX+offX+8-cellW, subY+offY, cellW, cellH, Sprite.TRANS_MIRROR, x, y, Graphics.TOP|Graphics.LEFT);
                    }
                    else {
                        int offX=subX+(tileIndex&15)*8;
                        graphics.setClip(x, y, cellW, cellH);
                        graphics.drawImage(currentImage, x-offX, y-subY-offY, Graphics.TOP|Graphics.LEFT);
                    }
                }
                subX=0; // always start @ sub:0
                tileX++;
                x+=cellW;
                if((w-=cellW)>8) cellW=8;
                else cellW=w;
            } while(tileX<mapWidth&&w>0);
            // back to the left edge for the next tile row
            x=pixelX-(cameraX>>8)>>1;
            w=fullW;
            subY=0;
            tileY++; //next tile row
            y+=cellH;
            if((h-=cellH)>8) cellH=8;
            else cellH=h;
        } while(tileY<mapHeight&&h>0);
    }


    static Image hudLifeImage=null;
    static Image hudGrenadeImage=null;
    static int lifeIconWidth=0;
    static int grenadeIconWidth=0;
    static Thread gameThread;
    /**
     * run stops the thread and the application once this is false.
     */
    static boolean running=true;
    static int fontSize=10; // line height of the menu font

    // phone platforms, for the HandsOn_<platform>_URL setting
    static final String[] platforms={ "Generic", "Nokia", "SonyEricsson", "Motorola", "Samsung", "Siemens" };
    static int platformIndex=findPlatformIndex();

    /**
     * Returns the first entry from index 1 that prefixes microedition.platform, or 0 when none
     * match or the property is absent.
     */
    private static int findPlatformIndex() {
        String name=System.getProperty("microedition.platform");
        for (int i=1; name!=null&&i<platforms.length; i++)
            if (name.startsWith(platforms[i])) return i;
        return 0;
    }

    // owner: 0 player, 1 ally, 2 enemy
    private static byte spawnActor(int x, int y, int heading, int owner, int weapon, boolean exact) {
        // Velocity is the ±127 heading vector times the speed column, so weapon 0 at speed 14
        // moves up to 1778 units (about 3.5 pixels) a frame, and actorTarget takes the range
        // column as frames to live. Inexact shots add a signed offset below half the spread
        // column. Owner 2 makes type 54, others 53; owner 0 also sets fireDelay and plays the
        // sound, for the minigun on burst frames 1, 4, 7 and so on.
        byte newActor=allocActor();
        if(!exact) {
            int spread=weaponStats[weapon][3]>>1;
            heading=(heading+(random.nextInt()%spread))&511;
        }
        actorX[newActor]=x;
        actorY[newActor]=y;
        actorVelX[newActor]=(short)(headingX(heading)*weaponStats[weapon][0]);
        actorVelY[newActor]=(short)(headingY(heading)*weaponStats[weapon][0]);
        actorType[newActor]=(byte)(owner ==2?54:53);
        actorTarget[newActor]=weaponStats[weapon][1];
        if(owner==0) {
            fireDelay=weaponStats[weapon][2];
            if(playerWeapon==1) {
                if((burstTimer-1)%3==0) GameMenu.playSound(1);
            } 
            else GameMenu.playSound(2);
        }
        actorTimer[newActor]=0;
        return newActor;
    }

    // detect whether position is "inside" a wall
    private static boolean isBlocked(int x, int y, boolean projectile) {
        // Works on whole tiles, and off-map counts as blocked; for projectiles flag 16 on either
        // layer lets them pass, otherwise flags 1 or 2 on the first layer or flag 1 on the second
        // block.
        x>>=12;
        y>>=12;
        if(x<0||x>=mapWidth||y<0||y>=mapHeight) return true;
        int tmpA=y*mapWidth+x;
        byte fg=tileFlags[tileMap[tmpA]&127];
        byte bg=tileFlags[tileMap[tmpA+mapLayerOffset]&127];
        if(projectile&&((fg|bg)&16)!=0) return false;
        if((fg&3)!=0) return true;
        if((bg&1)!=0) return true;
        return false;
    }

    // get the x coord for a direction
    private static int headingX(int heading) {
        // Builds the x component of all 512 headings from one 128-entry table at charData 2341 by
        // quarter-turn symmetry, on a ±127 scale; headingY is the same curve taken a quarter turn
        // earlier.
        if(heading<128) return 127-charData[2341+(127-heading)];
        else if(heading<256) return 127-charData[2341+(heading-128)];
        else if(heading<384) return -127+charData[2341+(383-heading)];
        else return -127+charData[2341+(heading-384)];
    }

    // get the y coord for a direction
    private static int headingY(int heading) {
        return headingX(heading-128&511);
    }

    // load and index a spawn table
    private static void loadSpawn(int spawnInfoPos) {
        // Reads a 7-byte wave record: zone x, y, width and height in tiles, first and last spawn
        // entry, and ally point index (-1 none); the script resumes after it. The zone becomes the
        // movement bounds, a fresh walkMap is built from the tiles, and indexing the entries
        // totals pendingSpawns.
        pendingSpawns=0;
        lastSpawnTime=frameTime;
        scriptPos=spawnInfoPos+6+1;
        allyPoint =charData[spawnInfoPos+6];
        if(allyPoint !=-1) {
            allyPoint *=4;
            allyPoint+=allyPoints[level];
        }
        spawnActive=true;
        zoneX=charData[spawnInfoPos+0];
        zoneY=charData[spawnInfoPos+1];
        zoneW=charData[spawnInfoPos+2];
        zoneH=charData[spawnInfoPos+3];
        setBounds(zoneX, zoneY, zoneW, zoneH);
        zoneMinX=zoneX<<12;
        zoneMaxX=zoneMinX+(zoneW<<12);
        zoneMaxX-=256;
        zoneMinY=zoneY<<12;
        zoneMaxY=zoneMinY+(zoneH<<12);
        zoneMaxY-=256;
        walkMap=new byte[zoneH][zoneW];
        updateZoneMask();
        spawnStart =charData[spawnInfoPos+4];
        spawnCursor=spawnStart;
        spawnEnd=charData[spawnInfoPos+5];
        for(int i=spawnStart; i<=spawnEnd; i++)
            indexSpawnEntry(i);
        // Size of the inclusive range: entries 2 to 5 give 4.
        spawnCount=(byte)(spawnEnd-spawnStart+1);
    }


    /**
     * Rebuilds the wall bit of each zone cell with the same rule as isBlocked while keeping the
     * reservation bit 2; called again after map regions change.
     */
    private static void updateZoneMask() {
        if(walkMap!=null) {
            for(int y=0; y<zoneH; y++) {
                int rowStart=(y+zoneY)*mapWidth;
                for(int x=0; x<zoneW; x++) {
                    int tileX=zoneX+x;
                    int blocked;
                    if((tileFlags[tileMap[rowStart+tileX]&127]&3)!=0) blocked=1;
                    else if((tileFlags[tileMap[rowStart+mapLayerOffset+tileX]&127]&1)!=0) blocked=1;
                    else blocked=0;
                    if(blocked!=0) walkMap[y][x]|=1;
                    else walkMap[y][x]&=254;
                }
            }
        }
    }

    // find the start of an entry's spawn sequence and count its spawns
    private static void indexSpawnEntry(int entry) {
        // Type sequences are stored from charData 2469, each ended by -1; the entry's sequence
        // number skips that many terminators, and each type in the sequence found adds one to
        // pendingSpawns.
        int sequence=charData[spawnTableBase+entry*5+3];
        int pos=2469;
        for(; sequence>0; sequence--) {
            do pos++;
            while(charData[pos]!=-1);
            pos++;
        }
        spawnIndex[entry]=pos;
        for(; charData[pos]!=-1; pos++) pendingSpawns++;
    }


    /**
     * Runs each frame of a wave: at most every 2000 ms an ally may enter while fewer than 2 are
     * present, then every entry is visited once from the cursor, spawning its next type while
     * fewer than 4 enemies are alive.
     */
    private static void spawnFromTable() {
        if(spawnCount<=0) return;
        if(allyPoint!=-1&&allyCount<2&&frameTime-lastSpawnTime>2000L) {
            byte ally =allocActor();
            // Allies enter at the point's tile, a quarter tile to the right, with the stored
            // heading.
            actorX[ally]=charData[allyPoint]<<12;
            actorY[ally]=charData[allyPoint+1]<<12;
            actorHeading[ally]=charData[allyPoint+2];
            actorX[ally]+=1024;
            allyCount++;
            lastSpawnTime=frameTime;
            actorType[ally]=55;
            actorFrame[ally]=0;
            actorTarget[ally]=-1;
            chooseWalkTarget(ally);
            actorState[ally]=2;
        }
        int lastSpawned=-1;
        for(int i =0; i<spawnCount; i++) {
            // Entries with a negative index are waiting for their last enemy to reach the zone or
            // are used up, and are passed over.
            if(spawnIndex[spawnCursor]>=0) {
                int tablePos=spawnTableBase+spawnCursor*5;
                byte type=charData[spawnIndex[spawnCursor]];
                if(enemyCount<4) {
                    lastSpawned=spawnCursor;
                    byte newActor=allocActor();
                    actorX[newActor]=charData[tablePos];
                    // A negative x byte places the enemy half a tile left of column -x, a positive
                    // one at the column's left edge: -5 gives 5*4096-2048 = 18432.
                    if(actorX[newActor]<0) {
                        actorX[newActor]<<=12;
                        actorX[newActor]=-actorX[newActor];
                        actorX[newActor]-=2048;
                    }
                    else actorX[newActor]<<=12;
                    actorY[newActor]= charData[tablePos+1];
                    actorY[newActor]<<=12;
                    actorHeading[newActor]= charData[tablePos+2];
                    actorTargetX[newActor]=(short)spawnCursor;
                    actorType[newActor]=type;
                    // Type 56 starts facing down with 3 hit points in actorTargetY, and its entry
                    // is marked busy by negating the index.
                    if(type==56) {
                        actorCooldown[newActor]=10;
                        actorFrame[newActor]=0;
                        actorTarget[newActor]=-1;
                        actorTargetY[newActor]=3;
                        actorHeading[newActor]=256;
                        spawnIndex[spawnCursor]=-spawnIndex[spawnCursor];
                    }
                    else if(type==57||type==15) {
                        // Vehicles of type 57 and 15 park in state 5 with a type-50 rider placed
                        // up and left of them; each stores the other's slot in actorTargetY, the
                        // rider counts as an enemy, and the entry advances at once.
                        actorState[newActor]=5;
                        byte rider=allocActor();
                        actorX[rider]=actorX[newActor]-1024;
                        actorY[rider]=actorY[newActor]-2048;
                        actorType[rider]=50;
                        actorState[rider]=5;
                        actorFrame[rider]=9;
                        actorTargetY[newActor]=rider;
                        actorTargetY[rider]=newActor;
                        enemyCount++;
                        advanceSpawn(spawnCursor);
                    }
                    else if(type==50) {
                        // Soldiers walk in along the spawn heading (0 to 3 widened to 0, 128, 256,
                        // 384) for at least 16 frames, and their entry stays busy until they reach
                        // the zone.
                        enemyCount++;
                        actorTarget[newActor]=-1;
                        actorState[newActor]=1;
                        actorCooldown[newActor]=16;
                        spawnIndex[spawnCursor]=-spawnIndex[spawnCursor];
                        actorHeading[newActor]<<=7;
                    }
                }
            }
            // The cursor wraps from spawnEnd back to spawnStart; after the loop it moves past the
            // last entry that spawned, so entries take turns when the cap of 4 stops the rest.
            if(spawnCursor==spawnEnd) spawnCursor=spawnStart;
            else spawnCursor++;
        }
        // continue after the last entry that spawned
        if(lastSpawned==spawnEnd) spawnCursor=spawnStart;
        else if(lastSpawned!=-1) spawnCursor=lastSpawned+1;
    }


    /**
     * Counts one wave spawn as finished; at 0 the wave ends: spawning stops, a wait the wave set
     * is lifted, the zone map is dropped, bounds return to the script's scroll rows, and
     * friendlies lose their walk targets.
     */
    private static void onEnemyGone() {
        pendingSpawns--;
        if(pendingSpawns==0) {
            spawnActive=false;
            allyPoint =-1;
            if(scriptWaitSticky) scriptWait=false;
            walkMap=null;
            setBounds(0, scrollMinRow, mapWidth, scrollMaxRow-scrollMinRow);
            for (byte actor = actorHead; actor!=-1; actor=actorNext[actor]) {
                if(actorType[actor]!=55) continue;
                actorTarget[actor]=-1;
            }
        }
    }


    /**
     * Steps an entry to its next type, marking it used up with -1 at the terminator.
     */
    private static void advanceSpawn(int entry) {
        spawnIndex[entry]++;
        if(charData[spawnIndex[entry]]==-1) spawnIndex[entry]=-1;
    }


    private static void updateActor(byte actor) {
        switch(actorState[actor]) {
            
            
            case 1: // just spawned, walking into the zone
                // Walking in moves 768 units a frame along one of the four axis headings; other
                // headings stay put.
                switch(actorHeading[actor]) {
                    case 0: actorY[actor] -= 768; break;
                    case 128:actorX[actor] += 768; break;
                    case 256:actorY[actor] += 768; break;
                    case 384:actorX[actor] -= 768; break;
                    default: break;
                }
                setActorHeading(actor, true);
                // After the first cooldown, entering the zone frees the spawn entry for its next
                // type, picks a walk target and sets a first fire delay of enemyFireDelay plus 0
                // to 15.
                if(actorCooldown[actor]==0) {
                    if(inZone(actor)) {
                        releaseSpawn(actorTargetX[actor]);
                        chooseWalkTarget(actor);
                        actorState[actor]=2; // ingame
                        actorCooldown[actor] =(short)(enemyFireDelay+(random.nextInt()&15));
                    }
                }
                else actorCooldown[actor]--;

            break;
            
            
            case 2: // ingame
                // The player's own logic is in updatePlayer.
                if (actor== playerActor) break;
                if(actorType[actor]==55) fireAtEnemy(actor);
                else fireAtPlayer(actor);
                // A soldier that just fired has switched to state 6 and does not move this frame.
                if(actorState[actor]==6) return;
                int targetX=actorTargetX[actor]<<12;
                int targetY=actorTargetY[actor]<<12;
                short heading;
                // -1 means no walk target; -2, set for allies with no enemies left, still moves
                // toward the stored cell.
                if(actorTarget[actor] ==-1) break;
                heading=angleTo(actorX[actor], actorY[actor], targetX, targetY);
                // Relies on the angleTo call just above for targetDistance: within 4096 units,
                // about a tile, the actor stops.
                if(targetDistance<=4096) break;
                // Each axis moves and is tested on its own, so an actor blocked on one axis still
                // slides along the other; full speed is 768*127/128, about 762 units.
                int step=headingX(heading)*768>>7;
                int newPos;
                if((newPos=actorX[actor]+step)<minX) newPos=minX;
                else if(newPos>=maxX) newPos=maxX;
                if(!isBlocked(newPos, actorY[actor], false)) actorX[actor]=newPos;
                step=headingY(heading)*768>>7;
                if((newPos=actorY[actor]+step)<minY) newPos=minY;
                else if(newPos>maxY) newPos=maxY;
                if(!isBlocked(actorX[actor], newPos, false)) actorY[actor]=newPos;
                actorHeading[actor]=heading;
                setActorHeading(actor, true);
            break;
            
            case 3: // dying
                byte timer=actorTimer[actor];
                actorTimer[actor]++;
                // Death lasts 12 frames: frames 15 to 17 first, then a blink through the visible
                // bit on odd counts, and at 12 the actor is removed or the player respawns.
                if(timer<3) actorFrame[actor]=(byte)(15+timer);
                else if(timer<12) {
                    if((timer&1)!=0) actorFlags[actor]&= ~2;
                }
                else {
                    if(actorType[actor]==50) {
                        enemyCount--;
                        onEnemyGone();
                        freeActor(actor);
                        return;
                    }
                    else if(actor == playerActor) {
                        if (cheatMatched<2) lives--;
                        if (lives>0) {
                            actorState[actor]=2; // ingame
                            actorFrame[actor]=0;
                            actorTimer[actor]=0;
                            safeUntil=frameTime+3000L;
                            grenades=3;
                        }
                        else GameMenu.showContinuePrompt();
                        return;
                    }
                    else allyCount--;
                    freeActor(actor);
                }
            break;
            
            case 5:
            break;
            
            case 6: // shooting
                // After firing, a soldier stands for the 5-frame cooldown, then gets a new fire
                // delay and walk target.
                actorCooldown[actor]--;
                if(actorCooldown[actor]<=0) {
                    actorCooldown[actor]=(short)(enemyFireDelay+(random.nextInt()&15));
                    chooseWalkTarget(actor);
                    actorState[actor]=2;
                }
            break;
            
        }
    }

    /**
     * True inside the zone box, with zoneMaxX inclusive and zoneMaxY exclusive.
     */
    private static boolean inZone(byte actor) {
        if(actorX[actor]<zoneMinX) return false;
        if(actorX[actor]>zoneMaxX) return false;
        if(actorY[actor]<zoneMinY) return false;
        if(actorY[actor]<zoneMaxY) return true;
        else return false;
    }

    /**
     * Turns a negated index back to positive and steps past the type just used: -2475 becomes
     * 2476; at a terminator the entry becomes -1.
     */
    private static void releaseSpawn(short entry) {
        spawnIndex[entry]=-spawnIndex[entry]+1;
        if(charData[spawnIndex[entry]]==-1) spawnIndex[entry]=-1;
    }

    // pick a free cell around the player for the actor to walk to
    private static void chooseWalkTarget(byte actor) {
        // The search runs in a try block, so a failed array access, such as on walkMap after a
        // wave ends, returns with actorTarget unchanged.
        try {
            short angle =angleTo(actorX[actor], actorY[actor], actorX[playerActor], actorY[playerActor]); // angle to player
            // Starts from the cell on the actor's side of the player: +256 reverses the direction
            // to the player and +32 rounds to the nearest eighth. An actor straight left of the
            // player sees angle 128, giving (128+288)>>6 = 6, the offset for heading 384.
            int startDirection =(angle +288&511)>>6;
            byte direction = (byte)startDirection;
            // Clears the reservation bit of the cell the actor held before.
            if (actorTarget[actor]>=0) { // release the previous cell
                int targetX =actorTargetX[actor]-zoneX;
                int targetY =actorTargetY[actor]-zoneY;
                walkMap[targetY][targetX]&=253;
            }
            // The search turns one way or the other at random; a cell qualifies when it lies
            // strictly inside the zone and is neither wall nor reserved.
            int step = (random.nextInt()&1);
            if(step==0) step--;
            int wrapped=0;
            do {
                int posX=walkOffsets[direction][0]+actorX[playerActor];
                if(posX>zoneMinX&&posX<zoneMaxX) {
                    int cellX=posX>>12;
                    int posY;
                    if((posY=walkOffsets[direction][1]+actorY[playerActor])>zoneMinY&&posY<zoneMaxY) {
                        int cellY=posY>>12;
                        int col=cellX-zoneX;
                        int row=cellY-zoneY;
                        if(walkMap[row][col]==0) {
                            actorHeading[actor]=angleTo(actorX[actor], actorY[actor], actorX[playerActor], actorY[playerActor]);
                            actorTargetX[actor]=(short)cellX;
                            actorTargetY[actor]=(short)cellY;
                            walkMap[row][col]|=2;
                            break;
                        }
                    }
                }
                direction=(byte)(direction+step&7); // next direction
                // Passing the start once is allowed, so each direction is tried twice before
                // giving up with -1.
                if(direction==startDirection) {   // looped back around
                    if(wrapped==0) wrapped=1;
                    else direction=-1; // no direction found
                }
            }
            while(direction!= -1);
            // Stores the found direction 0 to 7, or -1 when none was free.
            actorTarget[actor]=direction;
            return;
        }
        catch(Exception e) {
            return;
        }
    }

    /**
     * Approximates distance as the larger axis gap plus a quarter of the smaller: gaps 4000 and
     * 1000 give 4250.
     */
    private static int distanceToPlayer(int x, int y) {
        int actualDist=actorX[playerActor]-x;
        if(actualDist<0) actualDist=-actualDist;
        int distY=actorY[playerActor]-y;
        if(distY<0) distY=-distY;
        if(distY>actualDist) return distY+(actualDist>>2);
        return actualDist+(distY>>2);
    }

    private static void fireAtEnemy(byte shooter) {
        if(enemyCount>0) {
            if(actorCooldown[shooter]!=0) {
                actorCooldown[shooter]--;
                return;
            }
            // Chooses uniformly among live soldiers by counting type-50 actors down the list; if
            // the list holds fewer than enemyCount the walk ends at -1 and nothing happens.
            int pick=Math.abs(random.nextInt())%enemyCount; // pick a random enemy
            byte actor = actorHead;
            do { // find that enemy
                if(pick<0||actor==-1) break;
                if(actorType[actor]==50) pick--;
                if(pick>=0) actor=actorNext[actor];
            }
            while(true);
            if(actor!=-1) {
                short angle=angleTo(actorX[shooter], actorY[shooter], actorX[actor], actorY[actor]);
                // Type 28 does not shoot here; it takes the angle as its turret target only within
                // 80 of straight up (below 80 or above 432).
                if (actorType[shooter]!=28) {
                    spawnActor(actorX[shooter], actorY[shooter], angle, 1, 2, false);
                    chooseWalkTarget(shooter);
                    actorCooldown[shooter]=(short)(50+(random.nextInt()&15));
                }
                else if(angle<80||angle>432) actorTarget[shooter]=angle;
            }
        }
        else { // no target
            // With no enemies the ally heads for the player's tile under target -2, which keeps it
            // following the player.
            actorTargetX[shooter]=(short)(actorX[playerActor]>>12);
            actorTargetY[shooter]=(short)(actorY[playerActor]>>12);
            actorTarget[shooter]=-2;
            return;
        }
    }

    private static void fireAtPlayer(byte shooter) {
        if(actorCooldown[shooter]==0) {
            byte actor=-1;
            // Type 56 aims only at the player, and takes the angle as its turret target only
            // between 176 and 336, within 80 of straight down; others pick the player or an ally
            // at random, allyCount+1 counting the player.
            if(actorType[shooter]==56) actor=playerActor;
            else {
                int pick=Math.abs(random.nextInt())%(allyCount+1); // pick random friend
                actor=actorHead;
                do {
                    if(pick<0||actor==-1) break;
                    if(actorType[actor]==55) pick--;
                    if(pick>=0) actor=actorNext[actor];
                }
                while (true);
            }
            if(actor!=-1) {
                short angle=angleTo(actorX[shooter], actorY[shooter], actorX[actor], actorY[actor]);
                // Soldiers face the target, fire one bullet with the scripted enemy stats and a
                // signed spread below shotSpread, then pause in state 6 for 5 frames.
                if(actorType[shooter]!=56) {
                    actorHeading[shooter]=angle;
                    setActorHeading(shooter, false);
                    byte shot=allocActor();
                    actorX[shot]=actorX[shooter];
                    actorY[shot]=actorY[shooter];
                    angle+= random.nextInt()%shotSpread;
                    angle=(short)(angle&511); // wrap to 0-512
                    actorVelX[shot]=(short)(headingX(angle)*shotSpeed);
                    actorVelY[shot]=(short)(headingY(angle)*shotSpeed);
                    actorType[shot]=54; // enemy bullet id
                    actorTarget[shot]=(short) shotRange;
                    actorTimer[shot]=0;
                    actorState[shooter]=6;
                    actorCooldown[shooter]=5;
                }
                else if(angle<336&&angle>176) actorTarget[shooter]=angle;
            }
        }
        else actorCooldown[shooter]--;
    }




    // heading from (px,py) to (ex,ey) in 0..511, also stores an approximate distance in targetDistance
    private static short angleTo(int px, int py, int ex, int ey) {
        // Finds the eighth of the circle (at) and a fraction 0 to 256 inside it from the ratio of
        // smaller to larger gap, scaled by dividing by the larger >>8. The result
        // (at*256+fraction)/4+128, wrapped, gives 0 up, 128 right, 256 down, 384 left: straight
        // right has at 7 and fraction 256, so 2048/4+128 = 640&511 = 128.
        int dx=ex-px;
        int dy=ey-py;
        boolean fallback=false;
        int fraction=0;
        int at=0;
        try {
            if(dx==0&&dy==0) {
                at=0;
                fraction=0;
            }
            else if(dx>0) {
                if(dy>0) {
                    if(dx<dy) {
                        at=1;
                        fraction=256-(dx/(dy>>8));
                    }
                    else {
                        at=0;
                        fraction=dy/(dx>>8);
                    }
                }
                else {
                    dy=-dy;
                    if(dx<dy) {
                        if(dy==0) fallback=true;
                        else {
                            at=6;
                            fraction=dx/(dy>>8);
                        }
                    }
                    else {
                        at=7;
                        fraction=256-(dy/(dx>>8));
                    }
                }
            }
            else {
                dx=-dx;
                if(dy>0) {
                    if(dx<dy) {
                        at=2;
                        fraction=dx/(dy>>8);
                    }
                    else if(dx==0) fallback=true;
                    else {
                        at=3;
                        fraction=256-(dy/(dx>>8));
                    }
                }
                else {
                    dy=-dy;
                    if(dx<dy) {
                        if(dy==0) fallback=true;
                        else {
                            at=5;
                            fraction=256-(dx/(dy>>8));
                        }
                    }
                    else if(dx==0) fallback=true;
                    else {
                        at=4;
                        fraction=dy/(dx>>8);
                    }
                }
            }
        }
        catch(ArithmeticException e) { fallback=true; }
        // When the larger gap is under 256 the division fails, and a coarse direction with no
        // fraction is chosen instead.
        if (fallback) {
            fraction=0;
            if (dx<256) {
                if (ey>py) at=0;
                else at=4;
            } else if (ex>ey) {
                at =2;
            } else {
                at =6;
            }
        }

        // Both gaps are absolute here; the estimate is the same larger-plus-quarter-smaller rule
        // as distanceToPlayer.
        if(dx>dy) targetDistance=dx+(dy>>2);
        else targetDistance=dy+(dx>>2);
        fraction+=at<<8;
        fraction=fraction>>2;
        return (short)(fraction+128&511);
    }


    private static void setActorHeading(byte actor, boolean moving) {
        int dir;
        // Rounds the heading by +32 into one of eight octants, mirrors when the rounded value
        // exceeds 256, and uses the octant's base frame plus the walk step, which cycles 0 to 2
        // only while moving. Heading 384 gives 416: mirrored, octant 6, base frame 6.
        if((dir=actorHeading[actor]+32&511)>256) actorFlags[actor]|=1;
        else actorFlags[actor]&= ~1;
        if(moving) actorTimer[actor]=(byte)((actorTimer[actor]+1)%3);
        actorFrame[actor]=(byte)(framesByHeading[dir>>6]+ actorTimer[actor]);
    }

    /**
     * Fills the eight walk offsets from headings 0, 64, and so on to 448; it reads charData, so it
     * runs after loadCharData.
     */
    private static void initDirTables() {
        walkOffsets=new int[16][2];
        for(int i=0; i<8; i++) {
            walkOffsets[i][0]=headingX(i<<6)*18432; // eighth circle
            walkOffsets[i][0]>>=7;
            walkOffsets[i+8][0]=walkOffsets[i][0]-walkOffsets[i][0]>>2;
            walkOffsets[i][1]=headingY(i<<6)*18432;
            walkOffsets[i][1]>>=7;
            walkOffsets[i+8][1]=walkOffsets[i][1]-walkOffsets[i][1]>>2;
        }
    }

    /**
     * Runs each actor once per frame in list order; the next link is read first because many
     * branches free the current actor, and every actor is marked visible again before its update.
     */
    private static void updateActors() {
        int dx;
        int diff;
        byte nextActor;
        byte actor = actorHead;
        do {
        	if (actor==-1) break;
            nextActor =actorNext[actor];
            actorFlags[actor]|=2;
            int type = actorType[actor];
            switch(type) {
                // weapon pickups
                case 0: case 1: case 2: case 3: case 4: case 5:
                    // Weapon pickups are taken within 8 by 3 pixels; one placed by a waiting
                    // script op releases the script, and picking anything but weapon 3 while
                    // aiming leaves aiming mode with the facing snapped as when holding fire.
                    if(nearby(actor, playerActor, 16, 6)) {
                        if((actorFlags[actor]&8)!=0) scriptWait=false;                        	
                        freeActor(actor);
                        playerWeapon=type;
                        if(actorState[playerActor]==4&&playerWeapon!=3) {
                            actorState[playerActor]=2;
                            actorHeading[playerActor]-=32;
                            actorHeading[playerActor]&=448;
                            holdTimer=0;
                        }
                    }
                break;

                case 7:
                    // Taken within 4 pixels of the player; it releases the script wait.
                    if(nearby(actor, playerActor, 8, 8)) {
                        scriptWait = false;
                        freeActor(actor);
                    }
                break;

                case 8: // extra life
                    if(nearby(actor, playerActor, 16, 8)) {
                        freeActor(actor);
                        if(lives<3) lives++;
                    }
                break;

                case 12:
                    // Type 12 toggles between two frames each update; touching it releases the
                    // script and pauses it for 3000 ms.
                    actorFrame[actor]++;
                    actorFrame[actor]&=1;
                    if(nearby(actor, playerActor, 16, 16)) {
                        scriptWait=false;
                        quietUntil=frameTime+3000L;
                        freeActor(actor);
                    }
                break;
                
                case 15:
                    if(actorState[actor]==5) {
                        // A parked type-15 vehicle gives up once it is below the player and within
                        // about 4 tiles: its rider gets off and walks and the vehicle dies.
                        // Otherwise every 30 frames it calls an air strike at a random point up to
                        // 127*32 = 4064 units from the player, starting at z 51200.
                        if(actorY[actor]>actorY[playerActor]&&distanceToPlayer(actorX[actor], actorY[actor])<16384) {
                            byte rider=(byte)actorTargetY[actor];
                            actorState[rider]=2;
                            actorTarget[rider]=-1;
                            chooseWalkTarget(rider);
                            actorState[actor]=3;
                        }
                        else if(actorCooldown[actor]>0) actorCooldown[actor]--;
                        else {
                        	actorCooldown[actor] =30;
                        	byte strike=allocActor();
                            int angle = random.nextInt()&511;
                            actorX[strike]=actorX[playerActor]+(headingX(angle)<<5);
                            actorY[strike]=actorY[playerActor]+(headingY(angle)<<5);
                            actorZ[strike]=51200;
                            actorType[strike]=52;
                            actorTargetX[strike]=0;
                        }
                    }
                break;
                
                case 28:
                case 56:
                    // Types 28 and 56 put any soldier or friendly within 6144 units (1.5 tiles) on
                    // both axes into the dying state.
                    alertNearby(actor);
                    if(actorTarget[actor]<0) {
                        if(type==56) fireAtPlayer(actor);
                        else fireAtEnemy(actor);
                    }
                    else {
                        // Turns 4 units a frame the shorter way: from 0 toward 100 the difference
                        // is -100 and the heading rises, toward 400 it is -400 and the heading
                        // drops to 508.
                        if((diff=actorHeading[actor]-actorTarget[actor])>=-255&&(diff<0||diff>=256)) actorHeading[actor]=(short)(actorHeading[actor]+4&511);
                        else actorHeading[actor]=(short)(actorHeading[actor]-4&511);
                        // Within 4 of the target it fires a fire blast starting about 50*127 units
                        // ahead along the aim; frame 1 marks blasts from type 56, which hit
                        // friendlies, and frame 0 those from 28, which hit enemies.
                        if((diff=actorHeading[actor]-actorTarget[actor])<=4&&diff>=-4) {
                            actorHeading[actor]=actorTarget[actor];
                            byte shell=spawnActor(actorX[actor]
                                                  +headingX(actorTarget[actor])*50, actorY[actor]+headingY(actorTarget[actor])*50, actorTarget[actor], 2, 5, true);
                            actorCooldown[actor]=(short)(50+(random.nextInt()&15));
                            actorTarget[actor]=-1;
                            actorType[shell]=51;
                            if(actorType[actor]==56) actorFrame[shell]=1;
                            else actorFrame[shell]=0;
                        }
                    }
                    int playerY=actorY[playerActor];
                    int step;
                    // Type 28 keeps 20480 units (5 tiles) below the player and 56 as far above,
                    // moving a quarter of the gap per frame, at most 1024: a gap of 8192 moves
                    // 1024, one of 2000 moves 500.
                    if(type==28) step=playerY+(20<<10);
                    else step=playerY-(20<<10);
                    if((step=(step-actorY[actor])>>2)>1024) step=1024;
                    else if(step<-1024) step=-1024;
                    actorY[actor]+=step;
                break;
                
                case 58:
                    // The player must stay active within 8 pixels of the spot for 32 frames in a
                    // row; leaving or aiming resets the count.
                    if(actorState[playerActor]==2&&nearby(actor, playerActor, 16, 16)) {
                        actorCooldown[actor]--;
                        if(actorCooldown[actor]<=0) {
                            freeActor(actor);
                            scriptWait=false;
                        }
                    }
                    else actorCooldown[actor]=32;
                break;
                
                case 50: // enemy
                    updateActor(actor);
                break;
                case 55: // player and allies
                    // Friendlies over 65536 units (16 tiles) from the player by the distance
                    // estimate are removed and no longer count as allies.
                    if(distanceToPlayer(actorX[actor], actorY[actor])>65536) {
                        freeActor(actor);
                        allyCount--;
                    }
                    else updateActor(actor);
                break;
                
                case 29:
                    // Type 29 moves by the velocity the script gave it and hits through checkHits.
                    actorX[actor]+=actorVelX[actor];
                    actorY[actor]+=actorVelY[actor];
                    checkHits(actor);
                break;
                case 57:
                    // A parked type 57 fires at friendlies within 10 tiles in the lower half of
                    // the circle, one weapon-1 shot per 4 frames with ±16 spread; if the player is
                    // in range outside that half, its rider gets off and the vehicle dies.
                    if(actorState[actor]==5) {
                        if(actorCooldown[actor]>0) {
                            actorCooldown[actor]--;
                            break;
                        }
                        for(byte other=actorHead; other!=-1; other=actorNext[other]) {
                            if(actorType[other]==55) {
                                short angle=angleTo(actorX[actor], actorY[actor], actorX[other], actorY[other]);
                                if(targetDistance<40960) {
                                    if(angle>128&&angle<384) {
                                        if(actorCooldown[actor]==0) {
                                            int heading=angle+((random.nextInt()&31)-16)&511;
                                            spawnActor(actorX[actor]+2048, actorY[actor]+3584, heading, 2, 1, true);
                                            actorCooldown[actor]=3;
                                        }
                                    }
                                    else if(other==playerActor) {
                                        byte rider=(byte)actorTargetY[actor];
                                        actorState[rider]=2;
                                        actorTarget[rider]=-1;
                                        chooseWalkTarget(rider);
                                        actorState[actor]=3;
                                    }
                                }
                            }
                        }
                    }
                break;
                case 60: // explosion fragments
                    // Fragments play frames 0 to 3; each repeat takes a new offset below the
                    // spread size and starts over, and with no repeats left the fragment is freed.
                    if(actorFrame[actor]<3) actorFrame[actor]++;
                    else if(actorTarget[actor]>0) {
                        actorTarget[actor]--;
                        dx=random.nextInt()&127;
                        dx%=actorTargetX[actor];
                        actorVelX[actor]= (short)dx;
                        dx=random.nextInt()&127;
                        dx%=actorTargetY[actor];
                        actorVelY[actor]=(short)dx;
                        actorFrame[actor] =0;
                    }
                    else freeActor(actor);
                break;
                case 61: // grenade
                    // A grenade moves 12 times the heading vector a frame while z rises by velZ
                    // and velZ drops by 192; from z 2560 at speed 1024 it peaks near 5824 and
                    // lands on the 14th frame, about 5 tiles out, unless a wall stops it.
                    actorX[actor]+=headingX(actorHeading[actor])*12;
                    actorY[actor]+=headingY(actorHeading[actor])*12;
                    actorZ[actor]+=actorVelZ[actor];
                    if(actorZ[actor]>=0&&!isBlocked(actorX[actor], actorY[actor], true)) actorVelZ[actor]-=192;
                    else {
                        spawnBurst(actorX[actor], actorY[actor], 16, 16, 8, true);
                        freeActor(actor);
                    }
                break;
                case 52: // air strike
                    // Drops 2560 a frame from 51200 and explodes on the 21st frame; script-placed
                    // strikes carry targetX 1 and also release the wait.
                    actorZ[actor]-=2560;
                    if(actorZ[actor]<0) {
                        if(actorTargetX[actor]!=0) scriptWait=false;
                        spawnBurst(actorX[actor], actorY[actor], 32, 32, 6, true);
                        freeActor(actor);
                    }
                break;
                case 51: // fire blast
                case 53: // bullet
                case 54: // enemy bullet
                    // Projectiles move actorTarget-1 times before expiring; a wall stops them, and
                    // a fire blast bursts where it stops.
                    actorTarget[actor]--;
                    if(actorTarget[actor]>0) {
                        actorX[actor]+=actorVelX[actor];
                        actorY[actor]+=actorVelY[actor];
                        if(isBlocked(actorX[actor], actorY[actor], true)) {
                            if(actorType[actor]==51) spawnBurst(actorX[actor], actorY[actor], 32, 32, 2, true);
                            freeActor(actor);
                        }
                        else checkHits(actor);
                    }
                    else freeActor(actor);
                break;
                default:
                break;
            }
        }
        while((actor=nextActor)!=-1);
    }

    // is actor within the given distance of other
    private static boolean nearby(byte actor, byte other, int actorPadX, int actorPadY) {
        // Gaps are in half-pixels (>>8) and must lie strictly inside the pads on both axes: pads
        // 16 and 6 accept up to 7.5 by 2.5 pixels.
        int actorDx=actorX[actor]-actorX[other]>>8;
        if(actorDx>=actorPadX||actorDx<=-actorPadX) return false;
        int actorDy=actorY[actor]-actorY[other]>>8;
        if(actorDy>=actorPadY||actorDy<=-actorPadY) return false;
        return true;
    }

    // check if a projectile hit a target
    private static void checkHits(byte shot) {
        // actor type this projectile can hit
        int type;
        // Player bullets and frame-0 fire blasts hit soldiers (50); enemy bullets and other blasts
        // hit friendlies (55).
        if(actorType[shot]==51) { // fire blast
            type=actorFrame[shot]==0?50:55;
        } else {
            type=actorType[shot]==53?50:55;
        }
        for(byte actor=actorHead; actor!=-1; actor=actorNext[actor]) {
            // Offsets run from shot to actor; the body hit box is 2048 either side in x and from
            // 1024 above to 3072 below the shot in y, and deactivate runs inside that test, so a
            // protected player is passed over and the loop goes on.
            int offX=actorX[actor]-actorX[shot]; // offset
            int offY=actorY[actor]-actorY[shot];
            int absX=Math.abs(offX);
            int absY=Math.abs(offY);
            // Any shot with a nonzero frame is stopped by a type-28 actor within 1.5 tiles; a
            // type-29 shot also destroys it with a large burst and releases the script wait.
            if(actorType[actor]==28&&absX<6144&&absY<6144&&actorFrame[shot]!=0) {
                freeActor(shot);
                if(actorType[shot]==29) {
                    freeActor(actor);
                    spawnBurst(actorX[actor], actorY[actor], 48, 48, 6, true);
                    scriptWait = false;
                    return;
                }
                return;
            }
            // Type 56 absorbs shots within 1.5 tiles except those with frame 1, its own blasts;
            // only fire blasts cost a hit point, and at 0 it explodes and counts as a finished
            // wave spawn.
            if(actorType[actor]==56) {
                if(absX<6144&&absY<6144&&actorFrame[shot]!=1) {
                    freeActor(shot);
                    if(actorType[shot]==51) {
                        actorTargetY[actor]--;
                        if(actorTargetY[actor]<=0) {
                            spawnBurst(actorX[actor], actorY[actor], 48, 48, 6, true);
                            freeActor(actor);
                            onEnemyGone();
                            return;
                        }
                        else spawnBurst(actorX[shot], actorY[shot], 24, 24, 4, true);
                        return;
                    }
                    return;
                }
            }
            else if(actorType[actor]==11) {
                // Type 11 is destroyed with the shot when hit within half a tile.
                if(absX<2048&&absY<2048) {
                    freeActor(actor);
                    freeActor(shot);
                    spawnBurst(actorX[actor], actorY[actor], 32, 32, 6, true);
                    return;
                }
            }
            else if(actorType[actor]==type&&actorState[actor]!=3&&offX>-2048&&offX<2048&&offY>-1024&&offY<3072&&deactivate(actor)) {
                GameMenu.playSound(3);
                // Bullets stop at the first body they hit; fire blasts and type 29 keep going.
                if(actorType[shot]!=51&&actorType[shot]!=29) {
                    freeActor(shot);
                    return;
                }
                return;
            }
        }
    }


    /**
     * Puts every soldier or friendly not already dying within 6144 units on both axes of source
     * into the dying state, the player too unless protected.
     */
    private static void alertNearby(byte source) {
        byte next;
        for (byte actor=actorHead;actor !=-1; actor=next) {
            next=actorNext[actor];
            if((actorType[actor]!=55&&actorType[actor]!=50)||actorState[actor]==3) continue;
            int offX=actorX[actor]-actorX[source];
            int offY=actorY[actor]-actorY[source];
            int absX=Math.abs(offX);
            int absY=Math.abs(offY);
            if(absX>=6144||absY>=6144) continue;
            deactivate(actor);
        }
    }


    /**
     * Starts an actor's death unless it is the protected player, returning whether it did; one
     * still walking in hands its spawn entry back, and one in state 5 also sets its linked
     * partner, vehicle or rider, to dying.
     */
    private static boolean deactivate(byte actor) {
        if(actor==playerActor&&safeUntil!=0) return false;
        if(actorState[actor]==1) releaseSpawn(actorTargetX[actor]);
        if(actorState[actor]==5) actorState[actorTargetY[actor]]=3;
        actorState[actor]=3;
        actorTimer[actor]=0;
        return true;
    }


    /**
     * Converts a tile rectangle to fixed point: rows 2 to 12 (r 2, h 10) give minY 8192 and maxY
     * 49152.
     */
    private static void setBounds(int c, int r, int w, int h) {
        minX=c<<12;
        maxX=minX+(w<<12);
        minY=r<<12;
        maxY=minY+(h<<12);
    }


    /**
     * Shows the text id at bannerPos and moves past it; consuming fire here stops an earlier
     * latched press from scrolling the new banner at once.
     */
    private static void showBanner() {
        bannerScroll=0;
        currentBanner=charData[bannerPos];
        bannerPos++;
        GameMenu.setText(getString(currentBanner), 125-arrowWidth);
        consumeKey(4128);
    }

    // spawn the fixed actors on level start
    private static void spawnLevelActors() {
        // Positive x bytes sit half a tile right of the column edge, negative ones on the edge of
        // column -x; y is the row plus 3840 (15/16 of a tile), and the raw bytes stay in
        // actorTarget and actorTargetX.
        int i=fixedActors[level][0];
        int end=i+fixedActors[level][1];
        for (; i<end; i++) {
            byte type= charData[i];
            i++;
            while (charData[i]!=-1) {
                byte newActor=allocActor();
                byte pos=charData[i];
                actorTarget[newActor]=pos;
                i++;
                if(pos<0) actorX[newActor]=-pos<<12;
                else actorX[newActor]=(pos<<12)+2048;
                actorTargetX[newActor]=charData[i];
                actorY[newActor]=(charData[i]<<12)+3840;
                i++;
                actorType[newActor]=type;
                switch(type) {
                    case 11: case 12: case 58:
                        actorFrame[newActor]=0;
                }
            }
        }
    }

    // advance script to new position
    private static void runScript() {
        // Opcode bytes below 65 are waiting forms; 65 and up run the low-6-bit opcode without
        // waiting. continue goes to the loop test, so one opcode runs per frame unless it sets
        // again, and opcodes that leave scriptPos alone are retried next frame, which is how
        // triggers and banners hold the script.
        int again;
        do {
            again=0;
            byte b;
            boolean waits;
            if(!(waits=(b= charData[scriptPos])<65)) b&=63;
            // With cheatUnlocked every wait, trigger and wave is skipped.
            if(cheatUnlocked) {
                scriptWait=false;
                waits=false;
                spawnActive=false;
            }
            // An expired pause is only cleared here; the next opcode runs on a later frame.
            if(quietUntil!=0) {
                if(quietUntil<frameTime) quietUntil=0;
            }
            else if(!scriptWait) {
                switch(b) {
                    case 1: // wave
                        // Banner text ids follow the opcode; drawBanner moves scriptPos past their
                        // -1 terminator.
                        bannerPos=scriptPos+1;
                        showBanner();
                        continue;
                    case 2: // story banner inside a trigger area
                        // The trigger area takes the next 4 bytes and the banner ids follow it.
                        if(inTrigger(scriptPos+1)) {
                            bannerPos=scriptPos+5;
                            showBanner();
                        }
                        continue;
                    case 3: // load spawn table
                        // A wave loads only when none is active; otherwise the opcode is retried.
                        if(!spawnActive) {
                            loadSpawn(scriptPos+1);
                            scriptWait=waits;
                            scriptWaitSticky=waits;
                        }
                        continue;
                    case 4: // load spawn table inside a trigger area
                        if(!spawnActive&&inTrigger(scriptPos+1)) {
                            loadSpawn(scriptPos+5);
                            scriptWait=waits;
                            scriptWaitSticky=waits;
                        }
                        continue;
                    case 5: // actor
                        break;
                    case 6: // copy a map region
                        // The region record is 7 bytes, so 8 with the opcode.
                        loadRoom(scriptPos+1);
                        scriptPos+=8;
                        continue;
                    case 7:  // advance level
                        // scriptWait stops this script while startGame loads the next level; level
                        // 5 is past the last one.
                        scriptWait=true;
                        level++;
                        if(level==5) { // end game
                            GameMenu.showMessageScreen();
                            continue;
                        }
                        if(GameMenu.unlockedLevel<level) {
                            GameMenu.unlockedLevel=(byte)level;
                            GameMenu.saveSettings();
                        }
                        GameMenu.startGame();
                        continue;
                    case 8: // sleep
                        // Pause length in seconds comes from the next byte.
                        if(!cheatUnlocked) quietUntil=frameTime+charData[scriptPos+1]*1000;
                        scriptPos+=2;
                        continue;
                    case 9: // setpos
                        // Moves the player to a tile, snaps the camera and refills the buffer;
                        // again=1 runs the next opcode in the same frame.
                        actorX[playerActor]=charData[scriptPos+1]<<12;
                        actorY[playerActor]=charData[scriptPos+2]<<12;
                        updateCamera(true);
                        primeMapRows();
                        scriptPos+=3;
                        again=1;
                        continue;
                    case 10: // scrollend
                        scrollMaxRow= charData[scriptPos+1];
                        setBounds(0, scrollMinRow, mapWidth, scrollMaxRow-scrollMinRow);
                        scriptPos+=2;
                        again=1;
                        continue;
                    case 11: // atpos, then spawn an actor
                        // The actor record follows the 4-byte area; the +4 makes the shared code
                        // below read it from scriptPos+1.
                        if(!inTrigger(scriptPos+1)) continue;
                        scriptPos+=4;
                        break;
                    case 12: // remove the first actor of a type
                        byte found;
                        // Removes the first actor in list order with the given type.
                        for (found=actorHead; actorType[found]!=charData[scriptPos+1]; found=actorNext[found]);
                        freeActor(found);
                        scriptPos+=2;
                        continue;
                    case 13: // scrollstart
                        scrollMinRow= charData[scriptPos+1];
                        setBounds(0, scrollMinRow, mapWidth, scrollMaxRow-scrollMinRow);
                        scriptPos+=2;
                        again=1;
                        continue;
                    case 14: // enemystats
                        enemyFireDelay= charData[scriptPos+1];
                        shotSpeed= charData[scriptPos+2];
                        shotRange= charData[scriptPos+3];
                        // The spread byte is stored halved.
                        shotSpread= charData[scriptPos+4]>>1;
                        scriptPos+=5;
                        again=1;
                        continue;
                    default:
                        continue;
                }
                // Shared by opcodes 5 and 11: type, tile x and tile y follow; a waiting form marks
                // the actor with flag 8 and holds the script.
                byte actor=allocActor();
                actorType[actor]=charData[scriptPos+1];
                actorX[actor]=charData[scriptPos+2]<<12;
                actorY[actor]=charData[scriptPos+3]<<12;
                scriptPos+=4;
                scriptWait=waits;
                if(waits) actorFlags[actor]|=8;
                // Type 28 starts unaimed with a 50-65 frame delay, 29 moves down at 16 times the
                // heading vector, 52 falls from z 51200 and releases the wait on landing, 58 needs
                // 32 frames, and 59 stays parked in state 5.
                switch(actorType[actor]) {
                    case 15:
                        actorCooldown[actor]=30;
                    break;
                    case 28:
                        actorTarget[actor]=-1;
                        actorCooldown[actor]= (short)(50+(random.nextInt()&15));
                        actorHeading[actor]=0;
                    break;
                    case 29:
                        actorTimer[actor]=0;
                        actorHeading[actor]=256;
                        actorFrame[actor]=2;
                        actorVelX[actor]= (short)(headingX(actorHeading[actor])<<4);
                        actorVelY[actor]= (short)(headingY(actorHeading[actor])<<4);
                    break;
                    case 52:
                        actorZ[actor]=51200;
                        actorTargetX[actor]=1;
                    break;
                    case 58:
                        actorCooldown[actor]=32;
                    break;
                    case 59:
                        actorState[actor]=5;
                    break;
                }
            }
        }
        while(again!=0);
    }

    // checks if the player is inside the area stored at a script position
    private static boolean inTrigger(int pos) {
        // Reads x, y, width, height in tiles; the player's tile must have x <= tile x < x+width
        // and the same for y.
        if(cheatUnlocked) return true;
        int curX=actorX[playerActor]>>12;
        if(charData[pos+0]<=curX) {
            curX-= charData[pos+0];
            if(curX<charData[pos+2]) {
                int curY=actorY[playerActor]>>12;
                if(charData[pos+1]<=curY) {
                    curY-= charData[pos+1];
                    if(curY<charData[pos+3]) return true;
                }
            }
        }
        return false;
    }


    // copy a map region, optionally with an explosion
    private static void loadRoom(int pos) {
        // Record: source x and y, width, height, destination x and y in tiles, and flags whose bit
        // 1 adds an explosion over the destination and a 1500 ms script pause; a source x of -1
        // only redraws.
        byte srcX=charData[pos+0];
        byte srcY=charData[pos+1];
        byte w=charData[pos+2];
        byte h=charData[pos+3];
        byte dstX=charData[pos+4];
        byte dstY=charData[pos+5]; 
        if((charData[pos+6]&1)!=0) { // explode
            // w<<4 in spawnBurst's half-pixel units covers w tiles plus margins; count 12 gives 8
            // fragments, 5 of which repeat once.
            spawnBurst(dstX<<12, dstY<<12, w<<4, h<<4, 12, false);
            quietUntil=frameTime+1500;
        }
        redrawRegion(srcX, srcY, dstX, dstY, w,
                          h);
        // Walls may have changed, so the wave's walk map is rebuilt.
        updateZoneMask();
    }


    /**
     * Redraws both layers of the destination into the ring buffer, but only cells overlapping the
     * view; the rest are drawn when they scroll in.
     */
    private static void redrawRegion(int srcX, int srcY, int dstX, int dstY, int w, int h) {
        if(srcX != -1) copyMapRegion(srcX, srcY, dstX, dstY, w, h);
        Image mapImage=GameMenu.images[0];
        Image mapImage2=GameMenu.images[13];
        for(int layer=0; layer<=mapHeight; layer+=mapHeight) {
            int screenY=dstY*8-(cameraY>>9);
            int bufferY=dstY*8%144;
            for(int row=0; row<h&&screenY<136; row++) {
                if(screenY>-8) {
                    int screenX=dstX*8-(cameraX>>9);
                    int bufferX=dstX*8%136;
                    for(int col=0; col<w&&screenX<128; col++) {
                        if(screenX>-8) {
                            int tile=tileMap[(dstY+row+layer)*mapWidth+dstX+col];
                            Image currentImage;
                            if(tile<0) {
                                currentImage=mapImage2;
                                tile+=128;
                            }
                            else currentImage=mapImage;
                            if (tile!=0) {
                                int imgX=(tile&15)*8;
                                int imgY=(tile&112)>>1;
                                backGraphics.setClip(bufferX, bufferY, 8, 8);
                                if(tile<0) backGraphics.drawRegion(currentImage, imgX, imgY, 8, 8, Sprite.TRANS_MIRROR, bufferX, bufferY, Graphics.TOP|Graphics.LEFT);
                                else backGraphics.drawImage(currentImage, bufferX-imgX, bufferY-imgY, Graphics.TOP|Graphics.LEFT);
                            }
                        }
                        screenX+=8;
                        bufferX=(bufferX+8)%136;
                    }
                }
                screenY+=8;
                bufferY=(bufferY+8)%144;
            }
        }
    }



    private static void copyMapRegion(int srcX, int srcY, int dstX, int dstY, int w, int h) {
        // Copies both layers row by row, left to right.
        int dst=dstY*mapWidth; // dest
        int src=srcY*mapWidth; // source
        for (int row=0; row<h; row++) {
            for (int col=0; col<w; col++) {
                tileMap[dst+dstX+col]=tileMap[src+srcX+col];
                tileMap[mapLayerOffset+dst+dstX+col]=tileMap[mapLayerOffset+src+srcX+col];
            }
            src+=mapWidth;
            dst+=mapWidth;
        }
    }



    // spawn explosion fragments and hit everything in the area
    private static void spawnBurst(int x, int y, int w, int h, int count, boolean centered) {
        // Plays the explosion sound, creates up to 8 fragments and puts each soldier or friendly
        // in the area into the dying state, freeing type-11 actors there. w and h are in
        // half-pixels: the area is w<<8 units plus 1024 on each side, so w 32 covers 16 pixels
        // plus margins.
        GameMenu.playSound(0); // explosion
        // A centred burst moves its origin left and up by half the area.
        if(centered) {
            x-=w<<7;
            y-=h<<7;
        }
        for(int i=0; i<8&&i<count; i++) {
            byte part=allocActor();
            actorType[part]=60;
            actorX[part]=x;
            actorY[part]=y;
            actorVelX[part]=(short)((random.nextInt()&32767)%w); // random between 0 & w
            actorVelY[part]=(short)((random.nextInt()&32767)%h); // random between 0 & h
            // Fragment i starts at frame -i, so they begin one frame apart; its repeat count is
            // (count-i)/8, so count 6 gives none.
            actorFrame[part]=(byte)(0-i);
            actorTarget[part]=(byte)((count-i)/8);
            actorTargetX[part]=(byte)w;
            actorTargetY[part]=(byte)h;
            if(i==0) actorFlags[part]|=2;
        }
        int areaW=(w<<8)+2048;
        int areaH=(h<<8)+2048;
        int left=x-1024;
        int top=y-1024;
        byte next;
        for(byte actor=actorHead; actor!=-1; actor=next) {
            next=actorNext[actor];
            int offset;
            if((offset=actorX[actor]-left)>=0&&offset<areaW&&(offset=actorY[actor]-top)>=0&&offset<areaH) {
                if(actorType[actor]==50||actorType[actor]==55) {
                    if(actorState[actor]!=3) deactivate(actor);
                }
                else if(actorType[actor]==11) freeActor(actor);
            }
        }
    }



    // pause the game unless a text banner is shown
    private static void returnToMenu() {
        // Stops all sound; the pause menu opens only when no banner is showing.
        cod3le.soundPlayer.stopAll();
        if(currentBanner==-1) {
            GameMenu.showPauseMenu(0);
            inMenu=true;
        }
    }

    // sort actors by y for drawing
    private static void sortActors(int maxPasses) {
        // Bubble sorts the active list by y with at most maxPasses passes per frame, so order
        // settles over a few frames after large moves. A swap relinks prev, next and current and
        // leaves current in hand, so it keeps moving down in the same pass.
        int passes = 0;
        boolean swapped;
        do {
            swapped = false;
            byte prev=-1;
            byte current=actorHead;
            byte next;
            do {
                if((next=actorNext[current])!=-1) {
                    if(actorY[current]>actorY[next]) {
                        swapped = true;
                        byte after =actorNext[next];
                        actorNext[next]=current;
                        actorNext[current]=after;
                        if (prev==-1) actorHead = next;
                        else actorNext[prev]=next;
                        prev=next;
                    } else {
                        prev=current;
                        current=next;
                    }
                }
            }
            while (next!=-1);
            passes++;
        }
        while (swapped&&passes<maxPasses);
    }

    /**
     * Animated foliage frames for the loaded level, grouped by kind at the base offsets below;
     * null when a sheet failed to load.
     */
    static Image[] spriteImages=null;
    static int waterSpriteBase=0;
    static int tuftSpriteBase=0;
    static int bushSpriteBase=0;
    static int steamSpriteBase=0;
    /**
     * Second-layer code written under tufts to mark them: 110 on level 3, 77 otherwise.
     */
    static byte tuftTile=0;
    static int loadedLevel=-1;

    static boolean hasWater=false;
    static boolean hasBush=false;
    static boolean hasBushMud=false;
    static boolean hasTuft=false;
    static boolean hasTuftAlt=false;
    static boolean hasSteam=false;

    // load the animated foliage frames for the current level
    static void loadSpriteImages() {
        // set foliage animation state
        chooseFoliage();
        // Foliage flags are reset on every call, but frames load only when the level changed.
        // Groups are packed back to back: on level 0 the bush group (7 frames, 16 pixels wide)
        // starts at 0 and the tuft group (6) at 7, 13 frames in all.
        if(spriteImages!=null&&loadedLevel==level) return;
        loadedLevel = level;
        
        int totalFrames=0;
        
        if(hasWater) {
        	waterSpriteBase=0;
        	totalFrames+=8;
        }
        if (hasBush||hasBushMud) {
        	bushSpriteBase=totalFrames;
        	totalFrames+=7;
        }
        if (hasTuft||hasTuftAlt) {
        	tuftSpriteBase=totalFrames;
        	totalFrames+=6;
        }
        if(hasSteam) {
        	steamSpriteBase=totalFrames;
        	totalFrames+=8;
        }
        
        spriteImages=new Image[totalFrames];
        
        if(hasWater) for(int i =0; i<8; i++) spriteImages[waterSpriteBase +i]=Image.createImage(8,8);
        if(hasBush||hasBushMud) for(int i=0; i<7; i++) spriteImages[bushSpriteBase+i]=Image.createImage(8*2,8);
        if(hasTuft||hasTuftAlt) for(int i=0; i<6; i++) spriteImages[tuftSpriteBase +i]=Image.createImage(8,8);
        if(hasSteam) for(int i=0; i<8; i++) spriteImages[steamSpriteBase +i]=Image.createImage(8,8);
        
        if(hasWater)    loadSpriteSheet("/water.bin",   waterSpriteBase,8, 307);
        if(hasTuft||hasTuftAlt)
                        loadSpriteSheet("/tuft.bin",    tuftSpriteBase, 6, 240);
        if(hasBush)     loadSpriteSheet("/bush.bin",    bushSpriteBase, 7, 499);
        if(hasBushMud)  loadSpriteSheet("/bushmud.bin", bushSpriteBase, 7, 499);
 
        if(hasSteam)    loadSpriteSheet("/steam.bin",   steamSpriteBase,8, 307);
        
        System.gc();
    }

    // fill allocated images from a paletted sprite file
    private static void loadSpriteSheet(String file, int baseIndex, int imageNum, int fileSize) {
        // Layout: byte 1 height, byte 2 highest palette index n, n+1 RGB triples from byte 3, and
        // 4-bit pixels from byte 3n+6. Each image row is stored for every frame in turn, two
        // pixels per byte with the low nibble on the left; a failed read drops all foliage frames.
        InputStream in=spriteImages[0].getClass().getResourceAsStream(file);
        byte[] data=new byte[fileSize];
        try {
            in.read(data);
            in.close();
        } catch (Exception e) {
            spriteImages=null;
            return;
        }
        int dataStart=(data[2]+2)*3;
        byte height=data[1];
        int[] palette=new int[data[2]+1];
        // Packs red, green and blue into an opaque ARGB int; -16777216 sets alpha to 255.
        for (int i=0; i<=data[2]; i++) palette[i]=unsignedByte(data[5+i*3])+unsignedByte(data[4+i*3])*256+unsignedByte(data[3+i*3])*65536-16777216;
        int offset=dataStart;
        Graphics[] frameGraphics=new Graphics[imageNum];
        for (int i=0; i<imageNum; i++) frameGraphics[i]=spriteImages[i+baseIndex].getGraphics();
        for (int y=0; y<height; y++) {
            for (int imageIndex=0; imageIndex<imageNum; imageIndex++) {
                int width=spriteImages[baseIndex].getWidth();
                for (int x=0; x<width; x+=2) {
                    int left=unsignedByte(data[offset])&15;
                    int right=unsignedByte(data[offset++])&240;
                    right>>=4;
                    frameGraphics[imageIndex].setColor(palette[left]);
                    frameGraphics[imageIndex].fillRect(x, y, 1, 1);
                    frameGraphics[imageIndex].setColor(palette[right]);
                    frameGraphics[imageIndex].fillRect(x+1, y, 1, 1);
                }
            }
        }
    }

    /**
     * Maps a signed byte to 0-255: -1 gives 255.
     */
    private static short unsignedByte(byte value) {
        if(value<0) return (short)(value+256);
        return value;
    }

    // choose which animated foliage the current level uses
    private static void chooseFoliage() {
        // Levels 0 and 4 share tufts and bushes; level 3 uses the other tuft marker and steam.
        hasWater=false;
        hasBush=false;
        hasBushMud=false;
        hasTuft=false;
        hasTuftAlt=false;
        hasSteam=false;
        if(level==3) tuftTile=110;
        else tuftTile=77;
        switch(level) {
        case 0:case 4:	
        	hasTuft=true;
        	hasBush=true;
        	break;
        case 1: hasTuft=true; hasWater=true; break;
        case 2: hasTuft=true; hasBushMud=true; break;
        case 3: hasTuftAlt=true; hasSteam=true; break;
        }
    }

    static int foliageStep=0;
    static int foliageTick=0;
    static int layerOffset=0;

    // animates foliage in the back buffer
    private static void advanceFoliage() {
        // Spreads the redraw over four frames: the steps cover rows 0-4, 5-9, 10-14 and 15-17 of
        // the 18 buffered rows, and the animation tick advances once per full cycle.
        int row=cameraY>>12;
        foliageStep++;
        foliageStep%=4;
        if (foliageStep==0) foliageTick++;
        int start=foliageStep*5;
        int end=start+5;
        if (end>18) end=18;
        for(int i=start; i<end; i++) drawFoliageRow(row+i);
    }

    private static void drawFoliageRow(int row) {
        // Checks the 17 buffered cells of one row against the level's animated tile codes and
        // draws the current frame over matching cells in the ring buffer.
        if(spriteImages==null) return;
        backGraphics.setClip(0, 0, 136, 144);
        int y=row*8%144;
        int waterFrame=foliageTick%8+waterSpriteBase;
        int tuftFrameA=foliageTick%6+tuftSpriteBase;
        int tuftFrameB=(foliageTick+3)%6+tuftSpriteBase;
        int bushStep=foliageTick%12;
        int steamFrame=foliageTick%8+steamSpriteBase;
        
        layerOffset=mapHeight*mapWidth;
        
        if(row<mapHeight) {
            boolean lastBushOnDirt=false;
            boolean lastBushOnDirtMud=false;
            int cellIdx, rowStart, tileCellIdx;
            rowStart=(0+row)*mapWidth+(cameraX>>12);
            // cellIdx counts cells modulo 14 across the map, so tufts appear only at positions 0
            // and 7 of each 14, their frames 3 ticks apart.
            cellIdx=rowStart%14;
            for(int col=0; col<17; col++) {
                int x=((cameraX>>12)+col)*8%136;
                tileCellIdx=rowStart+col;
                cellIdx++;
                if(cellIdx>13) cellIdx=0;
                byte tile;
                if(tileCellIdx<tileMap.length) tile=tileMap[tileCellIdx];
                else tile=0;
                if(hasWater) {
                    if(tile==104||tile==-24) {
                        backGraphics.drawImage(spriteImages[waterFrame], x, y, Graphics.TOP|Graphics.LEFT);
                        drawFoliageTile(tileCellIdx, x, y);
                    }
                }
                if(hasSteam) {
                    if(tile==18||tile==-110) {
                        backGraphics.drawImage(spriteImages[steamFrame], x, y, Graphics.TOP|Graphics.LEFT);
                        drawFoliageTile(tileCellIdx, x, y);
                    }
                }
                // grass tuft, the cell below is marked with tuftTile
                if(hasTuft) {
                    if(cellIdx==0||cellIdx==7) {
                        if (tile==4||tile==5||tile==-123) {
                            int tuftFrame=tuftFrameA;
                            if(cellIdx==7) tuftFrame=tuftFrameB;
                            // A tuft is drawn only where the second layer is empty or already
                            // marked; writing tuftTile there makes drawFoliageTile skip that cell.
                            int belowIdx=tileCellIdx+layerOffset;
                            byte belowTile=0;
                            if(belowIdx<tileMap.length) belowTile=tileMap[belowIdx];
                            if(belowTile==0||belowTile==tuftTile) {
                                tileMap[belowIdx]=tuftTile;
                                backGraphics.drawImage(spriteImages[tuftFrame], x, y, Graphics.TOP|Graphics.LEFT);
                            }
                        }
                    }
                }
                if(hasBush) {
                    // bush
                    if(tile!=4&&tile!=-124&&tile!=5&&tile!=-123) lastBushOnDirt=false;
                    else {
                        byte belowTile;
                        int belowIdx=tileCellIdx+layerOffset;
                        if(belowIdx<tileMap.length) belowTile=tileMap[belowIdx];
                        else belowTile=0;
                        // A bush spans two cells and is drawn 8 pixels left when the previous
                        // cell's second layer was 27 and this one's is 121; its frame runs 0-6 and
                        // back 5-1 over the 12-tick cycle, so tick 9 shows 3.
                        if(belowTile==121) {
                            if(lastBushOnDirt) {
                                int frame=bushStep;
                                if(bushStep>=7) frame=12-bushStep;
                                backGraphics.drawImage(spriteImages[frame+bushSpriteBase], x-8, y, Graphics.TOP|Graphics.LEFT);
                            }
                        }
                        if(belowTile==27) lastBushOnDirt=true;
                        else lastBushOnDirt=false;
                    }
                }
                if(hasBushMud) {
                    // bush
                    if(tile!=113&&tile!=-15&&tile!=114&&tile!=-14) lastBushOnDirtMud=false;
                    else {
                        byte belowTile;
                        int belowIdx=tileCellIdx+layerOffset;
                        if(belowIdx<tileMap.length) belowTile=tileMap[belowIdx];
                        else belowTile=0;
                        // The mud variant also accepts the mirrored codes of the same tiles.
                        if(belowTile==121||belowTile==-101) {
                            if (lastBushOnDirtMud) {
                                int frame=bushStep;
                                if(bushStep>=7) frame=12-bushStep;
                                backGraphics.drawImage(spriteImages[frame+bushSpriteBase], x-8, y, Graphics.TOP|Graphics.LEFT);
                            }
                        }
                        if (belowTile==27||belowTile==-7) lastBushOnDirtMud=true;
                        else lastBushOnDirtMud=false;
                    }
                }
            }
        }
    }
    
    // redraw the second layer tile over an animated tile
    private static void drawFoliageTile(int index, int fx, int fy) {
        // Redraws the second-layer tile over an animated cell from image 0: positive codes as
        // stored, negative ones other than -128 mirrored, with empty cells and the tuft marker
        // skipped.
        index+=layerOffset;
        byte tile=0;
        Image mapImage=GameMenu.images[0];
        if(index<tileMap.length) tile=tileMap[index];
        if (tile==0) return;
        if (tile==tuftTile) return;
        if (tile>0) {
            backGraphics.drawRegion(mapImage, (tile&15)*8,(tile&112)>>1, 8,8, Sprite.TRANS_NONE, fx,fy, Graphics.TOP|Graphics.LEFT);
        } else if(tile>-128) {
            backGraphics.drawRegion(mapImage, (tile&15)*8,(tile&112)>>1, 8,8, Sprite.TRANS_MIRROR, fx,fy, Graphics.TOP|Graphics.LEFT);
        }
    }

}
