package lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvafen.Splash;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest
{
    @Test
    public void startShowsSplashThenCatalogOfDefaultTypeInBothFolders() throws Exception
    {
        // The default type is mp3 and matches regardless of case, so two.MP3 is listed and
        // tune.mid is not.
        Phone.files("a/mobile/audio/one.mp3", "a/mobile/audio/tune.mid", "b/mobile/audio/two.MP3");
        // Starting directly, not through Phone.start, lets the splash be seen before the player
        // screen.
        Headless.main(new String[] {"--usesystemclassloader", "lp.LightPlayer"});
        assertTrue(Phone.waitFor(Splash.class) instanceof Splash);
        CanvasPlayer player = (CanvasPlayer) Phone.waitFor(CanvasPlayer.class);
        assertEquals(Arrays.asList("/a/mobile/audio/one.mp3", "/b/mobile/audio/two.MP3"),
                     Phone.catalog(player));

        // An incoming call, a ring or a notice keeps the menu, and the next start shows it again.
        LightPlayer midlet = (LightPlayer) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 3; i++)
        {
            Phone.press(7);
            Displayable menu = Phone.current();
            // These calls stand in for the phone's call events; startApp then resumes as the phone
            // would.
            if (i == 0) midlet.received(1);
            if (i == 1) midlet.ring();
            if (i == 2) midlet.notice("sms");
            Phone.command("Закрыть");
            MIDletBridge.getMIDletAccess().startApp();
            Thread.sleep(100);
            assertSame(menu, Phone.current());
            Phone.command("Закрыть");
        }

        // With no file of the types, the catalog is empty and says so; deleting changes nothing.
        Phone.files();
        player = Phone.restart();
        assertEquals(0, Phone.catalog(player).size());
        assertEquals("Каталог пуст", Phone.field(player, "tickerText"));
        Phone.press(7);
        Phone.choose("Удалить");
        Phone.command("Выбрать");
        // Deleting from an empty catalog stays on the player screen.
        assertSame(player, Phone.current());
        // With no skin folder, the skin menu offers the two built-in skins.
        Phone.menu("Оболочка");
        assertEquals(2, ((List) Phone.current()).size());
    }
}
