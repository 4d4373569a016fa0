/*
 * Walks the game's menus through the Emu harness, from one boot shared by every test. Tests run in
 * name order, a_ to f_, and each must end on the main menu (screen 1) because the next one starts
 * there. The helpers move the selection with DOWN, read the theme player's state through
 * reflection, and rebuild on-screen text from the font's character table. The checks cover menu
 * wrapping, the sound toggle and its "save" record, help paging, font wrapping, the about screen
 * returning by itself, and the resume prompt after the canvas is hidden.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 to 6 and 19 in the menus, one boot, each test back at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.bootToMenu();
    }

    /**
     * Presses DOWN up to six times until the selection equals item, then presses FIRE. Because the
     * main menu wraps, going from item 0 to item 3 takes three presses. If the item is not reached
     * within six presses, whatever is selected gets fired.
     */
    static void select(int item) throws Exception {
        for (int i = 0; i < 6 && Emu.num("GameMenu", "selection") != item; i++) Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
    }

    static int themeState() throws Exception {
        // Returns -1 while the sound player's midiPlayer field is null; otherwise it returns the
        // MIDP Player state.
        Object player = field(Emu.get("cod3le", "soundPlayer"), "midiPlayer");
        return player == null ? -1 : ((javax.microedition.media.Player) player).getState();
    }

    /** The text a screen holds, read back through the font's characters. */
    static String text() throws Exception {
        // In textCodes, -1 marks a line break, and any other byte is an unsigned index into the
        // font's chars. The mask & 0xff maps negative bytes to 128 through 255.
        Object font = ((Object[]) Emu.get("GameMenu", "fonts"))[0];
        String chars = (String) field(font, "chars");
        StringBuilder b = new StringBuilder();
        for (byte c : (byte[]) Emu.get("GameMenu", "textCodes")) b.append(c == -1 ? '\n' : chars.charAt(c & 0xff));
        return b.toString();
    }

    @Test
    public void a_mainMenuListsItsItemsWrapsAndPlaysTheTheme() throws Exception {
        assertArrayEquals(new int[] { 1, 79, 73, 74, 2 }, (int[]) Emu.get("GameMenu", "menuItems"));
        assertEquals(400, themeState()); // STARTED
        // The selection starts on the first item, so UP wraps to the last item (4) and DOWN from
        // there wraps back to 0.
        Emu.press(Emu.UP);
        assertEquals(4, Emu.num("GameMenu", "selection"));
        Emu.press(Emu.DOWN);
        assertEquals(0, Emu.num("GameMenu", "selection"));
    }

    @Test
    public void b_soundTogglesMusicAndIsSaved() throws Exception {
        select(1);
        assertEquals(4, Emu.num("GameMenu", "screen"));
        Emu.press(Emu.FIRE);
        assertEquals(81, ((int[]) Emu.get("GameMenu", "menuItems"))[0]);
        assertEquals(-1, themeState());
        // Only the middle byte of the record follows the music toggle: it is 0 when the music is
        // off and 1 when it is on again.
        assertArrayEquals(new byte[] { 6, 0, 0 }, Emu.record("save"));
        Emu.press(Emu.FIRE);
        assertEquals(400, themeState());
        assertArrayEquals(new byte[] { 6, 1, 0 }, Emu.record("save"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(1, Emu.num("GameMenu", "screen"));
    }

    @Test
    public void c_helpWrapsAndScrolls() throws Exception {
        select(2);
        assertEquals(2, Emu.num("GameMenu", "screen"));
        int lines = Emu.num("GameMenu", "textLines"), rows = Emu.num("GameMenu", "pageRows");
        assertTrue(lines > rows);
        // DOWN moves a whole page. With 30 lines and 10 rows, one DOWN gives 10, more DOWNs stop
        // at 20, and UP then gives 10.
        Emu.press(Emu.DOWN);
        assertEquals(rows, Emu.num("GameMenu", "scrollPosition"));
        for (int i = 0; i < lines; i++) Emu.press(Emu.DOWN);
        assertEquals(lines - rows, Emu.num("GameMenu", "scrollPosition"));
        Emu.press(Emu.UP);
        assertEquals(lines - 2 * rows, Emu.num("GameMenu", "scrollPosition"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(1, Emu.num("GameMenu", "screen"));
    }

    @Test
    public void d_fontWrapsAtSpacesWithinTheWidth() throws Exception {
        Object font = ((Object[]) Emu.get("GameMenu", "fonts"))[0];
        Method encode = font.getClass().getMethod("encode", String.class);
        Method wrap = font.getClass().getMethod("wrap", byte[].class, int.class);
        byte[] text = (byte[]) encode.invoke(font, "aaaa bbbb cccc\ndd");
        byte[] one = (byte[]) encode.invoke(font, "aaaa ");
        int width = 0;
        // The width fits "aaaa " plus two pixels, which is room for one word but never two, so
        // wrap must break at every space.
        for (byte c : one) width += ((byte[]) field(font, "widths"))[c & 0xff];
        // Wrap returns the line count and writes -1 into the text in place of each space it breaks
        // at, giving aaaa / bbbb / cccc / dd.
        assertEquals(4, wrap.invoke(font, text, width + 2)); // two words don't fit: a break at each space
        assertEquals(-1, text[4]);
        assertEquals(-1, text[9]);
        // The text is encoded again because the previous wrap changed the bytes in place.
        text = (byte[]) encode.invoke(font, "aaaa bbbb cccc\ndd");
        assertEquals(2, wrap.invoke(font, text, 1000)); // only the line break
        assertEquals(1, wrap.invoke(font, encode.invoke(font, "averyveryverylongword"), 10)); // no space: no break
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field inherited from a
        // superclass is not found here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void e_aboutShowsTheVersionScrollsAndReturns() throws Exception {
        select(3);
        assertEquals(5, Emu.num("GameMenu", "screen"));
        assertTrue(text().startsWith("Version 1.0.0\n"));
        // After three seconds the about text is expected to have scrolled. The screen then returns
        // to the main menu within twenty seconds, with the about item still selected.
        Thread.sleep(3000);
        assertTrue(Emu.num("GameMenu", "scrollOffset") > 0);
        Emu.waitFor("GameMenu", "screen", 1, 20000);
        assertEquals(3, Emu.num("GameMenu", "selection"));
    }

    @Test
    public void f_hiddenMenusAskToResume() throws Exception {
        Method hide = Emu.cls("GameScreen").getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        // Calls the protected hideNotify as the platform would. The menu should switch to screen
        // 14 and release the theme, and FIRE should resume the main menu and restart the theme.
        hide.invoke(Emu.get("cod3le", "canvas")); // the host hides the canvas
        assertEquals(14, Emu.num("GameMenu", "screen"));
        assertEquals(-1, themeState());
        Emu.press(Emu.FIRE);
        assertEquals(1, Emu.num("GameMenu", "screen"));
        assertEquals(400, themeState());
    }
}
