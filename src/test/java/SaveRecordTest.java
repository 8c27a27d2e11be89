/*
 * Writes raw bytes into the zp_save record store and reopens the main menu to see which items it
 * offers. The one-byte record and the pairs 6,0 and 0,3 leave the plain menu, while 4,2 brings the
 * continue items.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveRecordTest {
    private static void writeSave(byte... record) throws Exception {
        Main.deleteRecord("save");
        RecordStore store = RecordStore.openRecordStore("zp_save", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    @Test
    public void onlyAWellFormedSaveOffersContinue() throws Exception {
        Main app = Phone.startToMainMenu();
        writeSave((byte) 1);
        // Reopening the menu reads the record again, so each write is checked on its own.
        app.openMenu(0, false);
        assertArrayEquals(Constants.menuIds, app.menuItems);
        writeSave((byte) 6, (byte) 0);
        app.openMenu(0, false);
        assertArrayEquals(Constants.menuIds, app.menuItems);
        writeSave((byte) 0, (byte) 3);
        app.openMenu(0, false);
        assertArrayEquals(Constants.menuIds, app.menuItems);
        writeSave((byte) 4, (byte) 2);
        app.openMenu(0, false);
        assertArrayEquals(Constants.continueMenuIds, app.menuItems);
    }
}
