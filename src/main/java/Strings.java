/*
 * Loads a UTF-8 resource of key/text lines into a table and answers lookups from that table. load
 * must run before any lookup, and it replaces everything loaded before it. get and format read the
 * table directly. getList builds an array from numbered keys and keeps it in a second table, which
 * load also clears.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's texts, read from a UTF-8 resource of lines "key=text". Keys are "get.N" for plain
 * texts, "format.N" for patterns whose "{0}" takes an argument, and "list.N.M" for entry M of list
 * N. In a text, "\n" stands for a line break. Lines starting with '#' are comments.
 */
public final class Strings {

   public static String textFile = "/en.txt";
   /**
    * texts maps each key to its text after unescaping; lists caches the arrays getList builds,
    * keyed by an Integer of the list id.
    */
   private static Hashtable texts = new Hashtable();
   private static Hashtable lists = new Hashtable();

   /**
    * Reads the whole stream before decoding, so a multi-byte UTF-8 character is never split across
    * two 1024-byte reads; a missing resource raises an IOException carrying its name.
    */
   public static void load (String name) throws IOException {
      InputStream in = Strings.class.getResourceAsStream(name);
      if(in == null) {
         throw new IOException(name);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      while((read = in.read(buffer)) != -1) {
         out.write(buffer, 0, read);
      }
      in.close();
      String data = new String(out.toByteArray(), "UTF-8");
      // Clearing lists too keeps getList from returning arrays built from the texts of an earlier
      // load.
      texts.clear();
      lists.clear();
      int start = 0;
      while(start < data.length()) {
         int end = data.indexOf('\n', start);
         if(end == -1) {
            end = data.length();
         }
         // trim drops the '\r' of CRLF line endings, but spaces around '=' stay: "key = text"
         // stores key "key " and text " text".
         String line = data.substring(start, end).trim();
         // The last line may lack '\n'; end is then the data length, so start passes it and the
         // loop stops.
         start = end + 1;
         int split = line.indexOf('=');
         // Blank lines have no '=' and are skipped; only the first '=' splits, so texts may
         // contain '='; a repeated key keeps its last text.
         if(line.startsWith("#") || split == -1) {
            continue;
         }
         texts.put(line.substring(0, split), unescape(line.substring(split + 1)));
      }
   }

   private static String unescape (String text) {
      StringBuffer buf = new StringBuffer(text.length());
      for(int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         // Only a backslash followed by 'n' becomes a line break; any other backslash, or one at
         // the very end, is copied as it is.
         if(c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
            buf.append('\n');
            i++;
         }
         else {
            buf.append(c);
         }
      }
      return buf.toString();
   }

   /**
    * null when the texts are not loaded.
    */
   public static String get (int id) {
      return (String)texts.get("get." + id);
   }

   public static String format (int id, String argument) {
      String pattern = (String)texts.get("format." + id);
      int place = pattern.indexOf("{0}");
      if(place == -1) {
         return pattern;
      }
      // Only the first "{0}" is replaced; place + 3 skips its three characters, so "Score: {0}!"
      // with "7" gives "Score: 7!".
      return pattern.substring(0, place) + argument + pattern.substring(place + 3);
   }

   public static String[] getList (int id) {
      String[] list = (String[])lists.get(new Integer(id));
      if(list == null) {
         Vector entries = new Vector();
         String entry;
         // Indices are read from 0 upward and stop at the first missing one, so list.2.0,
         // list.2.1, list.2.3 give two entries; with no list.N.0 the result is an empty array,
         // which is cached as well.
         while((entry = (String)texts.get("list." + id + "." + entries.size())) != null) {
            entries.addElement(entry);
         }
         list = new String[entries.size()];
         entries.copyInto(list);
         lists.put(new Integer(id), list);
      }
      return list;
   }
}
