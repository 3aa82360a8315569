import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Named blocks of data kept across starts, one record store each.
 */
public final class Storage {

   /**
    * Stores data under the name, replacing what was there. Returns false when it failed.
    */
   public static boolean write (String name, byte[] data) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         if(records.hasNextElement()) {
            store.setRecord(records.nextRecordId(), data, 0, data.length);
         }
         else {
            store.addRecord(data, 0, data.length);
         }
         records.destroy();
         return true;
      } catch(Exception exception) {
         return false;
      } finally {
         close(store);
      }
   }

   /**
    * The data stored under the name, or null when there is none.
    */
   public static byte[] read (String name) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, false);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         byte[] data = records.hasNextElement() ? records.nextRecord() : null;
         records.destroy();
         return data;
      } catch(Exception exception) {
         return null;
      } finally {
         close(store);
      }
   }

   private static void close (RecordStore store) {
      if(store != null) {
         try {
            store.closeRecordStore();
         } catch(Exception exception) {
         }
      }
   }
}
