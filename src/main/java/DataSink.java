/**
 * Receives downloaded byte buffers and failure reasons; every method returns an int.
 */
public abstract interface DataSink {
	public abstract int buildIndex();
	public abstract int flush();
	public abstract int onDownloaded(byte[] buffer);
	public abstract int onError(int reason, Exception e);
}
