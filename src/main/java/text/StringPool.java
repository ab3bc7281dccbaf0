package text;

/**
 * Stand-in for the program's hidden string table, whose encoded data is not part of these
 * sources. Each id gives a placeholder made from the id alone, such as "{2682}", the same at
 * every call.
 */
public class StringPool {
   public static String get(int id) {
      return "{" + id + "}";
   }
}
