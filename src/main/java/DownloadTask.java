import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// A generic HTTP GET task that fetches a URL with a custom DataSink
// to process the response body. Reports progress via the
// Callback interface.
public final class DownloadTask extends Thread
{
    public String url;
    private int responseCode = 0;
    public boolean cancelRequested = false;
    private HttpConnection c;
    private ChunkReader input;
    private DataSink sink;
    private Callback listener;
    /**
     * One shared instance is thrown for every cancellation.
     */
    public final static InterruptedIOException cancelledException
            = new InterruptedIOException( "IO Canceled" );

    public DownloadTask( DataSink s, Callback l )
    {
        this.sink = s;
        this.listener = l;
    }
    
    /**
     * Does not interrupt the thread itself. It sets the flag and closes the connection so a
     * blocked read fails. Errors from close are ignored.
     */
    public final void interrupt()
    {
        cancelRequested = true;
        // force the http connection to be cancelled immediately
        try 
        {
            if ( c != null )
                c.close();
        }
        catch (Exception e) {}
    }

    public final void checkCancelled() throws InterruptedIOException
    {
        // The flag is cleared when thrown, so one request cancels only once.
        if ( cancelRequested )
        {
            cancelRequested = false;
            throw cancelledException;
        }
    }

    public final void connect() throws Exception
    {
        InputStream in = null;

        listener.onProgress("Connecting...", 0, 1);
        checkCancelled();
        // url must be set before the task starts.
        c = openConnection( url, Connector.READ );
        in = c.openInputStream();
        input = new ChunkReader( in, 512 );
    }

    public final void download() throws Exception
    {
        byte[] record;
        int streamProgress = 0;
        long size = 0;
        int j = 0;
        int k;

        // find the document length to indicate progress
        size = c.getLength();
        sink.buildIndex();
        // If available, the size is used, elsewhere a constant has
        // to be used, since size is the maximum value for the progress
        if ( size < 0 )
        {
            // The progress maximum when the length is unknown.
            size = 1000L; // used when size is -1
        }
        do
        {
            // Progress is reported on every fourth line: j values 0, 4, 8 and so on.
            if ( ( j++ & 3 ) == 0 )
            {
                listener.onProgress("Downloading...", streamProgress, (int) size);
            }
            // check whether the user decided to cancel the transfer
            checkCancelled();
            record = input.readLine();
            if ( record != null )
            {
                k = record.length;
                // Newline bytes are not counted, so the total can stay below the content length.
                streamProgress += k;                
                sink.onDownloaded( record );
            }
        } while ( record != null );

        listener.onProgress("Saving...", streamProgress, (int) size);
        if ( sink.flush() != 0 )
        {
            throw new IOException( "Saving failed" );
        }
        // Forces the final progress to the maximum.
        listener.onProgress("Saving...", (int) size, (int) size);
        // onDone is called on both the success and failure paths.
        listener.onDone();
    }

    // opens an HTTP connection and fails unless the response code is 200
    public final HttpConnection openConnection(String url, int type) throws Exception
    {
        HttpConnection c = null;
        try
        {
            // The third argument asks for timeout exceptions.
            c = (HttpConnection) Connector.open( url, type, true );
            c.setRequestProperty( "User-Agent", AppSettings.getString(118) );
            try
            {
                // If the response code cannot be read, it is treated as 200.
                responseCode = c.getResponseCode();
            }
            catch ( Exception handled )
            {
                responseCode = HttpConnection.HTTP_OK;
            }

            if ( responseCode != HttpConnection.HTTP_OK )
            {
                String s;
                switch ( responseCode )
                {
                    case HttpConnection.HTTP_NOT_FOUND:
                        s = new StringBuffer("Error : HTTP Not Found(").append( HttpConnection.HTTP_NOT_FOUND ).
                                append( ") : ").append( url ).toString();
                        break;
                    case HttpConnection.HTTP_UNAUTHORIZED:
                        s = "Your subscription has expired, Please contact support at subscriptions@vendor.example to re-new your subscription";
                        break;
                    default:
                        s = new StringBuffer("Error Opening connection (").append(
                                responseCode).append(")").toString();
                }
                throw new IOException( s );
            }
            return c;
        }
        catch ( Exception e )
        {
            // The connection is closed on any failure before rethrowing. The field c is only set
            // after this returns.
            if ( c != null )
                c.close();
            throw e;
        }
    }

    public final void run()
    {
        try
        {
            listener.onStatus("Connecting...");
            connect();
            download();
        }
        catch ( Exception err )
        {
            // The error goes to the sink with the last response code, which is 0 if none was read.
            // A cancellation arrives here too.
            sink.onError( responseCode, err );
            listener.onDone();
        }
        // final cleanup
        try
        {
            input.close();
            input = null;
        }
        catch (Exception ign) {}
        try
        {
            if ( c != null )
            {
                c.close();
                c = null;
            }
        }
        catch (Exception ign) {}
    }
}
