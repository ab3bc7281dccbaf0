/**
 * The definitions that SceneBuilder reads, one array per property, indexed as the comments say.
 * Colours are Renderer.rgb codes.
 */
public class FloorType {
   // Tile types, index type - 1: 1 path, 2 water, 3 planks, 4 tiles, 5 bridge, 6 sand, 7 mud,
   // 8 rock, 9 shallows, 10 carpet, 11 flagstones, 12 lava. type is the floor kind (0 plain
   // ground, 2 water, 3 floor, 4 raised, 5 floor that a diagonal wall splits); blank sectors
   // become 2, 8 and 9.
   static int[] type = {0, 2, 3, 5, 4, 0, 0, 0, 0, 3, 5, 4};
   static int[] color = {Renderer.rgb(112, 104, 96), Renderer.rgb(40, 72, 160), Renderer.rgb(150, 110, 60), Renderer.rgb(170, 160, 140), Renderer.rgb(120, 90, 50), Renderer.rgb(200, 180, 120), Renderer.rgb(90, 70, 40), Renderer.rgb(30, 30, 30), Renderer.rgb(100, 140, 170), Renderer.rgb(130, 20, 30), Renderer.rgb(130, 130, 130), Renderer.rgb(200, 60, 20)};
   // Non-zero blocks the whole tile, as rock does.
   static int[] occludes = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};

   // Wall types, index underlay - 1, overlay - 1, locId - 1 or locId - 12001: 1 stone wall,
   // 2 fence, 3 doorway, 4 window. Only locType 0 is built as a wall face; faces of locType 5 are
   // tagged.
   static int[] locType = {0, 0, 1, 5};
   static int[] solid = {1, 0, 0, 1};
   static int[] height = {192, 96, 192, 192};
   static int[] frontColor = {Renderer.rgb(120, 120, 110), Renderer.rgb(140, 100, 60), Renderer.rgb(110, 80, 50), Renderer.rgb(160, 200, 220)};
   static int[] backColor = {Renderer.rgb(100, 100, 90), Renderer.rgb(140, 100, 60), Renderer.rgb(110, 80, 50), Renderer.rgb(160, 200, 220)};

   // Roof types, index mark - 1: 1 slate, 2 thatch. rise is how far a covered corner rises.
   static int[] rise = {80, 60};
   static int[] texture = {Renderer.rgb(70, 70, 90), Renderer.rgb(180, 150, 70)};

   // Object types, index locId - 48001: 1 tree, 2 table, 3 gate, 4 flowers. Category 1 blocks the
   // whole footprint, 2 one edge, anything else nothing. modelIndex picks the template that
   // placeObjects copies.
   static int[] category = {1, 1, 2, 0};
   static int[] sizeX = {1, 2, 1, 1};
   static int[] sizeY = {1, 1, 1, 1};
   static int[] modelIndex = {0, 1, 2, 3};
}
