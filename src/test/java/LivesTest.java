import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: a hit kills, three lives, then the continue prompt. */
public class LivesTest {
    /** Walks into the first combat zone and stands there until the continue prompt. */
    static void dieThreeTimes() throws Exception {
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        while (Emu.num("GameScreen", "spawnActive") == 0) {
            if (Emu.num("GameScreen", "currentWave") != -1) Emu.press(Emu.FIRE);
            else Emu.hold(Emu.UP, 200);
        }
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(2, Emu.num("GameScreen", "grenades"));
        Emu.waitFor("GameScreen", "lives", 2, 120000);
        Emu.waitFor("GameScreen", "grenades", 3, 2000); // a new life, three grenades
        assertTrue(Emu.num("GameScreen", "fireCooldownUntil") > 0); // blinking, safe
        Emu.waitFor("GameMenu", "screen", 7, 180000);
    }

    @Test
    public void afterTheLastLifeContinueRestartsAndQuitLeaves() throws Exception {
        Emu.bootToMenu();
        Emu.press(Emu.FIRE);
        dieThreeTimes();
        assertArrayEquals(new int[] { 85, 77 }, (int[]) Emu.get("GameMenu", "menuItems"));
        Emu.press(Emu.FIRE);
        assertEquals(12, Emu.num("GameMenu", "screen"));
        dieThreeTimes();
        Emu.keys(Emu.DOWN, Emu.FIRE);
        assertEquals(1, Emu.num("GameMenu", "screen"));
    }
}
