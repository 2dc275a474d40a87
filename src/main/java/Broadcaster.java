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
        // A copy is walked, so listeners added during this pass are not called until the next
        // one, and a listener may remove itself or another in its onValue.
        int n = listeners.size();
        Object[] current = new Object[n];
        listeners.copyInto(current);

        for (int i = 0; i < n; ++i) {
            Listener r = (Listener) current[i];

            // Unready listeners are skipped and do not trigger markChanged.
            if (r.isReady()) {
                markChanged();
                r.onValue(value);
            }
        }
    }
}
