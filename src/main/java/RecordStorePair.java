/*
 * Keeps two RecordStore names and treats one as active, so data can be rewritten into a fresh copy
 * while the other remains. reopenInactive empties and opens the other store, and deleteActive then
 * removes the active one and makes that copy active.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStorePair {
	public RecordStorePair(String name1, String name2) {
		this.activeIndex = 0;
		this.storeNames = new String[2];
		this.storeNames[0] = name1;
		this.storeNames[1] = name2;
		// Probes the first store without creating it; if it cannot be opened or measured, the
		// second store is treated as active.
		try {
			RecordStore rs = RecordStore.openRecordStore(
					this.storeNames[this.activeIndex], false);
			rs.getSize();
			rs.closeRecordStore();
		} catch (Exception e) {
			this.activeIndex = 1;
		}
	}

	public final synchronized RecordStore openActive()
														throws RecordStoreNotFoundException,
														RecordStoreException,
														RecordStoreFullException {
		RecordStore activeStore = RecordStore.openRecordStore(
				this.storeNames[this.activeIndex], true);
		return activeStore;
	}

	public final synchronized RecordStore reopenInactive()
																throws RecordStoreNotFoundException,
																RecordStoreException,
																RecordStoreFullException {
		// Example: active index 1 gives (1+1)%2 = 0.
		int inactiveIndex = (this.activeIndex + 1) % 2;
		String inactiveName = this.storeNames[inactiveIndex];
		// A failed delete, such as for a store that does not exist, is ignored, so a missing store
		// is simply created below.
		try {
			RecordStore.deleteRecordStore(inactiveName);
		} catch (Exception e) {
		}
		RecordStore inactiveStore = RecordStore.openRecordStore(
				inactiveName, true);
		return inactiveStore;
	}

	public final synchronized void deleteActive()
																throws RecordStoreNotFoundException,
																RecordStoreException {
		try {
			RecordStore.deleteRecordStore(
					this.storeNames[this.activeIndex]);
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
		}
		// The index flips even when deletion failed.
		this.activeIndex = (this.activeIndex + 1) % 2;
	}

	public String[] storeNames;
	private int activeIndex;
}
