import java.util.ArrayList;

/**
 * Stand-in for the game's 3D renderer, which is not rebuilt here. It keeps the models it is given
 * and converts colour codes, and draws nothing.
 */
public class Renderer {
   ArrayList<Model> models = new ArrayList<>();

   public Renderer() {
   }

   public void add(Model model) {
      this.models.add(model);
   }

   public void clear() {
      this.models.clear();
   }

   /**
    * Colour codes are negative, so they never meet the texture numbers (1, 31) or the "no colour"
    * marker 12345678 that faces also carry.
    */
   public static int rgb(int r, int g, int b) {
      return -1 - (r << 16 | g << 8 | b);
   }

   /**
    * Texture numbers and 12345678 have no colour here and give black.
    */
   public int getColor(int code) {
      return code < 0 ? -1 - code : 0;
   }
}
