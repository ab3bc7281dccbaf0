/*
 * Checks FileStore with data made in the test: unpack must read a ZIP that starts partway into its
 * byte array and give null for a name it lacks. readFile must throw when the file is missing or
 * shorter than length, yet fill exactly length bytes when that many exist.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStoreTest {
   @Test
   void unpackFindsEntriesFromTheOffsetAndGivesNullForOthers() throws IOException {
      byte[] zip = MapData.zip("a", new byte[]{1, 2}, "b", new byte[]{3});
      // Five padding bytes put the archive at offset 5, so the lookups below work only if unpack
      // starts reading there.
      byte[] archive = new byte[zip.length + 5];
      System.arraycopy(zip, 0, archive, 5, zip.length);
      assertArrayEquals(new byte[]{3}, FileStore.unpack("b", 5, archive));
      assertNull(FileStore.unpack("c", 5, archive));
   }

   @Test
   void readFileThrowsForMissingAndShortFiles(@TempDir Path folder) throws IOException {
      byte[] data = new byte[4];
      assertThrows(IOException.class, () -> FileStore.readFile(folder.resolve("none").toString(), data, 4));
      Path file = Files.write(folder.resolve("short"), new byte[]{1, 2, 3});
      assertThrows(IOException.class, () -> FileStore.readFile(file.toString(), data, 4));
      FileStore.readFile(file.toString(), data, 3);
      assertArrayEquals(new byte[]{1, 2, 3, 0}, data);
   }
}
