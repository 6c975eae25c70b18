package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.android.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public final class CacheDbHelper extends SQLiteOpenHelper {
   private static final String[] strings;
   public static final String[] tableColumns;
   public static final String[] projection;
   private static SQLiteDatabase database;
   private static CacheDbHelper instance;
   // Number of callers currently holding the shared database open.
   private static AtomicInteger openCount;

   private CacheDbHelper(Context context) {
      super(context, strings[6], null, 3);
   }

   // Opens the shared database for the first caller; later callers reuse it.
   private SQLiteDatabase acquireDatabase() {
      SQLiteDatabase result;
      synchronized (this) {
         if (1 == openCount.incrementAndGet()) {
            try {
               database = instance.getWritableDatabase();
            } catch (Exception e) {
               Logger.error();
            }
         }

         result = database;
      }

      return result;
   }

   private static synchronized CacheDbHelper getInstance(Context context) {
      if (instance == null) {
         instance = new CacheDbHelper(context);
      }

      return instance;
   }

   // Finds the first row whose key is a suffix of the given name, deletes it and returns its joined parts.
   public static String popEntry(Context context, String name) {
      CacheDbHelper helper = getInstance(context);
      SQLiteDatabase db = helper.acquireDatabase();
      String result = "";
      Cursor cursor = null;

      try {
         cursor = db.query(strings[4], projection, null, null, null, null, null);
         String key = "";
         String middle = "";
         String suffix = "";
         boolean found = false;

         try {
            if (cursor != null && cursor.getCount() >= 0) {
               while (cursor.moveToNext()) {
                  key = cursor.getString(cursor.getColumnIndex(strings[2]));
                  result = cursor.getString(cursor.getColumnIndex(strings[3]));
                  middle = cursor.getString(cursor.getColumnIndex(strings[1]));
                  suffix = cursor.getString(cursor.getColumnIndex(strings[0]));
                  if (name.endsWith(key)) {
                     found = true;
                     break;
                  }
               }
            }
         } catch (Exception e) {
            result = "";
            return result;
         }

         if (!found) {
            suffix = "";
            key = "";
            middle = "";
            result = "";
         }

         db.delete(strings[4], strings[5], new String[]{key});
         result = result + "" + middle + "" + suffix;
      } catch (Exception e) {
         return result;
      } finally {
         if (cursor != null) {
            cursor.close();
         }

         helper.releaseDatabase();
      }

      return result;
   }

   // Updates the row stored under the given key, or inserts it when there is none.
   public static void saveEntry(Context context, CachedEntry entry, String key, String middle) {
      String prefix = entry.prefix;
      String suffix = entry.suffix;
      CacheDbHelper helper = getInstance(context);
      SQLiteDatabase db = helper.acquireDatabase();
      Cursor cursor = null;

      try {
         cursor = db.query(strings[4], projection, strings[5], new String[]{key}, null, null, null);
         ContentValues values;
         if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            values = new ContentValues();
            values.put(strings[3], prefix);
            values.put(strings[1], middle);
            values.put(strings[0], suffix);
            db.update(strings[4], values, strings[5], new String[]{key});
         } else {
            values = new ContentValues();
            values.put(strings[3], prefix);
            values.put(strings[2], key);
            values.put(strings[1], middle);
            values.put(strings[0], suffix);
            db.insert(strings[4], null, values);
         }
      } catch (Exception e) {
         return;
      } finally {
         if (cursor != null) {
            cursor.close();
         }

         helper.releaseDatabase();
      }
   }

   // Closes the shared database once the last caller has released it.
   private void releaseDatabase() {
      synchronized (this) {
         if (0 == openCount.decrementAndGet() && database != null) {
            database.close();
         }
      }
   }

   @Override
   public final void onCreate(SQLiteDatabase db) {
      Logger.debug();
      db.execSQL(strings[11]);
      db.execSQL(strings[12]);
   }

   @Override
   public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      StringBuilder message = new StringBuilder(strings[9]);
      message.append(oldVersion).append(strings[10]);
      message.append(newVersion);
      message.toString();
      Logger.debug();
      db.execSQL(strings[7]);
      db.execSQL(strings[8]);
      this.onCreate(db);
   }

   @Override
   public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      StringBuilder message = new StringBuilder(strings[9]);
      message.append(oldVersion).append(strings[10]);
      message.append(newVersion);
      message.toString();
      Logger.debug();
      db.execSQL(strings[7]);
      db.execSQL(strings[8]);
      this.onCreate(db);
   }

   // Decodes the XOR-encoded string constants and builds the column arrays.
   static {
      String[] decoded = new String[13];
      int index = 0;
      String encoded = "";
      int step = -1;
      String[] allStrings = null;
      String[] columns = null;
      String[] queryColumns = null;

      decode:
      while (true) {
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int pos = 0;
         boolean skipDecode = length > 1;

         while (true) {
            if (!skipDecode) {
               char ch = chars[pos];
               int key;
               switch (pos % 5) {
               case 0:
                  key = 91;
                  break;
               case 1:
                  key = 30;
                  break;
               case 2:
                  key = 77;
                  break;
               case 3:
                  key = 10;
                  break;
               default:
                  key = 110;
                  break;
               }

               chars[pos] = (char) (key ^ ch);
               ++pos;
               skipDecode = true;
               continue;
            }

            if (length <= pos) {
               String value = (new String(chars)).intern();
               switch (step) {
               case 0:
                  decoded[index] = value;
                  encoded = "";
                  step = 1;
                  index = 2;
                  continue decode;
               case 1:
                  decoded[index] = value;
                  encoded = "";
                  step = 2;
                  index = 3;
                  continue decode;
               case 2:
                  decoded[index] = value;
                  encoded = "";
                  step = 3;
                  index = 4;
                  continue decode;
               case 3:
                  decoded[index] = value;
                  step = 4;
                  index = 5;
                  encoded = "";
                  continue decode;
               case 4:
                  decoded[index] = value;
                  step = 5;
                  index = 6;
                  encoded = "";
                  continue decode;
               case 5:
                  decoded[index] = value;
                  step = 6;
                  index = 7;
                  encoded = "";
                  continue decode;
               case 6:
                  decoded[index] = value;
                  step = 7;
                  index = 8;
                  encoded = "";
                  continue decode;
               case 7:
                  decoded[index] = value;
                  step = 8;
                  index = 9;
                  encoded = "";
                  continue decode;
               case 8:
                  decoded[index] = value;
                  step = 9;
                  index = 10;
                  encoded = "";
                  continue decode;
               case 9:
                  decoded[index] = value;
                  step = 10;
                  index = 11;
                  encoded = "";
                  continue decode;
               case 10:
                  decoded[index] = value;
                  step = 11;
                  index = 12;
                  encoded = "";
                  continue decode;
               case 11:
                  decoded[index] = value;
                  allStrings = decoded;
                  decoded = new String[6];
                  step = 12;
                  encoded = "";
                  index = 0;
                  continue decode;
               case 12:
                  decoded[index] = value;
                  index = 2;
                  encoded = "";
                  decoded[1] = allStrings[3];
                  step = 13;
                  continue decode;
               case 13:
                  decoded[index] = value;
                  step = 14;
                  index = 3;
                  encoded = "";
                  continue decode;
               case 14:
                  decoded[index] = value;
                  step = 15;
                  index = 4;
                  encoded = "";
                  continue decode;
               case 15:
                  decoded[index] = value;
                  step = 16;
                  index = 5;
                  encoded = "";
                  continue decode;
               case 16:
                  decoded[index] = value;
                  columns = decoded;
                  decoded = new String[4];
                  encoded = "";
                  index = 0;
                  step = 17;
                  continue decode;
               case 17:
                  decoded[index] = value;
                  decoded[1] = allStrings[3];
                  decoded[2] = allStrings[2];
                  decoded[3] = allStrings[1];
                  queryColumns = decoded;
                  openCount = new AtomicInteger();
                  break decode;
               default:
                  decoded[index] = value;
                  encoded = "";
                  step = 0;
                  index = 1;
                  continue decode;
               }
            }

            skipDecode = false;
         }
      }

      strings = allStrings;
      tableColumns = columns;
      projection = queryColumns;
   }
}
