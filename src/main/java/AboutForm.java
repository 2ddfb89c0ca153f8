/*
 * Builds an About form that shows a logo, when the image loads, above a text item. The constructor
 * only lays out the items. updateInfo must run before the form is useful, because it adds the
 * commands, fills the text and registers the form as its own command listener. When isOverLimit
 * returns true, the text is a template whose %x is replaced by a remaining count, and an OK
 * command leads to the engine screen; otherwise a fixed string is shown. Exit quits in both cases.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

/**
 * The About screen. Shows the logo and either the remaining count
 * or a fixed message.
 */
public final class AboutForm
        extends Form implements CommandListener
{
    public static boolean aboutShown = false;
    private static String logoName = "logo_transparent";

    public StringItem infoItem = new StringItem( "", "" );    
    public Command   okCommand = new Command( AppSettings.getString( 132 ), Command.OK, 1 ),
                    exitCommand = new Command( AppSettings.getString( 133 ), Command.OK, 1 );
    private Image logo;

    public AboutForm()
    {
        super("");
        Command aboutCommand 
            = new Command( AppSettings.getString( 123 ), Command.OK, 1 ),
                settingsCommand = new Command( AppSettings.getString( 34 ), Command.CANCEL, 1 );
        logo = AppSettings.loadImage(logoName);
        // With no image, only infoItem is appended.
        if ( logo != null )
        {
            ImageItem i = new ImageItem( "", logo, ImageItem.LAYOUT_NEWLINE_AFTER |
                    ImageItem.LAYOUT_CENTER, null );
            append( i );
        }
        append(infoItem);
    }

    public final void updateInfo()
    {
        String msg = null;
        // In MIDP, adding a command that is already on the screen has no effect, so repeated calls
        // do not duplicate Exit or OK.
        addCommand(exitCommand);
        if (AppSettings.INSTANCE.isOverLimit(AppSettings.INSTANCE.rangeLow,
                                             AppSettings.INSTANCE.rangeHigh))
        {
            addCommand(okCommand);
            // the text holds a %x placeholder for the remaining count
            String template = new StringBuffer("\n").append(AppSettings.getString(134)).toString();
            // The template must contain %x, because substring needs pos >= 0. For example "\nLeft:
            // %x runs" becomes "\nLeft: " + "5" + " runs".
            int pos = template.indexOf("%x");
            msg = template.substring(0, pos);
            // When rangeLow is 1 the count is rangeHigh minus daysElapsed, with no floor at zero.
            // Otherwise it is the runs left, clamped at 0, so rangeHigh 10 and launchCount 12 show
            // 0.
            if (AppSettings.INSTANCE.rangeLow == 1)
                msg = new StringBuffer(String.valueOf(msg)).append(
                        String.valueOf(AppSettings.INSTANCE.rangeHigh - AppSettings.INSTANCE.daysElapsed)).toString();
            else
            {
                int runsLeft = AppSettings.INSTANCE.rangeHigh - AppSettings.INSTANCE.launchCount;
                if (runsLeft < 0) runsLeft = 0;
                msg = new StringBuffer(String.valueOf(msg)).append(
                        String.valueOf(runsLeft)).toString();
            }
            // pos + 2 skips the two characters of %x.
            msg = new StringBuffer(String.valueOf(msg)).append(template.substring(pos + 2)).toString();
        }
        else
        {
            msg = AppSettings.getString(140);
        }
        infoItem.setText(msg);
        // Commands do nothing until this line has run once.
        setCommandListener(this);
    }
    
    public final void commandAction(Command c, Displayable d)
    {
        if (c == okCommand)
            Main.showScreen(Main.getEngine());
        else if (c == exitCommand)
            Main.quit();
    }
}
