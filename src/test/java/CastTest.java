import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** Job 14: levels 2 to 5 played through, with every member of the cast met on the way; the tanks and the MG nest by their rules. */
public class CastTest {
    @Test
    public void levelsTwoToFiveMeetTheWholeCast() throws Exception {
        Emu.bootToMenu();
        Emu.keys(CheatTest.UNLOCK);
        // Entered twice: the first opens the level select, the second keeps lives.
        Emu.keys(CheatTest.UNLOCK); // endless lives: the bot is no marksman
        // Start, then the second level from the select.
        Emu.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        // Banner 16 waits for FIRE, so the map is read before anything changes it.
        Emu.waitFor("GameScreen", "currentBanner", 16, 5000); // the briefing: the map is loaded
        byte[] map = (byte[]) Emu.get("GameScreen", "tileMap");
        // The map is 16 tiles wide and layer 1 starts 64 rows in: (64 + 20) * 16 + 7 = 1351 is row
        // 20, column 7.
        assertEquals(19, map[(64 + 20) * 16 + 7]); // the gate of level 2 on layer 1
        // Screen 12 is the screen that shows while the next level loads.
        assertEquals(12, Bot.playLevel(180000));
        map = (byte[]) Emu.get("GameScreen", "tileMap");
        assertEquals(0, map[(64 + 20) * 16 + 7]); // blown open
        // level counts from 0, so 2 to 4 are the third to fifth levels.
        for (int level = 2; level < 5; level++) {
            Emu.waitFor("GameScreen", "gameState", 2, 15000);
            assertEquals(level, Emu.num("GameScreen", "level"));
            Bot.playLevel(180000);
        }
        // Screen 11 follows the last level.
        assertEquals(11, Emu.num("GameMenu", "screen"));
        // mines, checkpoint, extra life, objective, radio car, allied tank, missile, shells, enemy, air strike,
        // enemy bullets, allies, enemy tank, MG nest, bomb, obstacle, explosions
        for (int type : new int[] { 11, 7, 8, 12, 15, 28, 29, 51, 50, 52, 54, 55, 56, 57, 58, 59, 60 })
            assertTrue("met " + type, Bot.seen.contains(type));
        System.out.println("seen " + Bot.seen + " zones " + Bot.zoneTops);
    }

    /** The tank and the MG nest by their rules: set beside the player of level 1, the game paused. */
    @Test
    public void tankAndNestRules() throws Exception {
        Emu.bootToMenu();
        Emu.press(Emu.FIRE);
        if (Emu.num("GameMenu", "screen") != 12) Emu.press(Emu.FIRE); // the level select, where levels are unlocked
        Emu.waitFor("GameScreen", "gameState", 2, 15000);
        // While paused, the game loop leaves the actors alone, so the engine's methods are called
        // by hand below.
        Emu.press(Emu.SOFT_RIGHT); // the engine leaves the actors alone
        Emu.waitFor("GameScreen", "inMenu", 1, 2000);
        int p = Emu.num("GameScreen", "playerActor"), x = Emu.at("GameScreen", "actorX", p), y = Emu.at("GameScreen", "actorY", p);
        // the gunner leaves the nest once the player has passed it
        int nest = actor(57, x, y + (3 << 12), 5), rider = actor(50, x, y + (3 << 12), 5);
        // 3 << 12 is three rows below the player; nest and rider point at each other through
        // actorTargetY.
        put("actorTargetY", nest, rider);
        put("actorTargetY", rider, nest);
        call("updateActors", -1);
        assertEquals(2, Emu.at("GameScreen", "actorState", rider));
        assertEquals(3, Emu.at("GameScreen", "actorState", nest));
        // a bullet that a tank takes is gone, with an enemy beside
        int enemy = actor(50, x, y + (3 << 12), 2), tank = actor(56, x, y + (3 << 12), 0);
        call("checkHits", actor(53, x, y + (3 << 12), 0));
        assertEquals(0, GameTest.actors(53));
        assertEquals(2, Emu.at("GameScreen", "actorState", enemy));
        actor(11, x, y, 0); // and an enemy shell that the allied tank takes, a mine beside
        int shell = actor(51, x, y, 0);
        actor(28, x, y, 0);
        put("actorFrame", shell, 1);
        call("checkHits", shell);
        assertEquals(0, GameTest.actors(51));
        // the tank shells downward only
        put("actorTarget", tank, -1);
        // From below the player the tank leaves its target at -1; from three rows above it sets
        // one.
        call("fireAtPlayer", tank);
        assertEquals(-1, Emu.at("GameScreen", "actorTarget", tank));
        put("actorY", tank, y - (3 << 12));
        call("fireAtPlayer", tank);
        assertEquals(256, Emu.at("GameScreen", "actorTarget", tank));
    }

    static int actor(int type, int x, int y, int state) throws Exception {
        // allocActor returns a byte, so actor indexes are passed on as bytes.
        int a = (Byte) call("allocActor", -1);
        put("actorType", a, type);
        put("actorX", a, x);
        put("actorY", a, y);
        put("actorState", a, state);
        return a;
    }

    static void put(String field, int i, int v) throws Exception {
        Object a = Emu.get("GameScreen", field);
        // The value is narrowed to the array's element type.
        if (a instanceof byte[]) ((byte[]) a)[i] = (byte) v;
        else if (a instanceof short[]) ((short[]) a)[i] = (short) v;
        else ((int[]) a)[i] = v;
    }

    /** Calls a method of the engine on an actor, or with no argument for actor -1. */
    static Object call(String name, int actor) throws Exception {
        // Actor -1 selects the method that takes no parameters.
        Method m = actor < 0 ? Emu.cls("GameScreen").getDeclaredMethod(name) : Emu.cls("GameScreen").getDeclaredMethod(name, byte.class);
        m.setAccessible(true);
        return actor < 0 ? m.invoke(null) : m.invoke(null, (byte) actor);
    }
}
