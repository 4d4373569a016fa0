import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: a hit kills, three lives, then the continue prompt. */
public class LivesTest {
    /** Takes the bazooka of level 4 and fires it into the map's edge, close by, until no life is left. */
    static void dieThreeTimes() throws Exception {
        // Waits for gameState 2, which the loops here treat as play.
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        // Walks up until weapon 5 is held. While a banner shows (anything but -1), FIRE dismisses
        // it instead of moving.
        while (Emu.num("GameScreen", "playerWeapon") != 5) {
            if (Emu.num("GameScreen", "currentBanner") != -1) Emu.press(Emu.FIRE);
            else Emu.hold(Emu.UP, 50);
        }
        while (Emu.num("GameScreen", "currentBanner") != -1) Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT_LEFT);
        assertEquals(2, Emu.num("GameScreen", "grenades"));
        // A 90-second cap, so a player who stops dying fails the last assert instead of hanging.
        long end = System.currentTimeMillis() + 90000;
        boolean respawned = false;
        while (Emu.num("GameMenu", "screen") != 7 && System.currentTimeMillis() < end) {
            if (Emu.num("GameScreen", "gameState") == 2 && GameTest.player("actorState") != 3) {
                Emu.hold(Emu.LEFT, 300);
                // The state is read again because it can change during the 300 ms hold.
                if (GameTest.player("actorState") != 3) Emu.press(Emu.FIRE); // never on the prompt
            }
            Thread.sleep(200);
            // The check runs once, at the first drop to two lives.
            if (!respawned && Emu.num("GameScreen", "lives") == 2) { // a new life: blinking, three grenades
                assertTrue(Emu.num("GameScreen", "safeUntil") > 0);
                assertEquals(3, Emu.num("GameScreen", "grenades"));
                respawned = true;
            }
        }
        assertEquals(7, Emu.num("GameMenu", "screen"));
    }

    @Test
    public void afterTheLastLifeContinueRestartsTheLevel() throws Exception {
        Emu.bootToMenu();
        Emu.keys(CheatTest.UNLOCK); // once: the levels, not endless lives
        Emu.keys(Emu.FIRE, Emu.UP, Emu.UP, Emu.FIRE);
        dieThreeTimes();
        // The continue prompt offers items 85 and 77, and FIRE takes the first.
        assertArrayEquals(new int[] { 85, 77 }, (int[]) Emu.get("GameMenu", "menuItems"));
        Emu.press(Emu.FIRE);
        assertEquals(12, Emu.num("GameMenu", "screen"));
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        assertEquals(3, Emu.num("GameScreen", "level"));
        Emu.waitFor("GameScreen", "lives", 3, 2000);
    }
}
