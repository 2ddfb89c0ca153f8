/*
 * Receives a download's status, its progress and its end.
 */
public  interface Callback {
    //-----------------------------------------------------------------------------
    public abstract void onStatus(String pStatus);
    /**
     * The current value comes first, then the maximum.
     */
    public abstract void onProgress(String pStatus, int pCurrent, int pMax);
    public abstract void onDone();
}
