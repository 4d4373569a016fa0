/*
 * Boots the MIDlet afresh in each test and follows GameMenu.screen through the start: three timed
 * screens up to the language screen, the language list and the string table it loads, and leaving
 * from the language screen. Keys go in and state comes out through Emu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1 and 2: the boot screens, the language screen and the tables it loads. */
public class BootTest {
    @Test
    public void bootShowsThreeScreensThenTheLanguages() throws Exception {
        Emu.boot();
        Emu.waitFor("GameMenu", "screen", 20, 1000);
        Emu.waitFor("GameMenu", "screen", 21, 5000);
        // The clock starts once screen 21 is seen, so the gap measured below is how long screen 21
        // stays, less at most one poll of waitFor.
        long shown = System.currentTimeMillis();
        Thread.sleep(300);
        assertTrue("caption drawn under the second logo", Emu.count(0, 88, 128, 18, 0xffffff) > 50);
        Emu.waitFor("GameMenu", "screen", 22, 5000);
        assertTrue(System.currentTimeMillis() - shown > 2800);
        Emu.waitFor("GameMenu", "screen", 23, 5000);
    }

    @Test
    public void languageListWrapsAndConfirmLoadsThatTable() throws Exception {
        Emu.bootToLanguages();
        // UP from the first entry lands on index 5, and DOWN from there lands on 0, so the list of
        // six wraps both ways.
        Emu.press(Emu.UP);
        assertEquals(5, Emu.num("GameMenu", "languageIndex"));
        Emu.press(Emu.DOWN);
        assertEquals(0, Emu.num("GameMenu", "languageIndex"));
        // Two DOWNs select index 2, and the left soft key confirms it, as FIRE does in the next
        // test.
        Emu.keys(Emu.DOWN, Emu.DOWN, Emu.SOFT_LEFT);
        Emu.waitFor("GameMenu", "screen", 1, 2000);
        assertEquals(2, Emu.num("GameScreen", "localeIndex"));
        assertEquals("Spiel starten", word(1));
        assertEquals("Ton: an", word(80));
    }

    @Test
    public void lastLanguageReadsItsOwnCharacters() throws Exception {
        Emu.bootToLanguages();
        // UP wraps to the last entry, index 5.
        Emu.keys(Emu.UP, Emu.FIRE);
        Emu.waitFor("GameMenu", "screen", 1, 2000);
        assertEquals("Nová hra", word(1));
        assertEquals("Zvuk: vypnut", word(81));
        assertEquals("cod3le", word(0));
        assertEquals("", word(4)); // an id no screen uses
    }

    @Test
    public void backOnTheLanguageScreenShowsThePublisherThenEnds() throws Exception {
        Emu.bootToLanguages();
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(20, Emu.num("GameMenu", "screen"));
        assertTrue(Emu.count(0, 118, 128, 12, 0) > 20); // the web address at the bottom
        // The MIDlet still runs after 2 s and has ended by 4.5 s, which bounds how long screen 20
        // stays.
        Thread.sleep(2000);
        assertFalse(Emu.ended());
        Thread.sleep(2500);
        assertTrue(Emu.ended());
        assertTrue(Emu.requests.isEmpty());
    }

    /**
     * Loads GameScreen through the MIDlet's class loader, so it reads the table loaded for the
     * chosen language.
     */
    static String word(int id) throws Exception {
        return (String) Emu.cls("GameScreen").getMethod("getString", int.class).invoke(null, id);
    }
}
