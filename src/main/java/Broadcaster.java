import java.util.Vector;

public final class Broadcaster extends EventSource
{
    Vector listeners;
    private int value;

    public Broadcaster(int initialCapacity, int value)
    {
        listeners = new Vector(initialCapacity);
        this.value = value;
    }

    public final void add(Listener l)
    {
        listeners.addElement(l);
    }

    public final void removeListener(Listener l)
    {
        listeners.removeElement(l);
    }

    public final void notifyListeners()
    {
        // Size is read once, so listeners added during this pass are not called until the next
        // one.
        int n = listeners.size();

        for (int i = 0; i < n; ++i) {
            Listener r = (Listener) listeners.elementAt(i);

            // Unready listeners are skipped and do not trigger markChanged.
            if (r.isReady()) {
                markChanged();
                r.onValue(value);
            }
        }
    }
}
