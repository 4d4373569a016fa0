/*
 * Checks leaving the game and the buy screens that JAD properties switch on. Each test boots with
 * its own extra JAD lines; platform requests are collected in Emu.requests, which is cleared
 * before each test. Each test then checks whether the MIDlet ended and which URL it asked the
 * platform to open.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 20 and 21: exit, and the buy screens that the JAD settings turn on. */
public class ExitBuyTest {
    /**
     * An extra JAD line that gives the URL; with it the menu grows to six items.
     */
    static final String URL = "HandsOn_Generic_URL: http://localhost/games";

    @Before
    public void clear() {
        Emu.requests.clear();
    }

    /**
     * Presses UP until the last menu item, the exit item, is selected, at most six times, so it
     * works for menus of five or six items. FIRE then asks, UP moves to yes and FIRE confirms.
     */
    static void confirmExit() throws Exception {
        for (int i = 0; i < 6 && Emu.num("GameMenu", "selection") != ((int[]) Emu.get("GameMenu", "menuItems")).length - 1; i++)
            Emu.press(Emu.UP);
        Emu.keys(Emu.FIRE, Emu.UP, Emu.FIRE);
    }

    @Test
    public void exitAsksThenShowsThePublisherAndEnds() throws Exception {
        Emu.bootToMenu("HandsOn_BuyOnExit: yes"); // no URL for the platform: no buying
        assertEquals(5, ((int[]) Emu.get("GameMenu", "menuItems")).length);
        Emu.keys(Emu.UP, Emu.FIRE);
        assertEquals(6, Emu.num("GameMenu", "screen"));
        Emu.press(Emu.FIRE); // "no" is the default
        assertEquals(1, Emu.num("GameMenu", "screen"));
        confirmExit();
        assertEquals(20, Emu.num("GameMenu", "screen"));
        Thread.sleep(4000);
        assertTrue(Emu.ended());
        assertTrue(Emu.requests.isEmpty());
    }

    @Test
    public void buyOnExitConfirmOpensTheUrl() throws Exception {
        Emu.bootToLanguages("HandsOn_BuyOnExit: yes", URL);
        Emu.press(Emu.SOFT_RIGHT); // no way out here when buying is on
        assertEquals(23, Emu.num("GameMenu", "screen"));
        Emu.press(Emu.FIRE);
        // Six items with a URL set, against five in the test above.
        assertArrayEquals(new int[] { 1, 79, 73, 74, 88, 2 }, (int[]) Emu.get("GameMenu", "menuItems"));
        confirmExit();
        // Confirming exit with buying on leads to screen 10; FIRE there opens the URL and ends the
        // MIDlet.
        assertEquals(10, Emu.num("GameMenu", "screen"));
        Emu.press(Emu.FIRE);
        Thread.sleep(500);
        assertTrue(Emu.ended());
        assertEquals("[http://localhost/games]", Emu.requests.toString());
    }

    @Test
    public void buyOnExitEndsAfterThreeSeconds() throws Exception {
        Emu.bootToMenu("HandsOn_BuyOnExit: yes", URL);
        confirmExit();
        assertEquals(10, Emu.num("GameMenu", "screen"));
        // Left alone, screen 10 ends the MIDlet without asking to open anything.
        Thread.sleep(4000);
        assertTrue(Emu.ended());
        assertTrue(Emu.requests.isEmpty());
    }

    @Test
    public void moreGamesOpensTheUrlFromItsScreen() throws Exception {
        Emu.bootToMenu(URL);
        // UP from the first item wraps to the last, so two UPs reach index 4, the more-games item,
        // which opens screen 9.
        Emu.keys(Emu.UP, Emu.UP, Emu.FIRE);
        assertEquals(9, Emu.num("GameMenu", "screen"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(1, Emu.num("GameMenu", "screen"));
        assertEquals(4, Emu.num("GameMenu", "selection"));
        // FIRE reopens screen 9 and its left soft key opens the URL.
        Emu.keys(Emu.FIRE, Emu.SOFT_LEFT);
        Thread.sleep(500);
        assertTrue(Emu.ended());
        assertEquals("[http://localhost/games]", Emu.requests.toString());
    }
}
