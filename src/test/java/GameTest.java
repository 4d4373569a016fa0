/*
 * Plays the first level in one boot: the tests run in name order, each going on from where the
 * last stopped. They cover loading and the briefing, moving, firing and taking a weapon, grenades,
 * pausing by hiding and by menu, then quitting. Helpers read the player's slot in GameScreen's
 * per-actor arrays. They count actors of a type by walking the list from actorHead through
 * actorNext to -1. Positions are 12-bit fixed point, so >> 12 gives a column or row.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7, 9 to 12, 18 and 19 in the first level, one boot, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.bootToMenu();
    }

    /**
     * Element playerActor of a per-actor array field.
     */
    static int player(String field) throws Exception {
        return Emu.at("GameScreen", field, Emu.num("GameScreen", "playerActor"));
    }

    static int actors(int type) throws Exception {
        int n = 0;
        for (int a = Emu.num("GameScreen", "actorHead"); a != -1; a = Emu.at("GameScreen", "actorNext", a))
            if (Emu.at("GameScreen", "actorType", a) == type) n++;
        return n;
    }

    /** Holds a key until the player stops moving. */
    static void walk(int key) throws Exception {
        // Samples the position every 300 ms and stops when two samples match, that is when the
        // player meets an edge, a wall or the scroll window.
        Bot.holdKey(key);
        int x, y;
        do {
            x = player("actorX");
            y = player("actorY");
            Thread.sleep(300);
        } while (x != player("actorX") || y != player("actorY"));
        Bot.holdKey(0);
    }

    @Test
    public void a_startShowsTheLoadingScreenThenLevelOne() throws Exception {
        Emu.press(Emu.FIRE);
        assertEquals(12, Emu.num("GameMenu", "screen"));
        Thread.sleep(200);
        // Read 200 ms in, loadStep must lie strictly between 0 and 8, showing that loading runs in
        // steps.
        int step = Emu.num("GameMenu", "loadStep");
        assertTrue(step > 0 && step < 8);
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        assertEquals(0, Emu.num("GameScreen", "level"));
        Emu.waitFor("GameScreen", "currentBanner", 8, 4000); // the briefing
    }

    @Test
    public void b_storyBannersPageOnFireWhileTheWorldWaits() throws Exception {
        assertEquals(8, Emu.num("GameScreen", "currentBanner"));
        int y = player("actorY");
        // While banner 8 shows, holding UP leaves the player where it was.
        Emu.hold(Emu.UP, 500);
        assertEquals(y, player("actorY"));
        while (Emu.num("GameScreen", "currentBanner") == 8) Emu.press(Emu.FIRE);
        assertEquals(9, Emu.num("GameScreen", "currentBanner"));
        while (Emu.num("GameScreen", "currentBanner") == 9) Emu.press(Emu.FIRE);
        assertEquals(-1, Emu.num("GameScreen", "currentBanner"));
        Emu.hold(Emu.UP, 300);
        assertTrue(player("actorY") < y);
    }

    @Test
    public void c_movesEightWaysWithinEdgesWallsAndTheScrollWindow() throws Exception {
        walk(Emu.LEFT);
        // The map spans columns 0 to 15.
        assertEquals(0, player("actorX") >> 12);
        walk(Emu.RIGHT);
        assertEquals(15, player("actorX") >> 12);
        walk(Emu.DOWN);
        assertEquals(63, player("actorY") >> 12); // the lowest row of the scroll window
        int x = player("actorX"), y = player("actorY"), camera = Emu.num("GameScreen", "cameraY");
        // Key 49 moves up and left, so x and y must both drop.
        Emu.hold(49, 600); // up and left
        assertTrue(player("actorX") < x && player("actorY") < y);
        Emu.hold(Emu.UP, 1500);
        assertTrue(Emu.num("GameScreen", "cameraY") < camera); // the camera follows
        while (player("actorX") >> 12 > 3) Emu.hold(Emu.LEFT, 50);
        walk(Emu.UP);
        assertEquals(51, player("actorY") >> 12); // the sandbags on row 50
    }

    @Test
    public void d_firesAndTakesTheMachineGunWhichTheHudShows() throws Exception {
        Emu.press(Emu.FIRE);
        assertTrue(actors(53) > 0);
        // The shot fills slot 2 of the sound player's array.
        assertNotNull("the shot's sound", ((Object[]) MenuTest.field(Emu.get("cod3le", "soundPlayer"), "players"))[2]);
        java.awt.image.BufferedImage icons = ImageIO.read(GameTest.class.getResource("/weapon_icons.png"));
        // hud compares one screen pixel at (64, 8) with a pixel of the icon strip: (4, 4) for the
        // pistol, (12, 4) for the machine gun.
        assertTrue(hud(icons.getRGB(4, 4) & 0xffffff)); // the pistol
        while (player("actorX") >> 12 < 7) Emu.hold(Emu.RIGHT, 50);
        walk(Emu.DOWN);
        // UP in 50 ms steps, at most 50, until playerWeapon turns 1.
        for (int i = 0; i < 50 && Emu.num("GameScreen", "playerWeapon") == 0; i++) Emu.hold(Emu.UP, 50);
        assertEquals(1, Emu.num("GameScreen", "playerWeapon"));
        assertTrue(hud(icons.getRGB(12, 4) & 0xffffff)); // the machine gun
        int most = 0;
        // A short UP faces the player up. FIRE is then held while bullets are counted for about a
        // second; three or more at once means a burst.
        Emu.hold(Emu.UP, 30);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emu.FIRE);
        for (int i = 0; i < 15; i++, Thread.sleep(70)) most = Math.max(most, actors(53));
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emu.FIRE);
        assertTrue("a burst", most >= 3);
    }

    static boolean hud(int rgb) throws Exception {
        Thread.sleep(150);
        return Emu.count(64, 8, 1, 1, rgb) == 1;
    }

    @Test
    public void e_grenadesFlyAndExplodeThreeALife() throws Exception {
        assertEquals(3, Emu.num("GameScreen", "grenades"));
        Emu.hold(Emu.UP, 30); // thrown ahead, up the map
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(2, Emu.num("GameScreen", "grenades"));
        assertEquals(1, actors(61));
        // A second throw right after the first is refused, so the count stays 2.
        Emu.press(Emu.SOFT_LEFT); // at most one each 3 s
        assertEquals(2, Emu.num("GameScreen", "grenades"));
        int fragments = 0;
        // Polls for up to 1.5 s for fragments, type 60; by then the grenade, type 61, is gone.
        for (int i = 0; i < 30 && fragments == 0; i++, Thread.sleep(50)) fragments = actors(60);
        assertTrue("it explodes", fragments > 0);
        assertEquals(0, actors(61));
    }

    @Test
    public void f_hiddenGamePauses() throws Exception {
        // Calls hideNotify on the canvas as the host would; the game pauses on screen 13, and FIRE
        // resumes it.
        Method hide = Emu.cls("GameScreen").getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(Emu.get("cod3le", "canvas")); // the host hides the canvas
        assertEquals(1, Emu.num("GameScreen", "inMenu"));
        assertEquals(13, Emu.num("GameMenu", "screen"));
        Emu.press(Emu.FIRE);
        assertEquals(0, Emu.num("GameScreen", "inMenu"));
    }

    @Test
    public void g_pauseMenuResumesTogglesSoundHelpsAndQuits() throws Exception {
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(13, Emu.num("GameMenu", "screen"));
        assertArrayEquals(new int[] { 78, 80, 73, 77 }, (int[]) Emu.get("GameMenu", "menuItems"));
        int y = player("actorY");
        Emu.hold(Emu.FIRE, 100); // resume
        assertEquals(0, Emu.num("GameScreen", "inMenu"));
        // DOWN and FIRE on the second item turn sound off: its label changes from 80 to 81 and
        // soundOn to 0.
        Emu.keys(Emu.SOFT_RIGHT, Emu.DOWN, Emu.FIRE);
        assertEquals(81, ((int[]) Emu.get("GameMenu", "menuItems"))[1]);
        assertEquals(0, Emu.num("GameMenu", "soundOn"));
        // The third item opens screen 2, and the right soft key goes back to the pause menu.
        Emu.keys(Emu.DOWN, Emu.FIRE);
        assertEquals(2, Emu.num("GameMenu", "screen"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(13, Emu.num("GameMenu", "screen"));
        assertEquals(y, player("actorY")); // the game waited
        // The last item quits, and UP moves to yes; the main menu shows and gameState is back to
        // 1.
        Emu.keys(Emu.DOWN, Emu.FIRE, Emu.UP, Emu.FIRE); // quit, yes
        assertEquals(1, Emu.num("GameMenu", "screen"));
        assertEquals(1, Emu.num("GameScreen", "gameState"));
    }
}
