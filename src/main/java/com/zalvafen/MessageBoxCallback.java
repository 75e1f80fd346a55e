package com.zalvafen;

/**
 * MessageBoxCallback - получатель результата {@link MessageBox}.
 */
public interface MessageBoxCallback
{
    /**
     * Вызывается при закрытии окна командой Ok или Отмена.
     * @param index номер окна, заданный при его создании.
     * @param command {@link MessageBox#IDOK} или {@link MessageBox#IDCANCEL}.
     * @param result введённый текст (пустая строка, если поля ввода нет).
     */
    void MessageBoxCallbackProc(int index, int command, String result);
}
