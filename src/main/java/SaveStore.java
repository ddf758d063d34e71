import javax.microedition.rms.RecordStore;

/**
 * Keeps the best scores in the phone's record store. Record 1 marks a seeded
 * store, and slot i of the scores is record i + 2. Failures are swallowed, and
 * a score that can't be read is 0.
 */
public final class SaveStore {

    private RecordStore store;

    SaveStore() {
        try {
            store = RecordStore.openRecordStore("scores", true);
        } catch (Exception e) {}
    }

    int getCount() {
        try {
            return store.getNumRecords();
        } catch (Exception e) {}
        return 0;
    }

    void add(String value) {
        try {
            byte[] data = value.getBytes();
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {}
    }

    void saveScores(int[] scores) {
        for (int i = 0; i < scores.length; i++) {
            add(String.valueOf(scores[i]));
        }
    }

    void saveScore(int value, int slot) {
        try {
            byte[] data = String.valueOf(value).getBytes();
            store.setRecord(slot + 2, data, 0, data.length);
        } catch (Exception e) {}
    }

    int getScore(int slot) {
        try {
            return Integer.parseInt(new String(store.getRecord(slot + 2)));
        } catch (Exception e) {}
        return 0;
    }
}
