package lp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.List;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts LightPlayer in the emulator on a phone root of the test's own and drives it. */
public class Phone
{
    /**
     * Replaced by every files() call; the stub file connection reads phone.root at each open, so
     * later opens see the new root.
     */
    public static File root;

    /** Makes a fresh phone root holding the given files, each a MIDI tune of half a second. */
    public static void files(String... paths) throws Exception
    {
        root = Files.createTempDirectory("phone").toFile();
        System.setProperty("phone.root", root.getPath());
        for (String path : paths)
            tune(path, 24);
    }

    /** Writes a MIDI tune of ticks/48 seconds under the phone root. */
    public static void tune(String path, int ticks) throws Exception
    {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // 24 ticks per quarter note at the default 120 beats per minute is 48 ticks per second: 24
        // ticks are 0.5 s, 24 * 60 are 30 s.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), ticks));
        MidiSystem.write(sequence, 0, file);
    }

    /** Starts the MIDlet as the README's command does, and waits for the player screen. */
    public static CanvasPlayer start() throws Exception
    {
        Displayable before = current();
        // Only the first start in this JVM launches the emulator; later starts restart the MIDlet
        // inside the running one.
        if (MIDletBridge.getMicroEmulator() == null)
            Headless.main(new String[] {"--usesystemclassloader", "lp.LightPlayer"});
        else
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits up to 200 × 50 ms = 10 s for a player screen other than the one shown before, so a
        // restart does not return the old screen.
        for (int i = 0; i < 200 && (current() == before || !(current() instanceof CanvasPlayer)); i++)
            Thread.sleep(50);
        return (CanvasPlayer) current();
    }

    /** Quits with a long 0, as a user does, and starts again. */
    public static CanvasPlayer restart() throws Exception
    {
        // Key 0 held down quits the player.
        longPress(0);
        return start();
    }

    public static DisplayAccess display()
    {
        // Before the emulator runs, there is no display, and current() gives null.
        if (MIDletBridge.getMicroEmulator() == null)
            return null;
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current()
    {
        return display() == null ? null : display().getCurrent();
    }

    public static Displayable waitFor(Class type) throws Exception
    {
        // Up to 100 × 50 ms = 5 s; returns the current screen even when it has the wrong type, so
        // callers must check.
        for (int i = 0; i < 100 && !type.isInstance(current()); i++)
            Thread.sleep(50);
        return current();
    }

    /** A short press of a digit (0-9) or of a game action given as a negative Canvas constant. */
    public static void press(int key) throws Exception
    {
        display().keyPressed(code(key));
        display().keyReleased(code(key));
        settle();
    }

    public static void longPress(int key) throws Exception
    {
        display().keyPressed(code(key));
        // Held for 800 ms, which the player takes as a long press.
        Thread.sleep(800);
        display().keyReleased(code(key));
        settle();
    }

    /** Waits until the key and command events sent so far are handled. */
    private static void settle() throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the countdown marks them as
        // handled; a timeout after 10 s passes silently.
        display().getDisplay().callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        // A new current screen is shown a moment later.
        Thread.sleep(100);
    }

    private static int code(int key)
    {
        // Digits map to KEY_NUM0 + digit, so 7 gives KEY_NUM7. Game actions are positive
        // constants, so a negative value selects one; that needs a Canvas as the current screen.
        return key >= 0 ? Canvas.KEY_NUM0 + key : ((Canvas) current()).getKeyCode(-key);
    }

    /** Chooses the item that starts with the text on the current list. */
    public static void choose(String item)
    {
        // Every match is selected in turn, so with an exclusive selection the last match wins;
        // with no match, the selection stays unchanged.
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).startsWith(item))
                list.setSelectedIndex(i, true);
    }

    public static void command(String label) throws Exception
    {
        Displayable displayable = current();
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
        {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            // Labels must match exactly; the first match is used.
            if (command.getLabel().equals(label))
            {
                display().commandAction(command, displayable);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + displayable);
    }

    /** The player's own state, for what it shows only as drawing. */
    public static Object field(CanvasPlayer player, String name) throws Exception
    {
        Field field = CanvasPlayer.class.getDeclaredField(name);
        // The field is read by name, so renaming it in CanvasPlayer breaks the tests only when
        // they run.
        field.setAccessible(true);
        return field.get(player);
    }

    /** The colour that the player screen shows at x, y. */
    public static int pixel(CanvasPlayer player, int x, int y)
    {
        Image image = Image.createImage(player.getWidth(), player.getHeight());
        player.paint(image.getGraphics());
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so that results compare with 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    /** Opens the menu and chooses an item. */
    public static void menu(String item) throws Exception
    {
        press(7);
        choose(item);
        command("Выбрать");
    }

    /** Moves the selection with UP to the file at index. */
    public static void select(CanvasPlayer player, int index) throws Exception
    {
        // The index must be in the catalog, or this loop never ends.
        while (!field(player, "currentFile").equals(index))
            press(-Canvas.UP);
    }

    /** Types the text into the open input box and closes it with the command. */
    public static void input(String text, String command) throws Exception
    {
        ((TextField) ((Form) current()).get(0)).setString(text);
        command(command);
    }

    /** Waits for the catalog and gives it. */
    public static Vector catalog(CanvasPlayer player) throws Exception
    {
        // Waits up to 5 s for state 2, then gives the list whatever the state.
        for (int i = 0; i < 100 && !field(player, "state").equals(2); i++)
            Thread.sleep(50);
        return (Vector) field(player, "fileList");
    }
}
