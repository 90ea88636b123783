package unnamed;

// This interface provides access to the visible items within a pane or group
public interface ItemList
{
    /**
     * Callers read indexes 0 to size() - 1 and skip null entries.
     */
    public Item getItem(int n);
    public int size();
}
