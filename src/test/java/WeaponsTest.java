/*
 * Checks the weapons of three levels from one boot, with the cheat unlocking the level select.
 * Each test starts a level, walks UP until the player holds the wanted weapon, fires, counts the
 * actors of one kind through GameTest.actors, and quits. Every test must end on the main menu,
 * because takeWeapon begins by pressing FIRE there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: the shotgun, the sniper rifle and the bazooka, where the levels offer them. */
public class WeaponsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.bootToMenu();
        Emu.keys(CheatTest.UNLOCK);
    }

    /** Starts a level from the level select and walks up to its first weapon. */
    static void takeWeapon(int level, int weapon) throws Exception {
        Emu.press(Emu.FIRE);
        // The level is counted in DOWN presses from the first entry, so level 1 takes one press.
        for (int i = 0; i < level; i++) Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        while (Emu.num("GameScreen", "playerWeapon") != weapon) {
            // The loop treats -1 as no banner: while one shows, FIRE dismisses it; otherwise UP is
            // held for 50 ms.
            if (Emu.num("GameScreen", "currentBanner") != -1) Emu.press(Emu.FIRE);
            else Emu.hold(Emu.UP, 50);
        }
        while (Emu.num("GameScreen", "currentBanner") != -1) Emu.press(Emu.FIRE);
    }

    static void quit() throws Exception {
        Emu.keys(Emu.SOFT_RIGHT, Emu.UP, Emu.FIRE, Emu.UP, Emu.FIRE);
        assertEquals(1, Emu.num("GameMenu", "screen"));
    }

    @Test
    public void shotgunFiresThree() throws Exception {
        takeWeapon(1, 4);
        // A 30 ms tap counts as one shot, so three kind-53 actors come from a single press, where
        // the sniper gives one.
        Emu.hold(Emu.FIRE, 30);
        assertEquals(3, GameTest.actors(53));
        quit();
    }

    @Test
    public void sniperAimsWhileFireIsHeld() throws Exception {
        takeWeapon(2, 3);
        // Holding FIRE for 800 ms leaves the player in actorState 4, and in that state RIGHT
        // raises playerHeading.
        Emu.hold(Emu.FIRE, 800);
        assertEquals(4, GameTest.player("actorState"));
        int heading = Emu.num("GameScreen", "playerHeading");
        Emu.hold(Emu.RIGHT, 300);
        assertTrue(Emu.num("GameScreen", "playerHeading") > heading);
        Emu.hold(Emu.FIRE, 30);
        assertEquals(1, GameTest.actors(53));
        quit();
    }

    @Test
    public void bazookaShellsExplode() throws Exception {
        takeWeapon(3, 5);
        Emu.hold(Emu.LEFT, 30);
        Emu.hold(Emu.FIRE, 30);
        assertEquals(1, GameTest.actors(51));
        int fragments = 0;
        // Polls up to 40 times, 50 ms apart (about two seconds), until kind-60 actors appear after
        // the shell.
        for (int i = 0; i < 40 && fragments == 0; i++, Thread.sleep(50)) fragments = GameTest.actors(60);
        assertTrue(fragments > 0);
        quit();
    }
}
