/**
 * Loads the region around world tile (X, Y) of plane 0 from the map files in the working folder,
 * then prints the ground height there and the path to a tile a few steps away. After the build:
 * java -cp target/classes examples/RegionExample.java 2400 2400
 */
public class RegionExample {
   public static void main(String[] args) {
      int worldX = Integer.parseInt(args[0]);
      int worldY = Integer.parseInt(args[1]);
      SceneBuilder scene = new SceneBuilder(new Renderer(), new Minimap(285, 285));
      scene.loadTileModels(worldX, worldY, 0);
      // The region starts at the first of the two sectors that loadRegion picks on each axis.
      int x = worldX - ((worldX + 24) / 48 - 1) * 48;
      int y = worldY - ((worldY + 24) / 48 - 1) * 48;
      System.out.println("ground height at region tile (" + x + ", " + y + "): " + scene.getHeightAt(x * 128 + 64, y * 128 + 64));
      int[] queueX = new int[4096];
      int[] queueY = new int[4096];
      int count = scene.findPath(x, y, x + 4, y + 3, x + 4, y + 3, queueX, queueY, false);
      if (count < 0) {
         System.out.println("no path to (" + (x + 4) + ", " + (y + 3) + ")");
         return;
      }

      StringBuilder path = new StringBuilder("path, destination first:");
      for(int index = 0; index < count; ++index) {
         path.append(" (").append(queueX[index]).append(", ").append(queueY[index]).append(")");
      }

      System.out.println(path);
   }
}
