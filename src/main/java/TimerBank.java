/**
 * Keeps ten scores in descending order: exceeds compares a score with the lowest, slot 9, and
 * insert shifts smaller entries down one slot, dropping the last.
 */
public final class TimerBank {

    public Counter counters[];

    public TimerBank() {
        counters = new Counter[10];
        for (int i = 0; i < 10; i++) {
            counters[i] = new Counter();
            counters[i].value = 0;
        }
    }

    public final void reset() {
        if (checkReady())
            return;
        for (int i = 0; i < 10; i++)
            counters[i].value = 0;
    }

    public final boolean exceeds(int value) {
        if (value > counters[9].value)
            return true;
        return false;
    }

    public final void insert(int value) {
        int i = 9;
        // Example: inserting 40 into 50, 30, 0, ... moves 30 down and writes 40 into slot 1.
        for (; i > 0 && counters[i - 1].value < value; i--)
            counters[i].value = counters[i - 1].value;
        counters[i].value = value;
    }

    private final boolean checkReady() {
        return false;
    }

    static final class Counter {

        public int value;

    }
}
