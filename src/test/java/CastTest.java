import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 14: levels 2 to 5 played through, with every member of the cast met on the way. */
public class CastTest {
    @Test
    public void levelsTwoToFiveMeetTheWholeCast() throws Exception {
        Emu.bootToMenu();
        Emu.keys(CheatTest.UNLOCK);
        Emu.keys(CheatTest.UNLOCK); // endless lives: the bot is no marksman
        Emu.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        Emu.waitFor("GameScreen", "currentWave", 16, 5000); // the briefing: the map is loaded
        byte[] map = (byte[]) Emu.get("GameScreen", "tileMap");
        assertEquals(19, map[(64 + 20) * 16 + 7]); // the gate of level 2 on layer 1
        assertEquals(12, Bot.playLevel(180000));
        map = (byte[]) Emu.get("GameScreen", "tileMap");
        assertEquals(0, map[(64 + 20) * 16 + 7]); // blown open
        for (int level = 2; level < 5; level++) {
            Emu.waitFor("GameScreen", "gameState", 2, 15000);
            assertEquals(level, Emu.num("GameScreen", "level"));
            Bot.playLevel(180000);
        }
        assertEquals(11, Emu.num("GameMenu", "screen"));
        // mines, checkpoint, extra life, objective, radio car, allied tank, missile, shells, enemy, air strike,
        // enemy bullets, allies, enemy tank, MG nest, bomb, obstacle, explosions
        for (int type : new int[] { 11, 7, 8, 12, 15, 28, 29, 51, 50, 52, 54, 55, 56, 57, 58, 59, 60 })
            assertTrue("met " + type, Bot.seen.contains(type));
        System.out.println("seen " + Bot.seen + " zones " + Bot.zoneTops);
    }
}
