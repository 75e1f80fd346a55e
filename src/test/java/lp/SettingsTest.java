/*
 * Tests the settings menus for file types, folders and skins, and the properties stored at quit
 * for the next start. Folder a holds two skins. red copies the built-in layout, with a red
 * background image and blue others. torn has the same images and a layout cut before its last key.
 * The tests run in name order and share the player, and each checks the record stores masks,
 * folders or properties directly.
 */
package lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.zalvafen.IniFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest
{
    private static CanvasPlayer player;

    @BeforeClass
    public static void startWithThreeFoldersAndASkin() throws Exception
    {
        // Removing /b/ after adding /c/ must leave /a/ and /c/, so the test expects the initial
        // folders to be /a/ and /b/.
        Phone.files("a/mobile/audio/one.mid", "b/mobile/audio/two.mid", "c/mobile/audio/three.mid");
        // The skin "red": the built-in layout with a red background.
        Files.copy(Paths.get("src/main/resources/skin/define.txt"),
                   Paths.get(Phone.root + "/a/mobile/audio/red.lps"));
        // The skin "torn": red's images, and a layout that lacks its last key.
        String layout = new String(Files.readAllBytes(Paths.get("src/main/resources/skin/define.txt")));
        // Cutting at the last "hintcolor" drops that key and everything after it.
        Files.write(Paths.get(Phone.root + "/a/mobile/audio/torn.lps"),
                    layout.substring(0, layout.lastIndexOf("hintcolor")).getBytes());
        // Six 176x220 images per skin. Only "bg" is red (0xFF0000), so screen pixel (1,1) shows
        // which background is in use.
        for (String part : new String[] {"bg", "ln", "dgts", "vlm", "sk", "hnt"})
        {
            BufferedImage image = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 176; x++)
                for (int y = 0; y < 220; y++)
                    image.setRGB(x, y, part.equals("bg") ? 0xFF0000 : 0x0000FF);
            ImageIO.write(image, "png", new File(Phone.root + "/a/mobile/audio/red" + part + ".png"));
            ImageIO.write(image, "png", new File(Phone.root + "/a/mobile/audio/torn" + part + ".png"));
        }
        player = Phone.start();
    }

    private static String[] items() throws Exception
    {
        List list = (List) Phone.current();
        String items[] = new String[list.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = list.getString(i);
        return items;
    }

    @Test
    public void foldersAndTypesAreStoredAndScannedAtTheNextStart() throws Exception
    {
        Phone.menu("Типы");
        Phone.command("Добавить");
        Phone.input("mid", "Ok");
        Phone.choose("mp3");
        // Adding mid and deleting mp3 leaves the stored types as just "mid".
        Phone.command("Удалить");
        Phone.command("Закрыть");
        assertEquals(Arrays.asList("mid"), Arrays.asList(new IniFile("masks").readStrings()));

        Phone.choose("Папки");
        Phone.command("Выбрать");
        Phone.command("Добавить");
        // The add box comes prefilled with a folder template.
        assertEquals("/x/mobile/audio/", ((TextField) ((Form) Phone.current()).get(0)).getString());
        Phone.input("/c/mobile/audio/", "Ok");
        Phone.command("Добавить");
        // Cancelling the second box keeps /d/ out of the list.
        Phone.input("/d/mobile/audio/", "Отмена");
        // choose matches by prefix, so "/b/" picks /b/mobile/audio/.
        Phone.choose("/b/");
        Phone.command("Удалить");
        Phone.command("Закрыть");
        assertEquals(Arrays.asList("/a/mobile/audio/", "/c/mobile/audio/"),
                     Arrays.asList(new IniFile("folders").readStrings()));
        Phone.command("Закрыть");

        // The restart rescans with the stored folders and types. b/two.mid drops out with its
        // folder.
        player = Phone.restart();
        assertEquals(Arrays.asList("/a/mobile/audio/one.mid", "/c/mobile/audio/three.mid"),
                     Phone.catalog(player));
    }

    @Test
    public void quitStoresShuffleSkinAndModeForTheNextStart() throws Exception
    {
        Phone.menu("Оболочка");
        // The two built-in skins come first, then each .lps file by base name, red before torn.
        assertEquals(Arrays.asList("Standard", "Standard", "red", "torn"), Arrays.asList(items()));
        // A skin that cannot be decoded gives way to the built-in one.
        Phone.choose("torn");
        Phone.command("Выбрать");
        // After torn fails, the player stays current with the built-in skin.
        assertSame(player, Phone.current());
        Image standard = Image.createImage("/skin/bg.png");
        int rgb[] = new int[1];
        standard.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        assertEquals(rgb[0] & 0xFFFFFF, Phone.pixel(player, 1, 1));

        Phone.menu("Оболочка");
        Phone.choose("red");
        Phone.command("Выбрать");
        // The red background is now drawn at (1,1).
        assertEquals(0xFF0000, Phone.pixel(player, 1, 1));
        Phone.press(-Canvas.FIRE);
        assertEquals(Player.STARTED, SoftPlayer.getState());
        Phone.menu("Shuffle");
        Phone.menu("Player mode");

        // A long 0 quits: playback is closed, and a different screen becomes current.
        Phone.longPress(0);
        assertEquals(Player.CLOSED, SoftPlayer.getState());
        assertNotSame(player, Phone.current());
        Hashtable expected = new Hashtable();
        expected.put("shuffle", "true");
        // "2" is red's index in the skin list Standard, Standard, red, torn.
        expected.put("skin", "2");
        expected.put("skinname", "red");
        expected.put("mode", "file");
        assertEquals(expected, new IniFile("properties").readTable());

        // The new start reads the properties again: red background, shuffle on, and file mode at
        // menu items 5 and 7.
        player = Phone.start();
        assertEquals(0xFF0000, Phone.pixel(player, 1, 1));
        Phone.press(7);
        assertEquals("Shuffle: вкл.", items()[5]);
        assertEquals("Player mode: file", items()[7]);
    }
}
