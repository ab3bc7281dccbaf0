import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import text.StringPool;

/**
 * Map data made by the tests, in the forms loadSector reads. Layers are 2304 values indexed
 * x * 48 + y, in the sector file's order.
 */
class MapData {
   static final int HEIGHTS = 0, SHAPES = 1, OVERLAYS = 2, UNDERLAYS = 3, LOCS = 4, MARKS = 5, TYPES = 6, ROTATIONS = 7;

   static int[][] layers() {
      return new int[8][2304];
   }

   static String name(int plane, int sectorX, int sectorY) {
      return StringPool.get(2682) + plane + sectorX / 10 + sectorX % 10 + sectorY / 10 + sectorY % 10;
   }

   /** Writes the sector file that loadSector looks for in the working folder. */
   static Path write(int plane, int sectorX, int sectorY, int[][] layers) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for(int layer = 0; layer < 8; ++layer) {
         for(int index = 0; index < 2304; ++index) {
            int value = layers[layer][index];
            if (layer == LOCS) {
               out.write(value >> 8);
            } else if (layer <= SHAPES) {
               value -= index == 0 ? 0 : layers[layer][index - 1];
            }

            out.write(value);
         }
      }

      return Files.write(Path.of(StringPool.get(2699) + name(plane, sectorX, sectorY) + StringPool.get(2717)), out.toByteArray());
   }

   /**
    * Run-length codes values, folding repeats into a run byte: of any value where a run repeats
    * the last one, of zeros where a run fills zeros.
    */
   static void runs(ByteArrayOutputStream out, int[] values, boolean repeats) {
      for(int index = 0; index < values.length; ) {
         int run = 1;
         while(index + run < values.length && values[index + run] == values[index] && (repeats || values[index] == 0) && run < 128) {
            ++run;
         }

         out.write(values[index]);
         if (run > 1) {
            out.write(128 + run - 1);
         }

         index += run;
      }
   }

   /** A ZIP archive holding the given entries, name then bytes. */
   static byte[] zip(Object... entries) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
         for(int index = 0; index < entries.length; index += 2) {
            zip.putNextEntry(new ZipEntry((String)entries[index]));
            zip.write((byte[])entries[index + 1]);
         }
      }

      return bytes.toByteArray();
   }
}
