/*
 * Reports the device default zone's offset minus the offset of an internal CustomTimeZone, while
 * daylight queries go straight to that internal zone. setAltZone loads another zone's settings
 * into it.
 */
import java.util.TimeZone;

/**
 * TimeZone whose offset is the device default offset minus the
 * offset of a CustomTimeZone.
 */
public final class AltTimeZone
        extends TimeZone
{
    private CustomTimeZone altZone = new CustomTimeZone( 0, "ALT GMT" );

    public AltTimeZone() { }

    public final int getOffset( int em, int year, int month, int date, int day, int millis )
    {
        return TimeZone.getDefault().getOffset( em, year, month, date, day, millis ) 
                - altZone.getOffset( em, year, month, date, day, millis );
    }

    public final synchronized void setAltZone(CustomTimeZone tz)
    {
        altZone.copyFrom(tz);
    }

    public final int getRawOffset()
    {
        return TimeZone.getDefault().getRawOffset() - altZone.getRawOffset();
    }

    public final boolean useDaylightTime()
    {
        return altZone.useDst;
    }

    public final void setRawOffset( int offsetMs )
    {
        // Storing default minus the given value makes getRawOffset return it again while the
        // default is unchanged: with default D and argument X, the internal zone holds D−X and
        // getRawOffset returns D−(D−X) = X.
        altZone.setRawOffset( TimeZone.getDefault().getRawOffset() - offsetMs );
    }

    public final boolean inDaylightTime( java.util.Date date )
    {
        return altZone.inDaylightTime( date );
    }

    public final String getID()
    {
        // The ID is fixed and does not follow the offset.
        return "Mm GMT";
    }
}
