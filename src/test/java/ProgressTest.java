/*
 * Plays level one through with Bot and checks the combat zones, enemy and ally counts, the
 * unlocked level and the "save" record. It then quits to the menu, exits the application and boots
 * again, expecting the unlocked level to still be there. The static block runs before any test.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 13, 16, 23: a combat zone, a level played through, and the progress kept for the next start. */
public class ProgressTest {
    static {
        try {
            // Points user.home at a new, empty temporary directory, so whatever the run keeps
            // under the home directory starts out empty.
            System.setProperty("user.home", Files.createTempDirectory("cod3le-home").toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Emu.rms = "file";
    }

    @Test
    public void levelOnePlayedThroughIsSavedForTheNextStart() throws Exception {
        Emu.bootToMenu();
        Emu.press(Emu.FIRE);
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        assertEquals(12, Bot.playLevel(240000));
        assertTrue(Bot.zoneTops.contains(36) && Bot.zoneTops.contains(16));
        assertTrue(Bot.maxEnemies > 1 && Bot.maxEnemies <= 4);
        assertTrue(Bot.allies > 0);
        assertEquals(1, Emu.num("GameMenu", "unlockedLevel"));
        assertArrayEquals(new byte[] { 6, 1, 1 }, Emu.record("save"));
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        assertEquals(1, Emu.num("GameScreen", "level"));
        // quit to the menu, exit, and start again
        Emu.press(Emu.SOFT_RIGHT);
        Emu.keys(Emu.UP, Emu.FIRE, Emu.UP, Emu.FIRE);
        Emu.waitFor("GameMenu", "screen", 1, 2000);
        Emu.keys(Emu.UP, Emu.FIRE, Emu.UP, Emu.FIRE);
        Thread.sleep(4000);
        // The second key sequence exits the application; the fresh boot below must then read the
        // progress back from storage.
        assertTrue(Emu.ended());
        Emu.bootToMenu();
        assertEquals(1, Emu.num("GameMenu", "unlockedLevel"));
        Emu.press(Emu.FIRE);
        assertEquals(3, Emu.num("GameMenu", "screen"));
        // After the restart the level select shows two entries, where the first test showed the
        // main menu.
        assertEquals(2, ((int[]) Emu.get("GameMenu", "menuItems")).length);
    }
}
