package cl.uc.buzz.syncdata;

/**
 * Contains a batch of {@link SyncItem}
 */
public final class SyncBatch {

    public boolean complete;
    public SyncItem[] items;

    /**
     * The array is stored as given, not copied.
     */
    public SyncBatch(boolean complete, SyncItem[] items) {
        this.complete = complete;
        this.items = items;
    }

}
