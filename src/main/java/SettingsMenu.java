/*
 * Runs a two-level settings menu built from lcdui lists. show builds the top list and remembers
 * the screen to return to. Choosing an entry opens an exclusive list of choices, preselected from
 * the current AppSettings value. Confirming a choice writes it to AppSettings and marks the visit
 * changed. Confirming or backing out both return to the top list with the same entry selected.
 * Leaving the top list saves preferences only if something was confirmed, then shows the
 * remembered screen. menuIndex carries the open option from showOptions to commandAction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Settings menu: a list of options, each of which opens a list of
 * choices. Changes are saved when the menu is left.
 */
public final class SettingsMenu implements CommandListener
{
    private List mainList;
    private List optionsList;
    /**
     * Top-level labels, also used as titles for the option lists, indexed by menuIndex.
     */
    private String[] menuItems = AppSettings.INSTANCE.getStrings( 106, 109 );
    private Displayable previous;
    private int menuIndex;
    private boolean changed;
    private final Command selectOptionCommand
            = new Command( AppSettings.getString( 33 ), Command.OK, 0 ),
                         backOptionCommand 
            = new Command( AppSettings.getString( 36 ), Command.BACK, 1 ),
                         selectMenuCommand
            = new Command( AppSettings.getString( 35 ), Command.OK, 0 ),
                         backMenuCommand 
            = new Command( AppSettings.getString( 36 ), Command.BACK, 1 );

    public SettingsMenu()
    {
    }

    public final void show(Displayable prev)
    {
        previous = prev;
        // changed is reset on every visit, so each visit saves only its own edits.
        changed = false;
        mainList = new List( AppSettings.getString( 17 ), 
                                List.IMPLICIT, menuItems, null );
        mainList.addCommand( selectMenuCommand );
        mainList.addCommand( backMenuCommand );
        mainList.setCommandListener( this );

        Main.showScreen( mainList );
    }

    private synchronized void showOptions(int select)
    {
        menuIndex = select;

        String[] items;
        int index;
        // Each case pairs a range of choice strings with the current value to preselect. Index 0
        // and any unknown index fall to the time-format list.
        switch ( select )
        {
            case 1:
                items = AppSettings.INSTANCE.getStrings( 23, 27 );
                index = AppSettings.INSTANCE.dateFormat;
                break;
            case 2:
                items = AppSettings.INSTANCE.getStrings( 49, 50 );
                // true maps to choice 1, matching the write-back in commandAction.
                index = AppSettings.INSTANCE.celsius ? 1 : 0;
                break;
            case 3:
                items = AppSettings.INSTANCE.getStrings( 99, 101 );
                index = AppSettings.INSTANCE.numberFormat;
                break;
            default:
                items = AppSettings.INSTANCE.getStrings( 18, 22 );
                // An out-of-range select resets menuIndex to 0. The title lookup and the later
                // commandAction then both treat the list as the time option; for example select 7
                // opens and edits the time format.
                menuIndex = 0;
                index = AppSettings.INSTANCE.timeFormat;
                break;            
        }
        optionsList = new List( menuItems[menuIndex],
                List.EXCLUSIVE, items, null );
        // The stored setting must lie within the list's range, because lcdui's setSelectedIndex
        // throws IndexOutOfBoundsException otherwise.
        optionsList.setSelectedIndex( index, true );
        optionsList.addCommand( selectOptionCommand );
        optionsList.addCommand( backOptionCommand );
        optionsList.setCommandListener( this );
        Main.showScreen(optionsList);
    }

    public final void commandAction( Command c, Displayable d )
    {
        // Every command on the options list is handled here, back included; only select and OK
        // write a value.
        if ( optionsList == d )
        {
            if ( ( c == selectOptionCommand ) || ( c == List.SELECT_COMMAND ) )
            {
                // This is set even when the same value is chosen again, which still triggers a
                // save on exit.
                changed = true;
                switch ( menuIndex )
                {
                    case 0:
                        AppSettings.INSTANCE.setTimeFormat( optionsList.getSelectedIndex() );
                        break;
                    case 1:
                        AppSettings.INSTANCE.setDateFormat( optionsList.getSelectedIndex() );
                        break;
                    case 2:
                        AppSettings.INSTANCE.celsius = optionsList.getSelectedIndex() == 1;
                        break;
                    case 3:
                        AppSettings.INSTANCE.setNumberFormat( optionsList.getSelectedIndex() );
                        break;
                    default:
                        break;
                }
            }
            // Restores the highlight on the entry just visited.
            mainList.setSelectedIndex( menuIndex, true );
            Main.showScreen( mainList );
        }
        else if ( ( c == selectMenuCommand ) || ( c == List.SELECT_COMMAND ) )
        {
            showOptions( mainList.getSelectedIndex() );
        }
        else // leaving the menu: save if anything changed
        {
            // Any other command on the top list, such as back, leaves the menu.
            if ( changed )
            {
                AppSettings.INSTANCE.savePrefs();
            }
            Main.showScreen( previous );
        }
    }    
}
