import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Two-slot persistent store for ScheduleTable weather data, handling RMS I/O and download results.
public final class WeatherStore implements DataSink, Runnable
{
    // Total number of ScheduleTable pages tracked (one per city)
    private static int pageCount = 0x101;
    /**
     * Cleared by stop(). loadRecords checks it between records to end a load early.
     */
    public boolean running = true;
    // Current lifecycle state: 0=loading, 1=load failed, 2=loaded, 3=flushing
    private int state = 0;
    // Hashtable mapping city key String -> Integer page index
    private Hashtable keyIndex = null;
    private LifecycleListener listener;
    public long lastUpdate = 0L;
    // Monitor held by the worker's whole run; the load itself also holds this object's monitor
    private Integer lock = new Integer(0);
    public RecordStorePair store;
    // Background thread that loads records
    public Thread worker;
    // One ScheduleTable slot per city
    private ScheduleTable[] pages = null;

    // Allocates the page array and starts the background worker thread
    public WeatherStore()
    {
        // Allocate one slot per city
        pages = new ScheduleTable[pageCount];
        // Background worker loads records from storage
        worker = new Thread(this);
        // Loading starts as soon as the object is constructed. The state stays 0 until run
        // finishes.
        worker.start();
    }

    // Populates the key->page-index Hashtable from the current city list
    public final synchronized int buildIndex()
    {
        // Lazily allocate the index on first use
        if (keyIndex == null)
        {
            keyIndex = new Hashtable<>(pageCount);
        }
        // All registered cities
        Vector cities = AppSettings.INSTANCE.getCities();
        // The city list must have at least pageCount (257) entries. A duplicate key keeps the
        // later index.
        for (int index = 0; index < pageCount; index++)
        {
            String zip = new String(((ZoneInfo) cities.elementAt(index)).weatherKey);
            keyIndex.put(zip, new Integer(index));
        }
        return 0;
    }

    // Notifies the listener, writes all pages to storage and clears the index; -1 if the write failed
    public final synchronized int flush()
    {
        // Set first because writeRecords stores lastUpdate in the index-0 record.
        lastUpdate = System.currentTimeMillis();
        if (listener != null)
        {
            listener.onStop();
        }
        state = 3;
        // writeRecords reads keyIndex, so it must run before the index is cleared. The state is 3
        // while the write runs.
        int result = writeRecords();
        state = 2;
        keyIndex = null;
        return result;
    }

    // Shows a download-error dialog unless the error is the cancel marker exception
    public final int onError(int code, Exception ex)
    {
        // This is an identity check against the shared marker instance, so a cancel shows no
        // alert.
        if (ex != DownloadTask.cancelledException)
        {
            Alert alert = new Alert("Download failed", ex.getMessage(), null, AlertType.ERROR);
            Main.showScreen(alert);
        }
        return 0;
    }

    // Receives a downloaded weather record and stores it in the page array by its key
    public final int onDownloaded(byte[] data)
    {
        // Parsed weather record from the downloaded bytes
        ScheduleTable weather = new ScheduleTable(data);
        // City key used for the lookup
        String zip = new String(weather.data);
        Integer index;
        // Look up the page index for this key
        if (((index = (Integer) keyIndex.get(zip)) != null) && (index.intValue() != -1))
        {
            pages[index.intValue()] = weather;
            keyIndex.remove(zip);
        }
        return 0;
    }

    // Reads all records from the active RecordStore slot and populates the pages array
    public final int loadRecords()
            throws Exception
    {
        store = new RecordStorePair("weather0", "weather1");
        RecordStore rs = store.openActive();
        // Enumerates all records in the store
        RecordEnumeration recordEnum = null;
        try
        {
            // Page index decoded from the record header
            int index = 0;
            // Enumerate every record; respect the running flag for shutdown
            recordEnum = rs.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement() && running)
            {
                // Raw record bytes
                byte[] entry = recordEnum.nextRecord();
                // In-memory stream over the current record bytes
                ByteArrayInputStream in = new ByteArrayInputStream(entry);
                // Data stream wrapping the in-memory bytes
                DataInputStream input = new DataInputStream(in);
                // Each record is laid out as a short start index, then an 8-byte timestamp only
                // when the index is 0, then one or more pages back to back.
                index = input.readShort();
                if (index == 0)
                {
                    // First record carries the last-update timestamp
                    lastUpdate = input.readLong();
                }
                pages[index] = new ScheduleTable();
                pages[index].readFrom(input);
                index++;
                // Continue reading sequential pages until the record is exhausted
                while (in.available() > 0)
                {
                    pages[index] = new ScheduleTable();
                    pages[index].readFrom(input);
                    index++;
                }
                input.close();
                in.close();
            }
            rs.closeRecordStore();
            recordEnum.destroy();
            return 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            rs.closeRecordStore();
            if (recordEnum != null)
            {
                recordEnum.destroy();
            }
            // Rethrown so run() sets the state to 1 and calls onDestroy.
            throw e;
        }
    }

    // Writes all pages to the alternate RecordStore slot, then swaps slots
    public final synchronized int writeRecords()
    {
        RecordStore rs = null;
        try
        {
            // Page counter used inside the write loops
            int index = 0;
            // Output buffer reused for each record
            ByteArrayOutputStream bos = null;
            // Data stream wrapping the output buffer
            DataOutputStream dos = null;
            rs = store.reopenInactive();
            // keyIndex must be non-null here, so a flush has to follow buildIndex.
            if (!(keyIndex.isEmpty()))
            {
                // Pages still pending in keyIndex get a record built from their key
                Enumeration keys = keyIndex.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();
                    Integer idx;
                    int ii = idx = (Integer) keyIndex.get(key);
                    if (ii >= 0)
                    {
                        // A page whose download never arrived is rebuilt from its key alone.
                        pages[ii] = new ScheduleTable(key.getBytes(), null);
                    }
                }
            }
            bos = new ByteArrayOutputStream(1024);
            dos = new DataOutputStream(bos);
            index = 0;
            // All 257 slots must be non-null. Otherwise writeTo throws, the method returns -1 and
            // no swap happens.
            while (index < pageCount)
            {
                // Each record begins with a 2-byte page index
                dos.writeShort(index);
                if (index == 0)
                {
                    // First record carries the 8-byte update timestamp
                    dos.writeLong(lastUpdate);
                }
                pages[index].writeTo(dos);
                index++;
                // Pack consecutive pages into one record while it is at most 920 bytes
                while ((index < pageCount) && (bos.size() <= 920))
                {
                    pages[index].writeTo(dos);
                    index++;
                }
                // Commit the accumulated page data as one RMS record, then reset the buffer
                byte[] data = bos.toByteArray();
                rs.addRecord(data, 0, data.length);
                bos.reset();
            }
            dos.close();
            rs.closeRecordStore();
            // Swap the store pair's slots
            store.deleteActive();
            return 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e2)
            {
            }
            return -1;
        }
    }

    // Registers the single lifecycle listener and immediately delivers the current state
    public final synchronized boolean attach(LifecycleListener l)
    {
        // Only one listener at a time. A later attach returns false until detach is called.
        if (listener == null)
        {
            listener = l;
            // Replay the current lifecycle state to the newly attached listener
            switch (state)
            {
                // States map to callbacks as 0 to onStart, 1 to onDestroy, and 2 or 3 to onStop.
                case 0:
                    listener.onStart();
                    break;

                case 1:
                    listener.onDestroy();
                    break;

                case 2:
                case 3:
                    listener.onStop();
                    break;

                default:
                    break;
            }
            return true;
        }
        return false;
    }

    // Clears the listener reference
    public final synchronized void detach()
    {
        listener = null;
    }

    // Returns the ScheduleTable for the given page index, or null if there is no page array
    public final synchronized ScheduleTable getPage(int index)
    {
        if (pages == null)
        {
            return null;
        }
        // The index must be in 0..pageCount-1.
        return pages[index];
    }

    // Loads records from storage on first invocation, then calls stop()
    public final void run()
    {
        synchronized (lock)
        {
            // Loading happens only from the initial state, so a second run does not reload over
            // existing pages.
            if (state == 0)
            {
                try
                {
                    // Populate the pages array from storage. flush, getPage and attach wait for it;
                    // the listener is told outside this monitor.
                    synchronized (this)
                    {
                        loadRecords();
                        state = 2;
                    }
                    LifecycleListener l = listener;
                    if (l != null)
                    {
                        l.onStop();
                    }
                }
                catch (Exception e)
                {
                    state = 1;
                    if (listener != null)
                    {
                        listener.onDestroy();
                    }
                }
            }
        }
        stop();
    }

    // Signals the background thread to stop and joins it from a non-worker thread
    public final void stop()
    {
        synchronized (this)
        {
            running = false;
        }
        try
        {
            if (worker == null)
            {
                return;
            }
            // The worker cannot join itself, so when it stops itself it only drops the reference.
            if (worker == Thread.currentThread())
            {
                worker = null;
                return;
            }
            Thread t = worker;
            worker = null;
            // The join happens outside the monitor on this, so synchronized methods stay usable
            // while waiting.
            t.join();
        }
        catch (Exception e)
        {
        }
    }
}
