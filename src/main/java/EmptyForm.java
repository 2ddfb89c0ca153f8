/*
 * An untitled form with no items whose command handler does nothing. It also carries a static
 * splashShown flag that starts false.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * An empty form that ignores all commands.
 */
public final class EmptyForm
        extends Form implements CommandListener
{
    public static boolean splashShown;

    public EmptyForm()
    {
        super("");
    }

    /**
     * Any command delivered here is dropped.
     */
    public final void commandAction(Command c, Displayable d)
    {
    }

    static
    {
        splashShown = false;
    }
}
