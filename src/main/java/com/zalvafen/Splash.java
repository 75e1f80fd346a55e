/*
 * Full-screen canvas that paints header lines from the top and footer lines up from the bottom,
 * then hands the display to the next screen. Set the public fields before show. show schedules
 * close after splashTime milliseconds, and a key press can call close earlier when canCancel is
 * set. close cancels the timer and makes the next screen current.
 */
package com.zalvafen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Splash - заставка: строки заголовка вверху и подвала внизу экрана. Через
 * {@link #splashTime} мс (или по нажатию клавиши, если {@link #canCancel})
 * показывает следующий экран.
 */
public class Splash
    extends Canvas
{
    /**
     * Delay in milliseconds between show and the timer's close.
     */
    public int splashTime = 2500;
    /**
     * While false, key presses are ignored and only the timer ends the splash.
     */
    public boolean canCancel = false;
    /**
     * Colours are 0x00RRGGBB values passed to Graphics.setColor.
     */
    public int backgroundColor = 0x00FFFFFF;
    public int textColor = 0x00000000;
    /**
     * Empty arrays let paint loop without null checks.
     */
    public String textHeader[] = {};
    public String textFooter[] = {};

    private Display display;
    private Displayable next;
    /**
     * One timer per splash. close cancels it so that a pending task does not switch screens after
     * a key has already done so.
     */
    private Timer timer = new Timer();

    public Splash(Display _display, Displayable _next)
    {
        display = _display;
        next = _next;
        setFullScreenMode(true);
    }

    /**
     * Показывает заставку и запускает таймер её закрытия.
     */
    public void show()
    {
        display.setCurrent(this);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                close();
            }
        }, splashTime);
    }

    private void close()
    {
        timer.cancel();
        display.setCurrent(next);
    }

    protected void keyPressed(int code)
    {
        if (canCancel)
            close();
    }

    protected void paint(Graphics g)
    {
        // Lines are spaced by the height of the default font.
        int height = Font.getDefaultFont().getHeight();

        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(textColor);
        for (int i = 0; i < textHeader.length; i++)
            g.drawString(textHeader[i], getWidth() / 2, 4 + i * height,
                         Graphics.TOP | Graphics.HCENTER);
        // Footer lines are stacked above a 4-pixel margin. With two lines, a font 16 high and a
        // 220-pixel screen, the tops are at 220-4-32=184 and 200, so the last line ends at 216.
        for (int i = 0; i < textFooter.length; i++)
            g.drawString(textFooter[i], getWidth() / 2,
                         getHeight() - 4 - (textFooter.length - i) * height,
                         Graphics.TOP | Graphics.HCENTER);
    }
}
