import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads map data: plain sector files, and entries of the ZIP archives that loadSector is given.
 */
public class FileStore {
   /**
    * A missing file, or one shorter than length, throws IOException.
    */
   public static void readFile(String path, byte[] data, int length) throws IOException {
      try (FileInputStream in = new FileInputStream(path)) {
         if (in.readNBytes(data, 0, length) < length) {
            throw new EOFException(path);
         }
      }
   }

   /**
    * Returns the bytes of entry name in the ZIP archive held in archive from offset on, or null
    * when it has no such entry. Damage that java.util.zip detects throws ZipException.
    */
   public static byte[] unpack(String name, int offset, byte[] archive) throws IOException {
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive, offset, archive.length - offset))) {
         for(ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (entry.getName().equals(name)) {
               return zip.readAllBytes();
            }
         }
      }

      return null;
   }
}
