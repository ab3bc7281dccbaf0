/*
 * Drives SceneBuilder through sector files that the tests write into the working folder and
 * archives they build in memory. It then reads the results back through its getters, the
 * renderer's model list and the minimap pictures. Each test loads the same region and checks one
 * area: decoding, blank-sector fill, height interpolation, path finding, flags and shading, object
 * placement or unloading. Written files are listed in files, and removeFiles deletes them after
 * every test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import text.StringPool;

class SceneBuilderTest {
   // Every test loads the region around world tile (72, 72): sectors 1 and 2 on each axis, so
   // region tile (x, y) below 48 is tile x * 48 + y of sector (1, 1).
   Renderer renderer = new Renderer();
   Minimap minimap = new Minimap(285, 285);
   SceneBuilder scene = new SceneBuilder(this.renderer, this.minimap);
   /**
    * Every written path must be added here, or a later test would load a leftover sector file.
    */
   List<Path> files = new ArrayList<>();

   @AfterEach
   void removeFiles() throws IOException {
      for(Path file : this.files) {
         Files.delete(file);
      }
   }

   /** Writes sector (1, 1) of the plane, its tiles of type 1 unless the layers set others. */
   int[][] writeSector(int plane, int[][] layers) throws IOException {
      this.files.add(MapData.write(plane, 1, 1, layers));
      return layers;
   }

   static int[][] pathTiles() {
      int[][] layers = MapData.layers();
      // Type 1 is FloorType index 0, floor kind 0 and not occluding, so the flag tests start from
      // tiles with flag 0.
      Arrays.fill(layers[MapData.TYPES], 1);
      return layers;
   }

   static int tile(int x, int y) {
      return x * 48 + y;
   }

   @Test
   void loadTileModelsBuildsPiecesFlagsAndMinimapFromMapFiles() throws IOException {
      int[][] layers = MapData.layers();
      // Sand everywhere gives one known colour to check on the minimap.
      Arrays.fill(layers[MapData.TYPES], 6);
      // Underlay 1 is the stone wall, locType 0 and solid 1, so it yields both a wall face and
      // flags.
      layers[MapData.UNDERLAYS][tile(10, 10)] = 1;
      layers[MapData.MARKS][tile(30, 30)] = 1;
      this.writeSector(0, layers);
      this.scene.loadTileModels(72, 72, 0);

      // Planes 0, 1 and 2 are built; plane 0 adds terrain, then walls and roofs.
      assertEquals(64 + 3 * 128, this.renderer.models.size());
      // The renderer holds the 64 terrain pieces, then plane 0's wall pieces, then its roof
      // pieces, each set in the same 8 by 8 piece order.
      for(int index = 0; index < 64; ++index) {
         assertTrue(this.renderer.models.get(index) == this.scene.models[index]);
         assertTrue(this.renderer.models.get(64 + index) == this.scene.wallModels[0][index]);
         assertTrue(this.renderer.models.get(128 + index) == this.scene.roofModels[0][index]);
      }

      // The wall on the low-y edge of (10, 10) is one face in piece 0; the roof on (30, 30) one in
      // piece 2 + 2 * 8.
      assertEquals(1, this.scene.wallModels[0][0].faceCount);
      assertEquals(1, this.scene.roofModels[0][18].faceCount);
      // Flag 1 here and 4 on (10, 9) show that the wall marks both tiles it separates.
      assertEquals(1, this.scene.getFlags(10, 10));
      assertEquals(4, this.scene.getFlags(10, 9));
      int[] picture = this.minimap.pictures[749];
      assertEquals(6316128, picture[30 + 30 * 285]);
      // Sand, rgb(200, 180, 120), halved.
      assertEquals(0x645A3C, picture[60 + 61 * 285]);
      assertEquals(0x645A3C, picture[62 + 62 * 285]);
   }

   @Test
   void loadSectorDecodesArchivesAndFallsBack() throws IOException {
      // Each entry name is this base name plus a different suffix, so three payloads can share two
      // archives.
      String name = MapData.name(0, 1, 1);
      int[] deltas = new int[2304];
      // Deltas are summed along x: tiles (1, 0) and (2, 0).
      deltas[tile(1, 0)] = 2;
      deltas[tile(2, 0)] = 126;
      ByteArrayOutputStream terrain = new ByteArrayOutputStream();
      MapData.runs(terrain, deltas, true);
      MapData.runs(terrain, new int[2304], true);
      ByteArrayOutputStream objects = new ByteArrayOutputStream();
      // These four raw 2304-byte layers are written uncoded. getLocId reads 12002 where the fourth
      // layer holds 2 and 4 where only the third is set.
      byte[] walls = new byte[4 * 2304];
      walls[2 * 2304 + tile(5, 6)] = 3;
      walls[3 * 2304 + tile(5, 6)] = 2;
      walls[2 * 2304 + tile(7, 7)] = 4;
      objects.write(walls);
      int[] marks = new int[2304];
      marks[tile(3, 3)] = 2;
      // Marks and rotations fold only runs of zeros, while types fold every repeat.
      MapData.runs(objects, marks, false);
      int[] types = new int[2304];
      Arrays.fill(types, 6);
      types[tile(0, 1)] = 3;
      MapData.runs(objects, types, true);
      int[] rotations = new int[2304];
      rotations[tile(9, 9)] = 4;
      MapData.runs(objects, rotations, false);
      // Objects: skip to (8, 8), place object 2, skip over the rest.
      ByteArrayOutputStream placed = new ByteArrayOutputStream();
      // Byte 128 + n skips n tiles, at most 127 per byte, so skipping 392 tiles takes 127, 127,
      // 127 and 11.
      for(int skip = tile(8, 8); skip > 0; skip -= Math.min(skip, 127)) {
         placed.write(128 + Math.min(skip, 127));
      }

      placed.write(2);
      // Skipping the other 2304 - 392 - 1 = 1911 tiles makes the entry cover the whole sector.
      for(int skip = 2304 - tile(8, 8) - 1; skip > 0; skip -= Math.min(skip, 127)) {
         placed.write(128 + Math.min(skip, 127));
      }

      this.scene.primaryArchive = MapData.zip(name + StringPool.get(2684), terrain.toByteArray());
      this.scene.secondaryArchive = MapData.zip(name + StringPool.get(2689), objects.toByteArray(), name + StringPool.get(2694), placed.toByteArray());
      // A last argument of 0 puts the sector at region tiles 0 to 47; the second call passes 1,
      // which shifts it to 48 onward on x.
      this.scene.loadSector(1, 1, 0, 0);

      // Tile (1, 0) sits 12 above 384 after delta 2. Tile (2, 0), whose running sum is 2 + 126 =
      // 128, reads 384 again.
      assertArrayEquals(new int[]{384, 396, 384, 384}, new int[]{this.scene.getTileHeight(0, 0), this.scene.getTileHeight(1, 0), this.scene.getTileHeight(2, 0), this.scene.getTileHeight(3, 0)});
      // The sum carries into the next column.
      assertEquals(384, this.scene.getTileHeight(0, 1));
      assertEquals(70, this.scene.getTileShape(20, 20));
      assertEquals(12002, this.scene.getLocId(5, 6));
      assertEquals(4, this.scene.getLocId(7, 7));
      assertEquals(48002, this.scene.getLocId(8, 8));
      assertEquals(2, this.scene.getTileMark(3, 3));
      assertEquals(0, this.scene.getTileMark(3, 4));
      assertArrayEquals(new int[]{6, 3, 6, 6}, new int[]{this.scene.getTileType(0, 0, 0), this.scene.getTileType(0, 1, 0), this.scene.getTileType(0, 2, 0), this.scene.getTileType(47, 47, 0)});
      assertEquals(4, this.scene.getTileRotation(9, 9));
      assertEquals(0, this.scene.getTileRotation(9, 10));

      // The primary archive lacks the heights; the fallback archive has them.
      this.scene.fallbackArchive = this.scene.primaryArchive;
      // The new primary archive holds only the objects entry, so tile (49, 0) reads 396 only if
      // heights come from fallbackArchive.
      this.scene.primaryArchive = MapData.zip(name + StringPool.get(2689), objects.toByteArray());
      this.scene.loadSector(1, 1, 0, 1);
      assertEquals(396, this.scene.getTileHeight(49, 0));
   }

   @Test
   void sectorsWithoutDataAreBlank() throws IOException {
      int[][] layers = pathTiles();
      Arrays.fill(layers[MapData.HEIGHTS], 10);
      // Only sector (2, 1) gets a file; sector (1, 1) has no data.
      this.files.add(MapData.write(0, 2, 1, layers));
      this.scene.loadTileModels(72, 72, 0);

      // The stored height 10 reads back as 30 at (60, 10), while the blank sector reads 0.
      assertEquals(0, this.scene.getTileHeight(10, 10));
      assertEquals(30, this.scene.getTileHeight(60, 10));
      assertEquals(2, this.scene.getTileType(10, 10, 0));
      // Row 47 borders blank sector (1, 2); column 47 borders sector (2, 1), which has data.
      assertEquals(2, this.scene.getTileType(10, 47, 0));
      assertEquals(9, this.scene.getTileType(47, 10, 0));

      // On plane 3 blank tiles become type 8, rock, which occludes and so gives flag 64.
      this.scene.loadTileModels(72, 72, 3);
      assertEquals(8, this.scene.getTileType(10, 10, 3));
      assertEquals(64, this.scene.getFlags(10, 10));
   }

   @Test
   void getHeightAtInterpolatesEachTriangle() throws IOException {
      int[][] layers = pathTiles();
      layers[MapData.HEIGHTS][tile(10, 10)] = 10;
      layers[MapData.HEIGHTS][tile(11, 10)] = 20;
      layers[MapData.HEIGHTS][tile(10, 11)] = 30;
      layers[MapData.HEIGHTS][tile(11, 11)] = 40;
      this.writeSector(0, layers);
      int[][] beside = pathTiles();
      Arrays.fill(beside[MapData.HEIGHTS], 50);
      this.files.add(MapData.write(0, 2, 1, beside));
      this.scene.loadTileModels(72, 72, 0);

      // Near corner (10, 10): 30 + 30 / 4 + 60 / 4. Near corner (11, 11): 120 - 30 / 4 - 60 / 4.
      assertEquals(52, this.scene.getHeightAt(10 * 128 + 32, 10 * 128 + 32));
      assertEquals(98, this.scene.getHeightAt(10 * 128 + 96, 10 * 128 + 96));
      // Tile 94 lies in the sector filled with 50, so every corner reads 150; tile 95 and negative
      // x both give 0.
      assertEquals(150, this.scene.getHeightAt(94 * 128 + 10, 10 * 128));
      assertEquals(0, this.scene.getHeightAt(95 * 128 + 10, 10 * 128));
      assertEquals(0, this.scene.getHeightAt(-1, 10 * 128));
   }

   @Test
   void findPathGoesAroundWallsAndStopsBeside() throws IOException {
      this.writeSector(0, pathTiles());
      this.scene.loadTileModels(72, 72, 0);
      int[] queueX = new int[4096];
      int[] queueY = new int[4096];
      // A wall on the low-x edge of (12, 5) to (12, 15).
      for(int y = 5; y <= 15; ++y) {
         // A last argument of 0 selects the stone wall, solid 1, so each call sets a blocking
         // edge.
         this.scene.setWallFlag(12, y, 1, 0);
      }

      int count = this.scene.findPath(10, 10, 14, 10, 14, 10, queueX, queueY, false);
      // Round the top end, 13 steps; the tiles between turns are left out, and so is the start.
      assertEquals(5, count);
      // Read back to front, the path goes five steps to (10, 5), diagonally to (11, 4), then to
      // (12, 4) just past the wall's end. From there it takes four steps to (12, 8) and two
      // diagonals to (14, 10), 13 steps in all.
      assertArrayEquals(new int[]{14, 12, 12, 11, 10}, Arrays.copyOf(queueX, count));
      assertArrayEquals(new int[]{10, 8, 4, 4, 5}, Arrays.copyOf(queueY, count));

      // Beside the target when nothing stands between; not across the wall.
      assertEquals(1, this.scene.findPath(9, 20, 12, 20, 12, 20, queueX, queueY, true));
      assertArrayEquals(new int[]{11, 20}, new int[]{queueX[0], queueY[0]});
      this.scene.setWallFlag(30, 20, 1, 0);
      // The wall on the low-x edge of (30, 20) bars the approach from (29, 20), so the path ends
      // at (30, 19) instead.
      this.scene.findPath(27, 20, 30, 20, 30, 20, queueX, queueY, true);
      assertArrayEquals(new int[]{30, 19}, new int[]{queueX[0], queueY[0]});

      // These close all four sides of (30, 30): its own low edges, plus the low edges of (31, 30)
      // and (30, 31), which are its high edges.
      this.scene.setWallFlag(30, 30, 0, 0);
      this.scene.setWallFlag(30, 30, 1, 0);
      this.scene.setWallFlag(31, 30, 1, 0);
      this.scene.setWallFlag(30, 31, 0, 0);
      assertEquals(-1, this.scene.findPath(10, 10, 30, 30, 30, 30, queueX, queueY, false));
   }

   /** The shift of the terrain vertex at corner (x, y) in each piece that holds it. */
   int[] cornerShifts(int x, int y) {
      int[] shifts = new int[0];
      for(Model piece : this.scene.models) {
         for(int vertex = 0; vertex < piece.vertexCount; ++vertex) {
            if (piece.vertexX[vertex] == x * 128 && piece.vertexZ[vertex] == y * 128) {
               shifts = Arrays.copyOf(shifts, shifts.length + 1);
               shifts[shifts.length - 1] = piece.vertexShift[vertex];
               break;
            }
         }
      }

      return shifts;
   }

   @Test
   void blockingAndWallFlagsSetAndClearEdgesAndShade() throws IOException {
      int[][] layers = pathTiles();
      layers[MapData.ROTATIONS][tile(10, 10)] = 0;
      layers[MapData.ROTATIONS][tile(20, 10)] = 2;
      layers[MapData.ROTATIONS][tile(30, 10)] = 4;
      layers[MapData.ROTATIONS][tile(40, 10)] = 6;
      layers[MapData.ROTATIONS][tile(10, 30)] = 1;
      layers[MapData.ROTATIONS][tile(12, 24)] = 2;
      this.writeSector(0, layers);
      this.scene.loadTileModels(72, 72, 0);

      // Object 3 (category 2) blocks one edge, chosen by rotation, and the tile across it.
      int[][] edges = {{10, 10, 2, 9, 10, 8}, {20, 10, 4, 20, 11, 1}, {30, 10, 8, 31, 10, 2}, {40, 10, 1, 40, 9, 4}};
      for(int[] edge : edges) {
         // The last argument is the FloorType object index, so 2 is object 3, the gate.
         this.scene.blockTiles(edge[0], edge[1], 2);
         assertEquals(edge[2], this.scene.getFlags(edge[0], edge[1]));
         assertEquals(edge[5], this.scene.getFlags(edge[3], edge[4]));
         this.scene.unblockTiles(edge[0], edge[1], 2);
         assertEquals(0, this.scene.getFlags(edge[0], edge[1]) | this.scene.getFlags(edge[3], edge[4]));
      }

      // Rotation 1 sets no edge; object 4 (category 0) blocks nothing.
      this.scene.blockTiles(10, 30, 2);
      this.scene.blockTiles(40, 40, 3);
      assertEquals(0, this.scene.getFlags(10, 30) | this.scene.getFlags(9, 30) | this.scene.getFlags(40, 40));

      // Object 2 (2 by 1, category 1) turned by rotation 2 covers (12, 24) and (12, 25); the
      // shared corner (12, 24) is shaded in all four pieces around it.
      this.scene.blockTiles(12, 24, 1);
      // Flag 64 marks a fully blocked tile; (13, 24) stays 0 because rotation 2 lays the 2 by 1
      // footprint along y.
      assertArrayEquals(new int[]{64, 64, 0}, new int[]{this.scene.getFlags(12, 24), this.scene.getFlags(12, 25), this.scene.getFlags(13, 24)});
      // One entry per piece that holds corner (12, 24), so four entries mean every copy of the
      // corner carries the shade, and each must be reset on unblock.
      assertArrayEquals(new int[]{35, 35, 35, 35}, this.cornerShifts(12, 24));
      this.scene.unblockTiles(12, 24, 1);
      assertEquals(0, this.scene.getFlags(12, 24) | this.scene.getFlags(12, 25));
      assertArrayEquals(new int[]{0, 0, 0, 0}, this.cornerShifts(12, 24));

      // Walls of solid 1: sides 0 and 1 mark the neighbour too, 2 and 3 are the diagonals.
      int[][] sides = {{0, 1, 30, 34, 4}, {1, 2, 29, 35, 8}, {2, 16, 30, 35, 16}, {3, 32, 30, 35, 32}};
      for(int[] side : sides) {
         this.scene.setWallFlag(30, 35, side[0], 0);
         assertEquals(side[1], this.scene.getFlags(30, 35));
         assertEquals(side[4], this.scene.getFlags(side[2], side[3]));
         this.scene.clearWallFlag(30, 35, side[0], 0);
         assertEquals(0, this.scene.getFlags(30, 35) | this.scene.getFlags(side[2], side[3]));
      }

      // The fence (solid 0) is left alone both ways.
      this.scene.setWallFlag(35, 35, 0, 1);
      assertEquals(0, this.scene.getFlags(35, 35));
      this.scene.setWallFlag(35, 35, 0, 0);
      this.scene.clearWallFlag(35, 35, 0, 1);
      assertEquals(1, this.scene.getFlags(35, 35));
   }

   @Test
   void placeObjectsPlacesTurnsAndBlocksThem() throws IOException {
      int[][] layers = pathTiles();
      // Stored heights of 10 read back as 30, which placed objects take as y position -30.
      Arrays.fill(layers[MapData.HEIGHTS], 10);
      layers[MapData.LOCS][tile(10, 10)] = 48001;
      // The table, 2 by 1, turned by rotation 2 to stand on (20, 10) and (20, 11).
      layers[MapData.LOCS][tile(20, 10)] = 48002;
      // Both table tiles carry locId 48002, but only (20, 10), which holds the rotation, keeps it
      // after placeObjects.
      layers[MapData.LOCS][tile(20, 11)] = 48002;
      layers[MapData.ROTATIONS][tile(20, 10)] = 2;
      this.writeSector(0, layers);
      this.scene.loadTileModels(72, 72, 0);
      // Template index has index + 1 faces, so a copy's faceCount shows which template modelIndex
      // picked.
      Model[] templates = new Model[4];
      for(int index = 0; index < 4; ++index) {
         templates[index] = new Model(12, 4, false, false, false, false, false);
         for(int face = 0; face <= index; ++face) {
            templates[index].addFace(3, new int[]{templates[index].addVertex(0, 0, 0), templates[index].addVertex(64, 0, 0), templates[index].addVertex(0, 0, 64)}, 1, 1);
         }
      }

      int before = this.renderer.models.size();
      this.scene.placeObjects(templates);

      assertEquals(before + 2, this.renderer.models.size());
      Model tree = this.renderer.models.get(before);
      Model table = this.renderer.models.get(before + 1);
      // The tree sits at its tile centre, 10 * 128 + 64 = 1344 on x and z. The table's z of 1408 =
      // 11 * 128 lies midway along its two tiles, and rotation 2 gives yaw 64, a quarter turn.
      assertArrayEquals(new int[]{1, 1344, -30, 1344, 0}, new int[]{tree.faceCount, tree.positionX, tree.positionY, tree.positionZ, tree.yaw});
      assertArrayEquals(new int[]{2, 2624, -30, 1408, 64}, new int[]{table.faceCount, table.positionX, table.positionY, table.positionZ, table.yaw});
      // The placed copy moved, not the template.
      assertEquals(0, templates[1].positionX);
      // Category 1 sets 64 on each footprint tile; (21, 10) stays 0 because the turned table does
      // not reach it.
      assertArrayEquals(new int[]{64, 64, 64, 0}, new int[]{this.scene.getFlags(10, 10), this.scene.getFlags(20, 10), this.scene.getFlags(20, 11), this.scene.getFlags(21, 10)});
      assertEquals(48002, this.scene.getLocId(20, 10));
      assertEquals(0, this.scene.getLocId(20, 11));
   }

   @Test
   void unloadDropsPiecesAndClearsTheRendererOnlyWhenCached() {
      this.scene.loadTileModels(72, 72, 0);
      // With cached at its starting value, unload also empties the renderer.
      this.scene.unload();
      assertEquals(0, this.renderer.models.size());
      for(int index = 0; index < 64; ++index) {
         assertNull(this.scene.models[index]);
         for(int plane = 0; plane < 4; ++plane) {
            assertNull(this.scene.wallModels[plane][index]);
            assertNull(this.scene.roofModels[plane][index]);
         }
      }

      this.scene.loadTileModels(72, 72, 0);
      // With cached false, the 448 models, 64 + 3 × 128, stay in the renderer, though the pieces
      // are still dropped.
      this.scene.cached = false;
      this.scene.unload();
      assertEquals(448, this.renderer.models.size());
      assertNull(this.scene.models[0]);
   }
}
