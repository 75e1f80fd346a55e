/*
 * Shows a message or an editable text field as a form, with Ok and/or Cancel commands chosen by
 * style, and reports which command was chosen. Building the form also displays it: the constructor
 * records the screen that was current, then replaces it. On a command, commandAction puts the
 * recorded screen back and passes the index, IDOK or IDCANCEL, and the edited text to the
 * callback. showMessageBox is the read-only shortcut.
 */
package com.zalvafen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class MessageBox
    extends Form
    implements CommandListener
{
    /**
     * Capacity of the text field in edit mode; MIDP's TextField rejects initial text longer than
     * this.
     */
    public static int MAX_LENGTH = 255;

    /**
     * Style values pick the commands in the switch below; any other value adds no command.
     */
    public static final int MB_OK       =  0x00;
    public static final int MB_CANCEL   =  0x01;
    public static final int MB_OKCANCEL =  0x02;

    /**
     * Result codes passed to the callback, separate from the style values.
     */
    public static final int IDOK     = 1;
    public static final int IDCANCEL = 2;

    private Display   display;
    private MessageBoxCallback parent;
    private String    text;
    private int       style;
    private Command   commandOk     = new Command("Ok",     Command.OK,     0);
    private Command   commandCancel = new Command("Отмена", Command.CANCEL, 1);
    private TextField edit;
    private Displayable saveDisplayable;
    private int index;

    public static void showMessageBox(int index, Display _parent,
                                      MessageBoxCallback _parent_proc, 
                                      String _title, String _text, 
                                      int _style)
    {
        // The instance is not kept; the display and the listener registration keep it reachable.
        new MessageBox(index, _parent, _parent_proc, _title, _text, _style, false);
    }

    public MessageBox(int index, Display _display,
                      MessageBoxCallback _parent, String _title, String _text,
                      int _style, boolean _edit)
    {
        super(_title);

        this.index   = index;
        this.display = _display;
        this.parent  = _parent;
        this.text    = _text;
        this.style   = _style;

        if (_edit)
        {
             edit = new TextField(null, _text, MAX_LENGTH, TextField.ANY);
             append(edit);
        }
        else
        {
            edit = null;
            append(text);
        }

        switch (style)
	    {
            case MB_OK: addCommand(commandOk); break;
	        case MB_CANCEL: addCommand(commandCancel); break;
	        case MB_OKCANCEL:
	            addCommand(commandCancel);
	            addCommand(commandOk);
	            break;
	    }

	    setCommandListener(this);

	    // Read before setCurrent(this), so it holds the screen shown before the box.
	    saveDisplayable = display.getCurrent();
        display.setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Restored before the callback runs, so a callback that sets its own screen wins.
        display.setCurrent(saveDisplayable);

        // Stays empty for a read-only box, so the callback always gets a non-null string.
        String result = "";
        if (edit != null) result = edit.getString();

        // Commands are matched by identity against this instance's own two commands.
        if (command == commandOk)
            parent.MessageBoxCallbackProc(index, MessageBox.IDOK, result);
        else if (command == commandCancel)
            parent.MessageBoxCallbackProc(index, MessageBox.IDCANCEL, result);
    }
}
