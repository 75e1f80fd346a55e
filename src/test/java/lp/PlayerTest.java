/*
 * Checks playback and navigation over a catalog of three entries. one.mid plays half a second, and
 * two.mid holds text rather than a tune. three.mid lasts 30 seconds and sits in a second folder.
 * The tests share one player and run in no fixed order, so they start by pressing 0 or end by
 * pressing 0 to stop playback. SoftPlayer reports the playing file's name and state, and the
 * player's private fields give the selection and ticker.
 */
package lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvafen.IniFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayerTest
{
    private static CanvasPlayer player;

    @BeforeClass
    public static void startWithMidiType() throws Exception
    {
        // one.mid is 24 ticks, half a second; three.mid is 1440 ticks, 30 seconds.
        Phone.files("a/mobile/audio/one.mid");
        Phone.tune("b/mobile/audio/three.mid", 24 * 60);
        // two.mid is no MIDI file and cannot play.
        FileOutputStream out = new FileOutputStream(Phone.root + "/a/mobile/audio/two.mid");
        out.write("no tune".getBytes());
        out.close();
        Phone.start();
        new IniFile("masks").writeStrings(new String[] {"mid"});
        player = Phone.restart();
        // two.mid is listed because only its extension is matched.
        assertEquals(3, Phone.catalog(player).size());
    }

    private static Object currentFile() throws Exception
    {
        return Phone.field(player, "currentFile");
    }

    @Test
    public void firePlaysSelectedThenNextSkippingOneThatCannotPlay() throws Exception
    {
        Phone.press(-Canvas.FIRE);
        assertEquals("one", SoftPlayer.getName());
        assertEquals("one", Phone.field(player, "tickerText"));
        assertEquals(Player.STARTED, SoftPlayer.getState());
        // Two seconds covers one.mid's half second, and two.mid is expected to be skipped on the
        // way to three.
        Thread.sleep(2000);
        assertEquals("three", SoftPlayer.getName());
        assertEquals("three", Phone.field(player, "tickerText"));
        assertEquals(Player.STARTED, SoftPlayer.getState());
    }

    @Test
    public void stopPauseAndPlayOn() throws Exception
    {
        Phone.press(-Canvas.FIRE);
        // Key 1 pauses to PREFETCHED, 3 resumes, and 0 closes the player. openFiles then expects
        // no file under the root still open.
        Phone.press(1);
        assertEquals(Player.PREFETCHED, SoftPlayer.getState());
        Phone.press(3);
        assertEquals(Player.STARTED, SoftPlayer.getState());
        Phone.press(0);
        assertEquals(Player.CLOSED, SoftPlayer.getState());
        assertEquals(0, openFiles());
        assertEquals("", Phone.field(player, "tickerText"));
        Phone.press(3);
        assertEquals(Player.STARTED, SoftPlayer.getState());
        // Leaves playback stopped for the other tests.
        Phone.press(0);
    }

    @Test
    public void downAndUpWrapAtBothEnds() throws Exception
    {
        // Stops whatever an earlier test left playing. Starting at 2, DOWN gives 0, 1, 2, and UP
        // gives (2+3-1)%3=1, then 0, then 2.
        Phone.press(0);
        int start = ((Integer) currentFile()).intValue();
        for (int i = 1; i <= 3; i++)
        {
            Phone.press(-Canvas.DOWN);
            assertEquals(new Integer((start + i) % 3), currentFile());
        }
        for (int i = 1; i <= 3; i++)
        {
            Phone.press(-Canvas.UP);
            assertEquals(new Integer((start + 3 - i) % 3), currentFile());
        }
    }

    @Test
    public void longSevenShowsAndHidesTheHint() throws Exception
    {
        assertFalse(hintShown());
        Phone.longPress(7);
        assertTrue(hintShown());
        Phone.longPress(7);
        assertFalse(hintShown());
    }

    /** The files under the phone root that this process holds open. */
    private static long openFiles() throws Exception
    {
        // The real path is needed because descriptor links point to resolved paths, and the temp
        // folder may sit behind a symlink.
        Path root = Phone.root.toPath().toRealPath();
        long count = 0;
        // Each descriptor under /proc/self/fd is a link to what it holds open. One that closes
        // between listing and reading makes readSymbolicLink fail and is skipped.
        for (Path fd : Files.newDirectoryStream(Paths.get("/proc/self/fd")))
            try
            {
                if (Files.readSymbolicLink(fd).startsWith(root))
                    count++;
            }
            catch (IOException e) {}
        return count;
    }

    private boolean hintShown() throws Exception
    {
        // The hint counts as shown when the screen centre has the colour of the hint image's
        // top-left pixel.
        Image hint = Image.createImage("/skin/hint.png");
        int rgb[] = new int[1];
        hint.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return Phone.pixel(player, player.getWidth() / 2, player.getHeight() / 2) == (rgb[0] & 0xFFFFFF);
    }
}
