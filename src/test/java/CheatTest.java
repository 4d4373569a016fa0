/*
 * Types key sequences on the phone keys and checks what they open. One, entered on the main menu,
 * raises unlockedLevel to 4 and counts each full entry in cheatMatched. Another, entered on the
 * language screen, sets cheatUnlocked so the last level can be started and played to the end
 * screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 8, 17 and 22: the cheats, the level select, and the end of the game. */
public class CheatTest {
    static final int[] UNLOCK = { 42, 55, 57, 54, 52, 35, 49, 51 }; // *7964#13

    @Test
    public void unlockCheatOpensTheLevelSelectAndTwiceKeepsLivesAndGrenades() throws Exception {
        Emu.bootToMenu();
        // Seven right keys and a wrong eighth leave unlockedLevel at 0.
        Emu.keys(42, 55, 57, 54, 52, 35, 49, 48); // the last key wrong
        assertEquals(0, Emu.num("GameMenu", "unlockedLevel"));
        Emu.keys(UNLOCK);
        assertEquals(4, Emu.num("GameMenu", "unlockedLevel"));
        assertEquals(1, Emu.num("GameScreen", "cheatMatched"));
        Emu.keys(UNLOCK);
        assertEquals(2, Emu.num("GameScreen", "cheatMatched"));
        Emu.press(Emu.FIRE);
        assertEquals(3, Emu.num("GameMenu", "screen"));
        // Five entries; two DOWNs below pick the third, level 2.
        assertArrayEquals(new int[] { 66, 67, 68, 69, 70 }, (int[]) Emu.get("GameMenu", "menuItems"));
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        assertEquals(2, Emu.num("GameScreen", "level"));
        while (Emu.num("GameScreen", "currentBanner") != -1) Emu.press(Emu.FIRE);
        // With the cheat entered twice, a throw leaves grenades at 3; GameTest shows the count
        // dropping from 3 to 2 without it.
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(3, Emu.num("GameScreen", "grenades"));
    }

    @Test
    public void languageCheatRunsTheLastLevelToTheEndMessage() throws Exception {
        Emu.bootToLanguages();
        Emu.keys(35, 35, 49, 56, 51, 42, 42, 48); // ##183**0
        assertEquals(1, Emu.num("GameScreen", "cheatUnlocked"));
        Emu.keys(Emu.FIRE, Emu.FIRE, Emu.UP, Emu.FIRE); // the menu, start, the last level
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        assertEquals(4, Emu.num("GameScreen", "level"));
        long end = System.currentTimeMillis() + 60000;
        while (Emu.num("GameScreen", "gameState") == 2 && System.currentTimeMillis() < end) Emu.press(Emu.FIRE);
        assertEquals(11, Emu.num("GameMenu", "screen"));
        Thread.sleep(300);
        assertTrue(Emu.count(0, 55, 128, 20, 0xffffff) > 50); // the end message
        // Screen 11 stays for at least 3.3 s, then the main menu follows within 4 s more.
        Thread.sleep(3000);
        assertEquals(11, Emu.num("GameMenu", "screen"));
        Emu.waitFor("GameMenu", "screen", 1, 4000);
    }
}
