/*
 * Keeps a SortedVector of ContentEntry objects and their rates. The constructor parses the bundled
 * "/Currency.data" on the calling thread, and a worker thread then overlays the saved rates from
 * the active record store. A LifecycleListener learns the outcome through onStart, onStop or
 * onDestroy. Downloads follow a fixed order: buildIndex maps labels to positions, then
 * onDownloaded applies each line, then flush writes every rate to the inactive store and deletes
 * the active one. The running flag cuts the parse loops short, and stop waits for the worker to
 * finish.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Loads entries from a bundled resource and from a pair of record stores
// (RecordStorePair), applies downloaded updates and saves them back.
public final class WeatherLoader implements DataSink, Runnable {

    /* Initial state, loading in progress */
    private static final int STATE_LOADING = 0;
    /* Loading failed */
    private static final int STATE_FAILED = 1;
    /* Records loaded */
    private static final int STATE_READY = 2;
    /* Saving records in progress */
    private static final int STATE_SYNCING = 3;

    /* Number of entries */
    private static int recordCount = 152;

    /**
     * Only run takes this monitor, separate from the object's own monitor held during readRecords.
     */
    private Integer lock;
    /**
     * Set to READY or FAILED by run and to SYNCING during flush; setListener reads it to pick the
     * first callback.
     */
    private int state = STATE_LOADING;
    /**
     * Cleared by stop; the loops in loadEntries and readRecords check it and stop reading when it
     * is false.
     */
    public boolean running = true;
    private SortedVector entries;
    /**
     * Null until buildIndex runs. onDownloaded removes each label it applies, so only the first
     * line for a label takes effect.
     */
    public Hashtable indexByKey = null;
    public Thread worker;
    /**
     * Created by readRecords on first use from the two store names.
     */
    public RecordStorePair storage;
    /**
     * Read from the record holding index 0, and set to the current time by flush before writing,
     * so the first saved record carries it.
     */
    public long lastSync = 0;
    public LifecycleListener listener;

    /**
     * The entries are loaded before the worker starts, because readRecords writes rates into
     * existing entries by position.
     */
    public WeatherLoader() {
        this.lock = new Integer(0);
        getEntries();
        this.worker = new Thread(this);
        this.worker.start();
    }


    /**
     * Loads on first use or after clearEntries, and returns null if parsing failed.
     */
    public final synchronized SortedVector getEntries() {
        if (this.entries == null)
            loadEntries("/Currency.data");
        return this.entries;
    }

    public final synchronized void clearEntries() {
        this.entries = null;
    }

    /**
     * Reads at most 6000 bytes of the resource and skips a leading int. It then adds entries until
     * ContentEntry.read returns null or running is cleared. A missing resource leaves an empty
     * vector, while any exception sets entries to null.
     */
    private final synchronized void loadEntries(String path) {
        InputStream stream = null;
        DataInputStream dataInputStream = null;
        ByteArrayInputStream buff = null;
        // Up to 6000 bytes are read and parsed.
        byte[] data = new byte[6000];

        try {
            if (this.entries == null)
                this.entries = new SortedVector(recordCount, 5);

            stream = getClass().getResourceAsStream(path);
            if (stream != null) {
                int s = 0;
                int count;
                // Stops when the buffer is full or read reports end of stream; any content beyond
                // 6000 bytes is ignored.
                while (s < data.length && (count = stream.read(data, s, data.length - s)) > 0) {
                    s += count;
                }
                buff = new ByteArrayInputStream(data, 0, s);
                dataInputStream = new DataInputStream(buff);
                dataInputStream.readInt();

                // adding each record under entries
                ContentEntry entry;
                while (this.running && (entry = ContentEntry.read(dataInputStream)) != null) {
                    this.entries.addElement(entry);
                }
            }
        }
        catch (Exception e) {
            this.entries = null;
        }
        finally {
            if (dataInputStream != null)
                try {
                    dataInputStream.close();
                }
                catch (Exception ee) {
                }
            if (stream != null)
                try {
                    stream.close();
                }
                catch (Exception ee) {
                }
            if (buff != null) {
                try {
                    buff.close();
                }
                catch (Exception ee) {
                }
            }
        }
    }

    /**
     * Worker thread body: reads the saved records once.
     */
    public final void run() {
        synchronized (this.lock) {
            if (this.state == STATE_LOADING) {
                try {
                    // flush and setListener wait for the read; the listener is told outside this
                    // object's monitor.
                    synchronized (this) {
                        readRecords();
                        this.state = STATE_READY;
                    }
                    // The listener is copied to a local first, so a clearListener on another
                    // thread cannot turn it null between the check and the call.
                    LifecycleListener l = this.listener;
                    if (l != null)
                        l.onStop();
                }
                catch (Exception e) {
                    // Any failure in readRecords ends here, and the listener hears onDestroy
                    // instead of onStop.
                    this.state = STATE_FAILED;
                    if (this.listener != null)
                        this.listener.onDestroy();
                }
            }
        }
        // Runs on the worker itself, so stop clears the worker reference without joining.
        stop();
    }

    /**
     * Maps each label to its position for the first recordCount entries, so entries must hold at
     * least that many. onDownloaded consumes this map and flush discards it.
     */
    public final int buildIndex() {
        // Example: with 152 entries, label "X" at position 3 maps to Integer 3. The method always
        // returns 0.
        this.indexByKey = new Hashtable(recordCount);
        for (int i = 0; i < recordCount; i++) {
            String key = ((ContentEntry) this.entries.elementAt(i)).label;
            Integer value = new Integer(i);
            this.indexByKey.put(key, value);
        }
        return 0;
    }

    /**
     * State is STATE_SYNCING only while writeRecords runs, and returns to STATE_READY even after a
     * failed write, whose -1 is returned.
     */
    public final synchronized int flush() {
        // Stamped before writing, so the time saved in the first record is the time of this flush.
        this.lastSync = System.currentTimeMillis();

        if (this.listener != null)
            this.listener.onStop();

        this.state = STATE_SYNCING;

        int result = writeRecords();

        this.state = STATE_READY;

        // The index is dropped whether the write succeeded or not, so buildIndex must run again
        // before more downloads.
        this.indexByKey = null;
        return result;
    }

    /**
     * The cancellation exception is recognised by identity and ignored; any other failure shows an
     * error alert with its message. The method always returns 0.
     */
    public final int onError(int recordIdx, Exception cause) {
        if (cause != DownloadTask.cancelledException) {
            Alert view = new Alert("Download failed", cause.getMessage(), null,
                                   AlertType.ERROR);
            Main.showScreen(view);
        }
        return 0;
    }

    /**
     * The key string and the rate bytes are both cut from the same line using ranges found by
     * AppSettings.
     */
    public final int onDownloaded(byte[] line) {
        // The first comma-separated field becomes the key, with endOf(record) as the String offset
        // and startOf(record) as the length. The rate is the next field after it. Labels not in
        // the index are ignored.
        long record = 0;
        record = AppSettings.findNextFieldRange(line, ',', 0);
        String key = new String(line, AppSettings.endOf(record),
                               AppSettings.startOf(record));

        long rateRange = AppSettings.findFieldRange(line, ',', record);
        byte[] rate = AppSettings.sliceBytes(line, rateRange);

        Integer entryIndex = (Integer) this.indexByKey.get(key);

        if (entryIndex != null) {
            int idx = entryIndex.intValue();
            if (idx != -1) {
                ContentEntry entry = (ContentEntry) this.entries.
                               elementAt(idx);
                entry.setRate(rate);
                this.indexByKey.remove(key);
            }
        }

        return 0;
    }

    /**
     * Record layout, mirrored by writeRecords: a short with the index of the first entry, then a
     * long lastSync only when that index is 0, then one rate per consecutive entry until the
     * record's bytes run out.
     */
    public final int readRecords() throws Exception {
        // Each record's rates go to consecutive entries starting at its stored index, so every
        // stored position must exist in entries. On failure, the store is closed and the
        // enumeration destroyed before the exception is rethrown, which makes run report
        // onDestroy.
        if (this.storage == null)
            this.storage = new RecordStorePair("currency0", "currency1");
        RecordStore rs = this.storage.openActive();
        RecordEnumeration re = null;

        try {
            int weatherRecCount = 0;
            int weatherRecIdx = 0;
            InputStream recdata = null;
            DataInputStream instr = null;
            // Adding each record into the entries
            re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement() && this.running) {
                byte[] recordBytes = re.nextRecord();
                recdata = new ByteArrayInputStream(recordBytes);
                instr = new DataInputStream(recdata);
                weatherRecIdx = instr.readShort();
                System.out.println("weatherRecIdx : " + weatherRecIdx);

                if (weatherRecIdx == 0)
                    this.lastSync = instr.readLong();

                ((ContentEntry) entries.elementAt(weatherRecIdx)).
                        setRate(AppSettings.readByteArray(instr));

                weatherRecCount++;
                weatherRecIdx++;

                System.out.println("weatherRecCount 1: " + weatherRecCount);
                System.out.println("weatherRecIdx 1: " + weatherRecIdx);

                // Reading continues while the record's stream has unread bytes; each rate belongs
                // to the next position.
                while (recdata.available() > 0) {
                    ((ContentEntry) entries.elementAt(weatherRecIdx)).
                            setRate(AppSettings.readByteArray(instr));

                    weatherRecCount++;
                    weatherRecIdx++;
                    System.out.println("weatherRecCount : " +
                                       weatherRecCount);
                    System.out.println("weatherRecIdx : " + weatherRecIdx);

                }

                instr.close();
                recdata.close();

            }

            rs.closeRecordStore();
            re.destroy();
            return 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            rs.closeRecordStore();
            if (re != null)
                re.destroy();
            throw e;
        }
    }

    /**
     * Packs the rates of recordCount entries into records. Each record starts with a short index,
     * with lastSync after it only in the first record, and then holds UTF rate strings. Strings
     * are added while the record is at most 920 bytes, so one string can push it past 920. The
     * active store is deleted only after every record is written, so on failure, which returns -1,
     * the old data stays.
     */
    public final int writeRecords() {

        int weatherRecIdx = 0;
        int weatherRecCount = 0;
        RecordStore rs = null;

        try {
            rs = this.storage.reopenInactive();
            //Temporary record stream
            ByteArrayOutputStream chunkData = new ByteArrayOutputStream(1024);

            DataOutputStream out = new DataOutputStream(chunkData);
            while (weatherRecCount < recordCount) {
                out.writeShort(weatherRecIdx);
                if (weatherRecIdx == 0)
                    out.writeLong(this.lastSync);
                ContentEntry entry = (ContentEntry) this.entries.
                        elementAt(weatherRecIdx);
                out.writeUTF(entry.getRateString());

                weatherRecCount++;
                weatherRecIdx++;
                // Fill the record until it holds more than 920 bytes
                while (weatherRecIdx < recordCount && chunkData.size() <= 920) {
                    entry = (ContentEntry) this.entries.
                              elementAt(weatherRecIdx);
                    out.writeUTF(entry.getRateString());
                    weatherRecCount++;
                    weatherRecIdx++;
                }

                rs.addRecord(chunkData.toByteArray(), 0,
                             chunkData.size());

                // The buffer is emptied and reused, and out keeps writing into it for the next
                // record.
                chunkData.reset();
            }

            out.close();
            rs.closeRecordStore();
            storage.deleteActive();

            return 0;
        }
        catch (Exception e) {
            e.printStackTrace();

            try {
                rs.closeRecordStore();
            }
            catch (Exception e2) {
            }

            return -1;
        }
    }


    /**
     * The monitor is released before join, because the worker needs this object's monitor to
     * finish readRecords. A call from the worker itself only drops the reference, since a thread
     * cannot join itself. Interruption is ignored.
     */
    public final void stop() {
        synchronized (this) {
            this.running = false;
        }
        try {
            if (this.worker != null) {
                if (this.worker == Thread.currentThread()) {
                    this.worker = null;
                }
                else {
                    Thread t = this.worker;
                    this.worker = null;
                    t.join();
                }
            }
        }
        catch (Exception ee) {
        }
    }

    /**
     * Only the first listener is accepted, and it returns false while one is set. The new listener
     * is told the current state at once, so it misses no transition that already happened.
     */
    public final synchronized boolean setListener(LifecycleListener d) {
        if (this.listener == null) {
            this.listener = d;
            switch (this.state) {
            /* Still loading */
            case STATE_LOADING:
                this.listener.onStart();
                break;
            /* Loading error */
            case STATE_FAILED:
                this.listener.onDestroy();
                break;
            /* Loaded or saving */
            case STATE_READY:
            case STATE_SYNCING:
                this.listener.onStop();
                break;
            }
            return true;
        }
        return false;
    }

    /**
     * After this, setListener accepts a new listener.
     */
    public final synchronized void clearListener() {
        this.listener = null;
    }
}
