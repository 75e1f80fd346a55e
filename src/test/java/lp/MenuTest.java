/*
 * Drives the player menu against a catalog of four 30-second tunes. Each tune is 1440 ticks at 48
 * ticks per second. The test methods share one player and run in name order, so each one inherits
 * the catalog left by the one before. After delete, three files remain for mark, playlist and
 * shuffle. Most steps open the menu with key 7, choose an item and check the catalog or the
 * current screen.
 */
package lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvafen.IniFile;
import com.zalvafen.Splash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The order runs about, delete, mark, playlist, shuffle, and the later tests rely on the catalog
 * the earlier ones leave.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    private static CanvasPlayer player;

    @BeforeClass
    public static void startWithFourFiles() throws Exception
    {
        // Fresh empty phone root; the four tunes are written into it next.
        Phone.files();
        for (String name : new String[] {"a", "b", "c", "d"})
            Phone.tune("a/mobile/audio/" + name + ".mid", 24 * 60);
        Phone.start();
        // The type list "mid" is stored after the first start, and the restart makes the player
        // scan again with it.
        new IniFile("masks").writeStrings(new String[] {"mid"});
        player = Phone.restart();
        assertEquals(4, Phone.catalog(player).size());
    }

    private static List<Object> catalog() throws Exception
    {
        // A copy, so that a test can edit its expected list without touching the player's own
        // Vector.
        return new ArrayList<Object>(Phone.catalog(player));
    }

    private static String menuItem(int index) throws Exception
    {
        // Key 7 opens the menu. The item is read and the menu closed, so the player screen is
        // current again.
        Phone.press(7);
        String item = ((javax.microedition.lcdui.List) Phone.current()).getString(index);
        Phone.command("Закрыть");
        return item;
    }

    @Test
    public void aboutStaysUntilAKeyThenShowsTheMenu() throws Exception
    {
        Phone.menu("О программе");
        assertTrue(Phone.current() instanceof Splash);
        // Waits longer than Splash's default 2500 ms; the about screen is expected to remain until
        // a key.
        Thread.sleep(3000);
        assertTrue(Phone.current() instanceof Splash);
        Phone.press(5);
        assertEquals("Свойства", Phone.current().getTitle());
        Phone.command("Закрыть");
    }

    @Test
    public void deleteRemovesTheCurrentFile() throws Exception
    {
        List<Object> expected = catalog();
        // select presses UP until currentFile is 1.
        Phone.select(player, 1);
        expected.remove(1);
        Phone.menu("Удалить");
        assertEquals(expected, catalog());
        assertSame(player, Phone.current());
    }

    @Test
    public void markThenInsertMovesTheFile() throws Exception
    {
        List<Object> expected = catalog();
        Phone.select(player, 0);
        Phone.menu("Выделить");
        // While a file is marked, menu item 1 reads "Вставить" instead of "Выделить".
        assertEquals("Вставить", menuItem(1));
        Phone.select(player, 2);
        Phone.menu("Вставить");
        // For a catalog x, y, z, the file marked at index 0 is inserted at index 2, giving y, z,
        // x.
        expected.add(2, expected.remove(0));
        assertEquals(expected, catalog());
        assertEquals("Выделить", menuItem(1));
    }

    @Test
    public void playlistIsSavedLoadedAndDeleted() throws Exception
    {
        List<Object> saved = catalog();
        Phone.menu("Список");
        Phone.command("Сохранить");
        Phone.input("mix", "Ok");
        // The playlist is stored under its name, one catalog entry per record, in catalog order.
        assertEquals(saved, Arrays.asList(new IniFile("mix").readStrings()));
        Phone.command("Закрыть");

        Phone.menu("Удалить");
        assertNotEquals(saved, catalog());
        Phone.menu("Список");
        Phone.choose("mix");
        Phone.command("Загрузить");
        assertEquals(saved, catalog());

        Phone.menu("Список");
        Phone.choose("mix");
        Phone.command("Удалить");
        // Deleting "mix" leaves the playlist list empty and removes its record store.
        assertEquals(0, ((javax.microedition.lcdui.List) Phone.current()).size());
        assertFalse(Arrays.asList(IniFile.list()).contains("mix"));
        Phone.command("Закрыть");
    }

    @Test
    public void shufflePlaysAnotherRandomFileAtTheEnd() throws Exception
    {
        // Menu item 5 shows the shuffle state.
        assertEquals("Shuffle: выкл.", menuItem(5));
        Phone.menu("Shuffle");
        assertEquals("Shuffle: вкл.", menuItem(5));

        List<Object> files = catalog();
        Phone.press(-javax.microedition.lcdui.Canvas.FIRE);
        boolean jumped = false;
        for (int i = 0; i < 20; i++)
        {
            int before = ((Integer) Phone.field(player, "currentFile")).intValue();
            // The end of the tune, as the host's player reports it.
            player.playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
            int after = ((Integer) Phone.field(player, "currentFile")).intValue();
            assertNotEquals(before, after);
            assertTrue(("" + files.get(after)).endsWith("/" + SoftPlayer.getName() + ".mid"));
            // With three files, plain next from 1 is 2. jumped turns true as soon as, for example,
            // 1 is followed by 0.
            jumped |= after != (before + 1) % files.size();
        }
        assertTrue(jumped);
        // Key 0 stops playback, and Shuffle is toggled back off.
        Phone.press(0);
        Phone.menu("Shuffle");
    }
}
