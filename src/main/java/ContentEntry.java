import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A currency read from a data stream: its code as the label, the country and currency names
 * and its rate.
 */
public final class ContentEntry implements ItemComparator
{
    public static final  ContentEntry instance;
    public String label;
    private byte[] currencyBytes, countryBytes;
    public  HighAccuracy rate;

    /**
     * key is raw country name bytes and item is an entry. A null entry returns -1.
     */
    public final int compare(Object key, Object item)
    {
        ContentEntry givenEntry = (ContentEntry) item;
        byte[] countryBytes = (byte[]) key;
        if (givenEntry == null)
            return -1;            
        return AppSettings.compareIgnoreCase(countryBytes,
                                      givenEntry.countryBytes, true);
    }

    /**
     * Requires rate to be set by readFields or setRate.
     */
    public final String getRateString()
    {
        return rate.toString();
    }

    public final void setRate(byte[] rateBytes)
    {
        rate = HighAccuracy.fromBytes(rateBytes);
    }

    public final String toString()
    {
        // The extra 5 covers ", ", " (" and ")".
        StringBuffer buff = new StringBuffer(countryBytes.length + 
                currencyBytes.length + label.length()+5);
        buff.append(new String(countryBytes));
        buff.append(", ");
        buff.append(new String(currencyBytes));
        buff.append(" (");
        buff.append(label);
        buff.append(')');
        return buff.toString();
    }

    /**
     * End of stream during a read gives null instead of a partly filled entry. Other IOExceptions
     * propagate.
     */
    public final static ContentEntry read( DataInputStream dataIn ) throws Exception
    {
        ContentEntry entry = new ContentEntry();
        try
        {
            entry.readFields( dataIn );
        }
        catch ( EOFException err )
        {
            entry = null;
        }
        return entry;
    }

    /**
     * Field order on the stream is label, currency bytes, rate bytes, then country bytes. The
     * writer must use the same order.
     */
    public final void readFields( DataInputStream in ) throws IOException
    {
        label = in.readUTF();
        currencyBytes = AppSettings.readByteArray( in );
        rate = HighAccuracy.fromBytes(AppSettings.readByteArray( in ));
        countryBytes = AppSettings.readByteArray( in );
    }

    static
    {
        instance = new ContentEntry();

    }
}
