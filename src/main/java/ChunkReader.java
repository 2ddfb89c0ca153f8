import java.io.InputStream;

/**
 * Reads newline-delimited records from an InputStream through
 * a fixed-size buffer.
 */
public final class ChunkReader
{
    private byte[] buffer = null;
    private byte[] lineBuffer = new byte[100];
    public int pos;
    public int len;
    public InputStream stream;

    public ChunkReader( InputStream strm, int size )
    {
        // initialization
        stream = null;
        pos = 0;
        len = 0;
        stream = strm;
        buffer = new byte[size];
    }

    public final void fill() throws Exception
    {
        pos = 0;
        len = stream.read( buffer );
    }

    /**
     * Returns one line without its '\n' byte, or null at end of stream; the last line needs no
     * '\n'. '\r' bytes are kept. A line may span several buffer refills.
     */
    public final byte[] readLine() throws Exception
    {
        int newLinePos;
        int copyLength;
        int lineLength = 0;
        do
        {
            // fill the buffer from input stream
            if ( pos == len )
            {
                fill();
            }
            // return null if nothing else was read; a last line without '\n' ends here
            if ( len == -1 )
            {
                if ( lineLength == 0 )
                {
                    return null;
                }
                break;
            }
            newLinePos = findNewline();
            // copy the bytes read so far into lineBuffer
            if ( newLinePos == -1 )
            {
                // no newline, copy the rest of the buffer
                copyLength = len - pos;
                ensureLineCapacity( lineLength + copyLength );
                System.arraycopy( buffer, pos, lineBuffer, lineLength, copyLength );
                lineLength += copyLength;
                pos = len;
            }
            else
            {
                // found newline
                copyLength = newLinePos - pos;
                ensureLineCapacity( lineLength + copyLength );
                System.arraycopy( buffer, pos, lineBuffer, lineLength, copyLength );
                lineLength += copyLength;
                // Skips the newline so the next call starts after it.
                pos = newLinePos + 1;
            }
        } while ( newLinePos == -1 );
        // Returns an exactly sized copy, because lineBuffer is reused by the next call.
        byte[] toReturn = new byte[lineLength];
        System.arraycopy( lineBuffer, 0, toReturn, 0, lineLength );
        return toReturn;
    }

    private final void ensureLineCapacity( int needed )
    {
        if ( needed > lineBuffer.length )
        {
            // Grows to at least double the size. For example, from 100 a need of 130 gives 200,
            // and a need of 450 gives 450.
            byte[] bigger = new byte[Math.max( needed, lineBuffer.length << 1 )];
            System.arraycopy( lineBuffer, 0, bigger, 0, lineBuffer.length );
            lineBuffer = bigger;
        }
    }

    private final int findNewline()
    {
        for ( int j = pos; j < len; ++j )
        {
            // Byte 10 is '\n'.
            if ( buffer[j] == 10 )
            {
                return j;
            }
        }
        return -1;
    }

    /**
     * Can be called repeatedly: the stream is dropped after the first close.
     */
    public final void close() throws Exception
    {
        if ( stream != null )
        {
            stream.close();
            stream = null;
        }
    }
}
