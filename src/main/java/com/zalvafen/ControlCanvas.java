package com.zalvafen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * ControlCanvas - базовый для MIDP-приложений класс, обеспечивающий обработку 
 * ввода с клавиатуры и имеющий собственный таймер.
 */
public abstract class ControlCanvas
    extends Canvas
{
    /**
     * Период срабатывания таймера.
     */
    private static final int TIMER_INTERVAL = 250;
    /**
     * Время удержания клавиши, после которого она считается длительно нажатой (в мс).
     */
    private static final int WAIT_FOR_LONG = 500;
    /**
     * Структура таймера.
     */
    private Timer timer = new Timer();
    /**
     * Счётчик вызовов таймера.
     */
    private long counter = 0;
    /**
     * Код последней нажатой клавиши (0 - клавиша не нажата).
     */
    private int lastCode = 0;
    /**
     * Время последнего нажатия клавиши.
     */
    private long lastTimeMillis = 0;
    /**
     * Флаг: нажата ли клавиша в данный момент.
     */
    private boolean isPressed = false;
    /**
     * Флаг: удерживается ли клавиша длительное время.
     */
    private boolean isLongPressed = false;

    /**
     * Метод, вызываемый при срабатывании таймера.
     */
    protected abstract void onTimer();

    /**
     * Метод, вызываемый при нажатии на клавишу.
     */
    protected abstract void onKeyPress(int code);

    /**
     * Метод, вызываемый при непрерывном удержании клавиши.
     */
    protected abstract void onKeyRepeated(int code);

    /**
     * Метод, вызываемый при удержании клавиши в нажатом состоянии 
     * {@value #WAIT_FOR_LONG} мс.
     */
    protected abstract void onKeyLongPress(int code);

    /**
     * Конструктор - задаёт полноэкранный режим и запускает таймер.
     */
    public ControlCanvas()
    {
        // Full-screen mode is set before the timer starts, so the first tick already sees the
        // final canvas size.
        super();
        setFullScreenMode(true);
        // The first tick fires TIMER_INTERVAL ms after construction, then every TIMER_INTERVAL ms
        // on the Timer thread, not the UI event thread. schedule() and the subclass callbacks
        // therefore run on that thread.
        timer.scheduleAtFixedRate(new ControlCanvasTimerTask(this),
                                  TIMER_INTERVAL, TIMER_INTERVAL);
    }

    /**
     * Обработчик нажатия на клавишу - запоминает код и время нажатия.
     * @param code код.
     */
    protected synchronized void keyPressed(int code)
    {
        // A new press replaces any key still recorded. Only one key is tracked at a time.
        lastCode = code;
        lastTimeMillis = System.currentTimeMillis();
        isPressed = true;
        // This is cleared so a new press can raise onKeyLongPress again, even if the previous key
        // was released during its long phase.
        isLongPressed = false;
    }

    /**
     * Обработчик отпускания клавиши - вызывает {@link #onKeyPress(int)}
     * (распознавание короткого нажатия).
     * @param code код.
     */
    protected synchronized void keyReleased(int code)
    {
        // A short press is reported only on release, and only if no long press was reported for
        // it. A release with no recorded press raises nothing.
        if (isPressed && !isLongPressed)
            onKeyPress(lastCode);
        lastCode = 0;
        isPressed = false;
        isLongPressed = false;
    }

    /**
     * Запуск события таймера -
     * распознавание длительного нажатия и вызов {@link #onTimer()}.
     */
    protected synchronized void schedule()
    {
        // This increases on every tick, whether or not a key is held.
        counter++;

        // Code 0 means no key. Long presses are checked only on ticks, so with 250 ms ticks and a
        // 500 ms threshold the long press fires between 500 and 750 ms after the press.
        if (lastCode != 0 &&
            (System.currentTimeMillis() - lastTimeMillis) >= WAIT_FOR_LONG)
        {
            // The first qualifying tick raises onKeyLongPress once. Each later tick while the key
            // is held raises onKeyRepeated, about 4 times per second.
            if (!isLongPressed)
            {
                onKeyLongPress(lastCode);
                isLongPressed = true;
            }
            else
                onKeyRepeated(lastCode);
        }

        // This is called on every tick, after key handling.
        onTimer();
    }

    /**
     * Получение текущего значения счётчика таймера.
     * @return значение счётчика.
     */
    public long getCounter()
    {
        return counter;
    }

    /**
     * Вспомогательный класс - таймер.
     */
    private static class ControlCanvasTimerTask
        extends TimerTask
    {
        /**
         * Констуктор.
         * @param canvas экземпляр класса-владельца таймера.
         */
        protected ControlCanvasTimerTask(ControlCanvas canvas)
        {
            this.canvas = canvas;
        }

        /**
         * Событие таймера - вызов {@link com.zalvafen.ControlCanvas#schedule()}.
         */
        public void run()
        {
            // This is forwarded to the owner's schedule() on the timer thread.
            canvas.schedule();
        }

        private final ControlCanvas canvas;
    }
}
