package lp;

import com.motorola.io.FileConnection;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoftPlayer
{
    public static PlayerListener owner;
    public static int moveStep = 20;
    public static int volumeStep = 5;

    private static Player player = null;
    private static VolumeControl volumecontrol = null;
    private static int volume = -1;
    private static boolean muted = false;
    private static String name;
    private static FileConnection connection = null;
    private static InputStream stream = null;

    public static String getName()
    {
        String result = "";
        if (player != null) 
        {
            // Drops the directory and the last extension: "/music/song.mp3" gives "song"; with no
            // slash, lastIndexOf gives -1, so the substring starts at 0.
            int i1 = name.lastIndexOf('/')+1;
            int i2;
            result = name.substring(i1);
            i2 = result.lastIndexOf('.');
            if (i2!=-1) result = result.substring(0, i2);
        }
        return result;
    }

    public static int getState()
    {
        // 0 is the same value as Player.CLOSED.
        if (player != null)
            return player.getState();
        else
            return 0;
    }

    public static int getMediaTime()
    {
        int result = 0;
        if (player != null)
            try
            {
                long position = player.getMediaTime();
                long max = player.getDuration();
                if (max != -1)
                {
                    // With a known duration, returns the remaining time as negative mmss: duration
                    // 200 s, position 50 s gives 150 s, m=2, s=30, result -230. Media times are in
                    // microseconds.
                    long value = (max-position)/1000000;
                    int m = (int) (value / 60);
                    int s = (int) (value - m*60);
                    result = -(m*100 + s);
                }
                else
                    result = (int) (position/1000000);
            }
            catch (Exception e) {}
        return result;
    }

    public static int getPercent()
    {
        // 50 is returned when there is no player or either time is unknown; otherwise 30 s into
        // 120 s gives 25.
        int result = 50;
        if (player != null)
            try
            {
                long position = player.getMediaTime();
                long max      = player.getDuration();
                if (max != -1 && position != -1)
                    result = (int) (position*100/max);
            }
            catch (Exception e) {}
        return result;
    }

    public static int getVolume()
    {
        // Reads the live control, not the level saved by destroyPlayer, so with no player it
        // reports 100.
        int result = 100;
        if (volumecontrol != null)
	        result = volumecontrol.getLevel();
        return result;
    }

    public static boolean isMuted()
    {
        boolean result = false;
        if (volumecontrol != null)
	        result = volumecontrol.isMuted();
        return result;
    }

    private static void move(int range)
    {
        if (player != null)
            try
            {
                long position = player.getMediaTime();
                long max      = player.getDuration();

                if (position != -1 && max != -1)
                {
                    // range is a step count: with moveStep 20 and a 100 s track, each call shifts
                    // 5 s; a negative range moves back.
                    position += max/range;
                    // Jumps landing at or before the start, or within one microsecond of the end,
                    // are dropped.
                    if (position<max-1 && position>0)
                        player.setMediaTime(position);
                }

            }
            catch (Exception e) {}
    }

    public static void moveForward()
    {
        move(moveStep);
    }

    public static void moveBack()
    {
        move(-moveStep);
    }

    public static void pause()
    {
	    // stop() returns a started player to PREFETCHED, which is the state play() requires, so
	    // pause and play alternate.
	    if (player != null && player.getState() == Player.STARTED)
            try
            {
                player.stop();
            }
            catch (MediaException e) {}
    }

    public static void play()
    {
        if (player != null && player.getState() == Player.PREFETCHED)
            try
            {
                player.start();
            }
            catch (MediaException e) {}
    }

    public static void stop()
    {
        destroyPlayer();
    }

    private static void volume(int value)
    {
	    if (volumecontrol != null)
        {
	        // Any volume change also unmutes; MMAPI clamps the new level to 0..100.
	        volumecontrol.setMute(false);
	        volumecontrol.setLevel(volumecontrol.getLevel() + value);
	    }
    }

    public static void volumeUp()
    {
        volume(volumeStep);
    }

    public static void volumeDown()
    {
        volume(-volumeStep);
    }

    public static void turnMute()
    {
	    if (volumecontrol != null)
            volumecontrol.setMute(!volumecontrol.isMuted());
    }

    public static void createPlayer(String _name)
    {
        // Tearing down first keeps one player at a time and saves its volume and mute for the new
        // one.
        destroyPlayer();

        name = _name;

        try
	    {
            System.out.println("createPlayer: file:/" + name);
            player = Manager.createPlayer("file:/" + name);
            player.realize();
            player.prefetch();
            volumecontrol = (VolumeControl) player.getControl("VolumeControl");
            // -1 means no level was saved yet, so the player keeps its own default.
            if (volume != -1) { volumecontrol.setLevel(volume); }
            volumecontrol.setMute(muted);
            player.addPlayerListener(owner);
            player.start();
        }
        catch (Exception e)
        {
            System.out.println("Can''t create player: " + e.getMessage());
            // Cleared before destroyPlayer so the saved volume and mute are not overwritten from
            // the failed control.
            volumecontrol = null;
            destroyPlayer();
            // The owner receives a null player with the event "error".
            owner.playerUpdate(null, "error", "");
        }
    }


    public static void createStreamPlayer(String _name)
    {
        destroyPlayer();

        name = _name;

        try
	    {
            System.out.println("(FileConnection)Connector.open: file://" + name);
            // The connection and stream stay open while the player reads them, and destroyPlayer
            // closes them.
            connection = (FileConnection)Connector.open("file://" + name);
            stream = connection.openInputStream();
            player = Manager.createPlayer(stream, getContentType(name));
            player.realize();
            player.prefetch();
            volumecontrol = (VolumeControl) player.getControl("VolumeControl");
            if (volume != -1) { volumecontrol.setLevel(volume); }
            volumecontrol.setMute(muted);
            player.addPlayerListener(owner);
            player.start();
        }
        catch (Exception e)
        {
            System.out.println("Can''t create player: " + e.getMessage());
            volumecontrol = null;
            destroyPlayer();
            owner.playerUpdate(null, "error", "");
        }
    }

    public static void destroyPlayer()
    {
	    if (volumecontrol != null)
        {
            try
            {
                // These saved values carry volume and mute over to the next player.
                muted = volumecontrol.isMuted();
                volume = volumecontrol.getLevel();
            }
            catch (Exception e)
            {
               volume = -1;
               muted = false;
            }

	        volumecontrol = null;
  	    }

	    if (player != null)
        {
  	        // Each step has its own try, so a failure in one still lets the later steps and the
  	        // stream and connection closing run.
  	        try { player.stop();       } catch (Exception e) {}
  	        try { player.deallocate(); } catch (Exception e) {}
  	        try { player.close();      } catch (Exception e) {}

            player = null;
        }

        if (stream != null)
        {
            try { stream.close();     } catch (Exception e) {}
            stream = null;
        }
        if (connection != null)
        {
            try { connection.close(); } catch (Exception e) {}
            connection = null;
        }
    }

    public static String getContentType(String name)
    {
        String result = "";

        // Matching is case-insensitive after trimming: " Track.Mp3 " gives "audio/mpeg"; an
        // unknown extension gives "".
        name = name.trim().toUpperCase();
        if (name.endsWith(".WAV")) result = "audio/x-wav";
        else if (name.endsWith(".MP3")) result = "audio/mpeg";
        else if (name.endsWith(".MID")) result = "audio/midi";
        else if (name.endsWith(".MIDI")) result = "audio/midi";
        else if (name.endsWith(".AMR")) result = "audio/amr";
        else if (name.endsWith(".IMY")) result = "audio/imy";

        return result;
    }
}
