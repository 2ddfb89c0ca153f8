import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * An entry read from a data stream: a label, two byte strings
 * and a checksum.
 */
public final class ContentEntry implements ItemComparator
{
    public static final  ContentEntry instance;
    public String label;
    private byte[] authorBytes, nameBytes;
    public  HighAccuracy checksum;

    /**
     * key is raw name bytes and item is an entry. A null entry returns -1.
     */
    public final int compare(Object key, Object item)
    {
        ContentEntry givenEntry = (ContentEntry) item;
        byte[] nameBytes = (byte[]) key;
        if (givenEntry == null)
            return -1;            
        return AppSettings.compareIgnoreCase(nameBytes,
                                      givenEntry.nameBytes, true);
    }

    /**
     * Requires checksum to be set by readFields or setChecksum.
     */
    public final String getChecksumString()
    {
        return checksum.toString();
    }

    public final void setChecksum(byte[] cSum)
    {
        checksum = HighAccuracy.fromBytes(cSum);
    }

    public final String toString()
    {
        // The extra 5 covers ", ", " (" and ")".
        StringBuffer buff = new StringBuffer(nameBytes.length + 
                authorBytes.length + label.length()+5);
        buff.append(new String(nameBytes));
        buff.append(", ");
        buff.append(new String(authorBytes));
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
     * Field order on the stream is label, author bytes, checksum bytes, then name bytes. The
     * writer must use the same order.
     */
    public final void readFields( DataInputStream in ) throws IOException
    {
        label = in.readUTF();
        authorBytes = AppSettings.readByteArray( in );
        checksum = HighAccuracy.fromBytes(AppSettings.readByteArray( in ));
        nameBytes = AppSettings.readByteArray( in );
    }

    static
    {
        instance = new ContentEntry();

    }
}
