/*
 * The Callback interface represents result interface.
 */
public  interface Callback {
    //-----------------------------------------------------------------------------
    public abstract void onResult(String pResult);
    /**
     * The current value comes first, then the previous.
     */
    public abstract void onCommand(String pCommand, int pCurrent, int pPrevious);
    public abstract void onCancel();
}
