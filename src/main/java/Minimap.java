import java.util.Arrays;

/**
 * The surface the minimap is drawn on: one 0xRRGGBB pixel per entry, row by row, and the
 * pictures kept from it by number.
 */
public class Minimap {
   int width;
   int[] pixels;
   int[][] pictures = new int[0][];

   public Minimap(int width, int height) {
      this.width = width;
      this.pixels = new int[width * height];
   }

   public void reset() {
      for(int index = 0; index < this.pixels.length; ++index) {
         this.pixels[index] = 0;
      }
   }

   /**
    * Draws length pixels rightward from (x, y).
    */
   public void drawHorizontalLine(int x, int y, int length, int rgb) {
      for(int index = 0; index < length; ++index) {
         this.pixels[x + index + y * this.width] = rgb;
      }
   }

   /**
    * Draws length pixels downward from (x, y).
    */
   public void drawVerticalLine(int x, int y, int length, int rgb) {
      for(int index = 0; index < length; ++index) {
         this.pixels[x + (y + index) * this.width] = rgb;
      }
   }

   public void drawDot(int x, int y, int rgb) {
      this.pixels[x + y * this.width] = rgb;
   }

   /**
    * Keeps a copy of the width by height area at (x, y) as the picture of that number, row by row.
    */
   public void savePicture(int number, int x, int y, int width, int height) {
      if (number >= this.pictures.length) {
         this.pictures = Arrays.copyOf(this.pictures, number + 1);
      }

      int[] picture = new int[width * height];

      for(int row = 0; row < height; ++row) {
         System.arraycopy(this.pixels, x + (y + row) * this.width, picture, row * width, width);
      }

      this.pictures[number] = picture;
   }
}
