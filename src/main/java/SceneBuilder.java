/*
 * Turns map data for a 96 by 96 tile area into renderable scenery and collision data. loadSector
 * fills one of four 48 by 48 slots in the per-tile arrays, either from a fixed-size file or from
 * run-length coded archive entries. loadRegion then reads those arrays through the sector-aware
 * getters to build ground, wall and roof models, each split into 64 pieces handed to the renderer.
 * When it rebuilds terrain it also builds the minimap picture, tileFlags and vertexHeights.
 * tileFlags is the shared collision grid: findPath searches it, and blockTiles, unblockTiles,
 * setWallFlag and clearWallFlag edit it and call refreshBlocked, which re-shades ground corners
 * through setCornerShade. Those shading calls index the ground pieces, so a terrain rebuild must
 * have run before them.
 */
import text.StringPool;

import java.io.IOException;

/**
 * Every per-tile array is held as four slots of 2304 entries, one per 48 by 48 sector, indexed
 * localX * 48 + localY.
 */
public class SceneBuilder {
   /**
    * Builds the models for one plane around world tile (x, y). With rebuildTerrain it also
    * rebuilds the ground faces, minimap, tileFlags and vertexHeights. Without it, walls and roofs
    * stand on the vertexHeights left by the previous call, which by then include that call's wall
    * and roof rises; this is how loadTileModels stacks planes 1 and 2 above plane 0. The wall pass
    * runs before the roof pass because the roof passes read the heights raised by raiseVertices.
    */
   public final void loadRegion(int x, int y, int plane, boolean rebuildTerrain) {
      // Adding 24 before dividing rounds to the nearest multiple of 48, and the loaded sectors
      // start at sectorX - 1. For x = 100, sectorX = 124 / 48 = 2, so sectors 1 and 2 fill the
      // low-x and high-x slots.
      int sectorX = (x + 24) / 48;
      int sectorY = (y + 24) / 48;
      // Slot numbers follow the getters' layout: 0 for low x and low y, 1 for high x, 2 for high
      // y, 3 for both.
      this.loadSector(sectorX - 1, sectorY - 1, plane, 0);
      this.loadSector(sectorX, sectorY - 1, plane, 1);
      this.loadSector(sectorX - 1, sectorY, plane, 2);
      this.loadSector(sectorX, sectorY, plane, 3);
      // Runs after all four slots are filled because it compares tiles at column or row 47 with
      // their neighbours at 48, which lie in another slot.
      this.fixTileEdges();
      // The work model is created on the first call, then reset and reused for each of the ground,
      // wall and roof builds.
      if (this.workModel == null) {
         this.workModel = new Model(18688, 18688, true, true, false, false, true);
      }

      if (rebuildTerrain) {
         this.minimap.reset();

         // Collision flags are cleared only when terrain is rebuilt; calls with rebuildTerrain
         // false leave the grid of the earlier plane in place.
         for(int tileX = 0; tileX < 96; ++tileX) {
            for(int tileY = 0; tileY < 96; ++tileY) {
               this.tileFlags[tileX][tileY] = 0;
            }
         }

         // Ground vertices are added in x-major order so that the face code below can address
         // corner (tileX, tileY) directly as tileX * 96 + tileY.
         Model model = this.workModel;
         model.reset();

         for(int tileX = 0; tileX < 96; ++tileX) {
            for(int tileY = 0; tileY < 96; ++tileY) {
               // A corner touching any tile of floor kind 4 is pulled to height 0 in this ground
               // mesh; the third pass adds separate quads at true corner heights for those tiles.
               int height = -this.getTileHeight(tileX, tileY);
               if (this.getTileType(tileX, tileY, plane) > 0 && FloorType.type[this.getTileType(tileX, tileY, plane) - 1] == 4) {
                  height = 0;
               }

               if (this.getTileType(tileX - 1, tileY, plane) > 0 && FloorType.type[this.getTileType(tileX - 1, tileY, plane) - 1] == 4) {
                  height = 0;
               }

               if (this.getTileType(tileX, tileY - 1, plane) > 0 && FloorType.type[this.getTileType(tileX, tileY - 1, plane) - 1] == 4) {
                  height = 0;
               }

               if (this.getTileType(tileX - 1, tileY - 1, plane) > 0 && FloorType.type[this.getTileType(tileX - 1, tileY - 1, plane) - 1] == 4) {
                  height = 0;
               }

               // Each corner gets a random shiftVertex offset from -5 to 4, since (int)(random *
               // 10) is 0 to 9; setPieceCornerShade later uses the same call for wall shading.
               model.shiftVertex(model.addVertex(tileX * this.tileSize, height, tileY * this.tileSize), (int)(Math.random() * 10.0) - 5);
            }
         }

         // Faces need the corner at +1, so only 95 by 95 tiles are built; the last row and column
         // of vertices only close the tiles before them.
         for(int tileX = 0; tileX < 95; ++tileX) {
            for(int tileY = 0; tileY < 95; ++tileY) {
               int shape = this.getTileShape(tileX, tileY);
               // The shape byte picks one of the 256 palette entries as the ground colour, and
               // baseColor keeps it for the blending cases below.
               int colorA = this.palette[shape];
               int colorB = colorA;
               int baseColor = colorA;
               // diagonal picks the split line. 0 cuts from corner (x + 1, y) to (x, y + 1),
               // giving colorA the half at (x, y) and colorB the half at (x + 1, y + 1). 1 cuts
               // from (x, y) to (x + 1, y + 1), giving colorA the half at (x, y + 1) and colorB
               // the half at (x + 1, y).
               int diagonal = 0;
               // On planes 1 and 2, tiles without a type keep the marker colour emptyValue,
               // so no ground face is made for them.
               if (plane == 1 || plane == 2) {
                  colorA = this.emptyValue;
                  colorB = this.emptyValue;
                  baseColor = this.emptyValue;
               }

               // A typed tile replaces both halves with its floor colour; the checks below may
               // then hand one half to a neighbour's colour or back to the ground colour.
               if (this.getTileType(tileX, tileY, plane) > 0) {
                  int tileType = this.getTileType(tileX, tileY, plane);
                  int floorKind = FloorType.type[tileType - 1];
                  int tileKind = this.getTileKind(tileX, tileY, plane);
                  colorA = colorB = FloorType.color[tileType - 1];
                  // Floor kind 4 tiles get a fixed colour in this mesh, 31 for type 12 and 1
                  // otherwise. The third pass adds a quad in their floor colour for those not on
                  // the area edge.
                  if (floorKind == 4) {
                     colorA = 1;
                     colorB = 1;
                     if (tileType == 12) {
                        colorA = 31;
                        colorB = 31;
                     }
                  }

                  // Kind 5 tiles that carry a diagonal wall (loc 1 to 23999) copy a neighbour's
                  // colour into the half facing two coloured neighbours. Pairs are tried in this
                  // order: x - 1 with y - 1, x + 1 with y + 1, x + 1 with y - 1, x - 1 with y + 1.
                  // On planes 1 and 2 an untyped neighbour returns emptyValue through the
                  // baseColor fallback, so it does not count.
                  if (floorKind == 5) {
                     if (this.getLocId(tileX, tileY) > 0 && this.getLocId(tileX, tileY) < 24000) {
                        if (this.getTileColor(tileX - 1, tileY, plane, baseColor) != this.emptyValue && this.getTileColor(tileX, tileY - 1, plane, baseColor) != this.emptyValue) {
                           colorA = this.getTileColor(tileX - 1, tileY, plane, baseColor);
                           diagonal = 0;
                        } else if (this.getTileColor(tileX + 1, tileY, plane, baseColor) != this.emptyValue && this.getTileColor(tileX, tileY + 1, plane, baseColor) != this.emptyValue) {
                           colorB = this.getTileColor(tileX + 1, tileY, plane, baseColor);
                           diagonal = 0;
                        } else if (this.getTileColor(tileX + 1, tileY, plane, baseColor) != this.emptyValue && this.getTileColor(tileX, tileY - 1, plane, baseColor) != this.emptyValue) {
                           colorB = this.getTileColor(tileX + 1, tileY, plane, baseColor);
                           diagonal = 1;
                        } else if (this.getTileColor(tileX - 1, tileY, plane, baseColor) != this.emptyValue && this.getTileColor(tileX, tileY + 1, plane, baseColor) != this.emptyValue) {
                           colorA = this.getTileColor(tileX - 1, tileY, plane, baseColor);
                           diagonal = 1;
                        }
                     }
                  } else if (floorKind != 2 || this.getLocId(tileX, tileY) > 0 && this.getLocId(tileX, tileY) < 24000) {
                     if (this.getTileKind(tileX - 1, tileY, plane) != tileKind && this.getTileKind(tileX, tileY - 1, plane) != tileKind) {
                        colorA = baseColor;
                        diagonal = 0;
                     } else if (this.getTileKind(tileX + 1, tileY, plane) != tileKind && this.getTileKind(tileX, tileY + 1, plane) != tileKind) {
                        colorB = baseColor;
                        diagonal = 0;
                     } else if (this.getTileKind(tileX + 1, tileY, plane) != tileKind && this.getTileKind(tileX, tileY - 1, plane) != tileKind) {
                        colorB = baseColor;
                        diagonal = 1;
                     } else if (this.getTileKind(tileX - 1, tileY, plane) != tileKind && this.getTileKind(tileX, tileY + 1, plane) != tileKind) {
                        colorA = baseColor;
                        diagonal = 1;
                     }
                  }

                  // Occluding floors set bit 64, which findPath's masks treat as a fully blocked
                  // tile and refreshBlocked shades around.
                  if (FloorType.occludes[tileType - 1] != 0) {
                     this.tileFlags[tileX][tileY] |= 64;
                  }

                  // Bit 128 records floor kind 2 on the tile.
                  if (FloorType.type[tileType - 1] == 2) {
                     this.tileFlags[tileX][tileY] |= 128;
                  }
               }

               // The minimap cell is painted with the same split and colours as the ground faces.
               this.drawMinimapTile(tileX, tileY, diagonal, colorA, colorB);
               // slope is the height sum of the y + 1 edge minus that of the y edge. A ramp along
               // x with h(x, y) = h(x, y + 1) = 0 and h(x + 1, y) = h(x + 1, y + 1) = 3 gives 3 -
               // 3 + 0 - 0 = 0, so one quad. A ramp along y with the y + 1 corners at 3 gives 6,
               // so two triangles.
               int slope = this.getTileHeight(tileX + 1, tileY + 1) - this.getTileHeight(tileX + 1, tileY) + this.getTileHeight(tileX, tileY + 1) - this.getTileHeight(tileX, tileY);
               if (colorA == colorB && slope == 0) {
                  // emptyValue in a colour means no face for that half, which is how planes 1 and
                  // 2 leave untyped tiles open.
                  if (colorA != this.emptyValue) {
                     int[] vertices = new int[4];
                     // Quad corners are in the order (x + 1, y), (x, y), (x, y + 1), (x + 1, y +
                     // 1), using index = x * 96 + y.
                     vertices[0] = tileY + tileX * 96 + 96;
                     vertices[1] = tileY + tileX * 96;
                     vertices[2] = tileY + tileX * 96 + 1;
                     vertices[3] = tileY + tileX * 96 + 96 + 1;
                     int face = model.addFace(4, vertices, this.emptyValue, colorA);
                     // tileXs and tileYs map each ground face index back to its tile, and faceTags
                     // marks ground faces as 200000 + face.
                     this.tileXs[face] = tileX;
                     this.tileYs[face] = tileY;
                     model.faceTags[face] = 200000 + face;
                  }
               } else {
                  int[] first = new int[3];
                  int[] second = new int[3];
                  if (diagonal == 0) {
                     if (colorA != this.emptyValue) {
                        first[0] = tileY + tileX * 96 + 96;
                        first[1] = tileY + tileX * 96;
                        first[2] = tileY + tileX * 96 + 1;
                        int face = model.addFace(3, first, this.emptyValue, colorA);
                        this.tileXs[face] = tileX;
                        this.tileYs[face] = tileY;
                        model.faceTags[face] = 200000 + face;
                     }

                     if (colorB != this.emptyValue) {
                        second[0] = tileY + tileX * 96 + 1;
                        second[1] = tileY + tileX * 96 + 96 + 1;
                        second[2] = tileY + tileX * 96 + 96;
                        int face = model.addFace(3, second, this.emptyValue, colorB);
                        this.tileXs[face] = tileX;
                        this.tileYs[face] = tileY;
                        model.faceTags[face] = 200000 + face;
                     }
                  } else {
                     if (colorA != this.emptyValue) {
                        first[0] = tileY + tileX * 96 + 1;
                        first[1] = tileY + tileX * 96 + 96 + 1;
                        first[2] = tileY + tileX * 96;
                        int face = model.addFace(3, first, this.emptyValue, colorA);
                        this.tileXs[face] = tileX;
                        this.tileYs[face] = tileY;
                        model.faceTags[face] = 200000 + face;
                     }

                     if (colorB != this.emptyValue) {
                        second[0] = tileY + tileX * 96 + 96;
                        second[1] = tileY + tileX * 96;
                        second[2] = tileY + tileX * 96 + 96 + 1;
                        int face = model.addFace(3, second, this.emptyValue, colorB);
                        this.tileXs[face] = tileX;
                        this.tileYs[face] = tileY;
                        model.faceTags[face] = 200000 + face;
                     }
                  }
               }
            }
         }

         // Third pass for tiles 1 to 94. A kind 4 tile gets a quad at its true corner heights in
         // its floor colour. A tile that is untyped or not kind 3 gets one such quad for each kind
         // 4 neighbour, in that neighbour's colour, which widens the area by one tile. Each quad
         // adds four fresh vertices, and the minimap cell is repainted in the same colour.
         for(int tileX = 1; tileX < 95; ++tileX) {
            for(int tileY = 1; tileY < 95; ++tileY) {
               if (this.getTileType(tileX, tileY, plane) > 0 && FloorType.type[this.getTileType(tileX, tileY, plane) - 1] == 4) {
                  int color = FloorType.color[this.getTileType(tileX, tileY, plane) - 1];
                  int v1 = model.addVertex(tileX * this.tileSize, -this.getTileHeight(tileX, tileY), tileY * this.tileSize);
                  int v2 = model.addVertex((tileX + 1) * this.tileSize, -this.getTileHeight(tileX + 1, tileY), tileY * this.tileSize);
                  int v3 = model.addVertex((tileX + 1) * this.tileSize, -this.getTileHeight(tileX + 1, tileY + 1), (tileY + 1) * this.tileSize);
                  int v4 = model.addVertex(tileX * this.tileSize, -this.getTileHeight(tileX, tileY + 1), (tileY + 1) * this.tileSize);
                  int face = model.addFace(4, new int[]{v1, v2, v3, v4}, color, this.emptyValue);
                  this.tileXs[face] = tileX;
                  this.tileYs[face] = tileY;
                  model.faceTags[face] = 200000 + face;
                  this.drawMinimapTile(tileX, tileY, 0, color, color);
               } else if (this.getTileType(tileX, tileY, plane) == 0 || FloorType.type[this.getTileType(tileX, tileY, plane) - 1] != 3) {
                  if (this.getTileType(tileX, tileY + 1, plane) > 0 && FloorType.type[this.getTileType(tileX, tileY + 1, plane) - 1] == 4) {
                     int color = FloorType.color[this.getTileType(tileX, tileY + 1, plane) - 1];
                     int v1 = model.addVertex(tileX * this.tileSize, -this.getTileHeight(tileX, tileY), tileY * this.tileSize);
                     int v2 = model.addVertex((tileX + 1) * this.tileSize, -this.getTileHeight(tileX + 1, tileY), tileY * this.tileSize);
                     int v3 = model.addVertex((tileX + 1) * this.tileSize, -this.getTileHeight(tileX + 1, tileY + 1), (tileY + 1) * this.tileSize);
                     int v4 = model.addVertex(tileX * this.tileSize, -this.getTileHeight(tileX, tileY + 1), (tileY + 1) * this.tileSize);
                     int face = model.addFace(4, new int[]{v1, v2, v3, v4}, color, this.emptyValue);
                     this.tileXs[face] = tileX;
                     this.tileYs[face] = tileY;
                     model.faceTags[face] = 200000 + face;
                     this.drawMinimapTile(tileX, tileY, 0, color, color);
                  }

                  if (this.getTileType(tileX, tileY - 1, plane) > 0 && FloorType.type[this.getTileType(tileX, tileY - 1, plane) - 1] == 4) {
                     int color = FloorType.color[this.getTileType(tileX, tileY - 1, plane) - 1];
                     int v1 = model.addVertex(tileX * this.tileSize, -this.getTileHeight(tileX, tileY), tileY * this.tileSize);
                     int v2 = model.addVertex((tileX + 1) * this.tileSize, -this.getTileHeight(tileX + 1, tileY), tileY * this.tileSize);
                     int v3 = model.addVertex((tileX + 1) * this.tileSize, -this.getTileHeight(tileX + 1, tileY + 1), (tileY + 1) * this.tileSize);
                     int v4 = model.addVertex(tileX * this.tileSize, -this.getTileHeight(tileX, tileY + 1), (tileY + 1) * this.tileSize);
                     int face = model.addFace(4, new int[]{v1, v2, v3, v4}, color, this.emptyValue);
                     this.tileXs[face] = tileX;
                     this.tileYs[face] = tileY;
                     model.faceTags[face] = 200000 + face;
                     this.drawMinimapTile(tileX, tileY, 0, color, color);
                  }

                  if (this.getTileType(tileX + 1, tileY, plane) > 0 && FloorType.type[this.getTileType(tileX + 1, tileY, plane) - 1] == 4) {
                     int color = FloorType.color[this.getTileType(tileX + 1, tileY, plane) - 1];
                     int v1 = model.addVertex(tileX * this.tileSize, -this.getTileHeight(tileX, tileY), tileY * this.tileSize);
                     int v2 = model.addVertex((tileX + 1) * this.tileSize, -this.getTileHeight(tileX + 1, tileY), tileY * this.tileSize);
                     int v3 = model.addVertex((tileX + 1) * this.tileSize, -this.getTileHeight(tileX + 1, tileY + 1), (tileY + 1) * this.tileSize);
                     int v4 = model.addVertex(tileX * this.tileSize, -this.getTileHeight(tileX, tileY + 1), (tileY + 1) * this.tileSize);
                     int face = model.addFace(4, new int[]{v1, v2, v3, v4}, color, this.emptyValue);
                     this.tileXs[face] = tileX;
                     this.tileYs[face] = tileY;
                     model.faceTags[face] = 200000 + face;
                     this.drawMinimapTile(tileX, tileY, 0, color, color);
                  }

                  if (this.getTileType(tileX - 1, tileY, plane) > 0 && FloorType.type[this.getTileType(tileX - 1, tileY, plane) - 1] == 4) {
                     int color = FloorType.color[this.getTileType(tileX - 1, tileY, plane) - 1];
                     int v1 = model.addVertex(tileX * this.tileSize, -this.getTileHeight(tileX, tileY), tileY * this.tileSize);
                     int v2 = model.addVertex((tileX + 1) * this.tileSize, -this.getTileHeight(tileX + 1, tileY), tileY * this.tileSize);
                     int v3 = model.addVertex((tileX + 1) * this.tileSize, -this.getTileHeight(tileX + 1, tileY + 1), (tileY + 1) * this.tileSize);
                     int v4 = model.addVertex(tileX * this.tileSize, -this.getTileHeight(tileX, tileY + 1), (tileY + 1) * this.tileSize);
                     int face = model.addFace(4, new int[]{v1, v2, v3, v4}, color, this.emptyValue);
                     this.tileXs[face] = tileX;
                     this.tileYs[face] = tileY;
                     model.faceTags[face] = 200000 + face;
                     this.drawMinimapTile(tileX, tileY, 0, color, color);
                  }
               }
            }
         }

         model.setLight(true, 40, 48, -50, -10, -50);
         // The model is split into 8 by 8 pieces of 1536 units (12 tiles) each, covering all 96
         // tiles. setPieceCornerShade and setCornerShade index models with the same layout.
         this.models = this.workModel.split(0, 0, 1536, 1536, 8, 64, 233, false);

         // All 64 ground pieces go to the renderer, and unload later drops them.
         for(int index = 0; index < 64; ++index) {
            this.renderer.add(this.models[index]);
         }

         // vertexHeights starts as the plain terrain height of each corner. The wall and roof
         // passes below add to it, and these additions carry into later calls made without a
         // terrain rebuild.
         for(int tileX = 0; tileX < 96; ++tileX) {
            for(int tileY = 0; tileY < 96; ++tileY) {
               this.vertexHeights[tileX][tileY] = this.getTileHeight(tileX, tileY);
            }
         }
      }

      this.workModel.reset();
      int wallColor = 6316128;

      // A tile can hold three wall kinds: an underlay wall on its y edge from (x, y) to (x + 1,
      // y), an overlay wall on its x edge from (x, y) to (x, y + 1), and a diagonal loc wall. Only
      // ids whose locType is 0 are modelled here. Solid walls set flag bits only during a terrain
      // rebuild.
      for(int tileX = 0; tileX < 95; ++tileX) {
         for(int tileY = 0; tileY < 95; ++tileY) {
            int underlay = this.getUnderlayId(tileX, tileY);
            if (underlay > 0 && FloorType.locType[underlay - 1] == 0) {
               this.buildLocFace(this.workModel, underlay - 1, tileX, tileY, tileX + 1, tileY);
               // Bit 1 is a wall on the tile's low-y edge; the tile at y - 1 gets bit 4 for the
               // same edge seen from its high-y side.
               if (rebuildTerrain && FloorType.solid[underlay - 1] != 0) {
                  this.tileFlags[tileX][tileY] |= 1;
                  if (tileY > 0) {
                     this.setTileFlag(tileX, tileY - 1, 4);
                  }
               }

               if (rebuildTerrain) {
                  // Minimap cells are 3 pixels per tile, so the wall is drawn on the cell's first
                  // row.
                  this.minimap.drawHorizontalLine(tileX * 3, tileY * 3, 3, wallColor);
               }
            }

            int overlay = this.getOverlayType(tileX, tileY);
            if (overlay > 0 && FloorType.locType[overlay - 1] == 0) {
               this.buildLocFace(this.workModel, overlay - 1, tileX, tileY, tileX, tileY + 1);
               if (rebuildTerrain && FloorType.solid[overlay - 1] != 0) {
                  // Bit 2 is a wall on the low-x edge, mirrored as bit 8 on the tile at x - 1.
                  this.tileFlags[tileX][tileY] |= 2;
                  if (tileX > 0) {
                     this.setTileFlag(tileX - 1, tileY, 8);
                  }
               }

               if (rebuildTerrain) {
                  this.minimap.drawVerticalLine(tileX * 3, tileY * 3, 3, wallColor);
               }
            }

            int loc = this.getLocId(tileX, tileY);
            // Loc ids 1 to 11999 are diagonal walls from (x, y) to (x + 1, y + 1), stored under
            // bit 32 and drawn as three dots down the cell's main diagonal.
            if (loc > 0 && loc < 12000 && FloorType.locType[loc - 1] == 0) {
               this.buildLocFace(this.workModel, loc - 1, tileX, tileY, tileX + 1, tileY + 1);
               if (rebuildTerrain && FloorType.solid[loc - 1] != 0) {
                  this.tileFlags[tileX][tileY] |= 32;
               }

               if (rebuildTerrain) {
                  this.minimap.drawDot(tileX * 3, tileY * 3, wallColor);
                  this.minimap.drawDot(tileX * 3 + 1, tileY * 3 + 1, wallColor);
                  this.minimap.drawDot(tileX * 3 + 2, tileY * 3 + 2, wallColor);
               }
            }

            // Ids 12001 to 23999 come from the second loc layer (byte + 12000) and run from (x +
            // 1, y) to (x, y + 1); their table index is loc - 12001, and their flag bit is 16.
            if (loc > 12000 && loc < 24000 && FloorType.locType[loc - 12001] == 0) {
               this.buildLocFace(this.workModel, loc - 12001, tileX + 1, tileY, tileX, tileY + 1);
               if (rebuildTerrain && FloorType.solid[loc - 12001] != 0) {
                  this.tileFlags[tileX][tileY] |= 16;
               }

               if (rebuildTerrain) {
                  this.minimap.drawDot(tileX * 3 + 2, tileY * 3, wallColor);
                  this.minimap.drawDot(tileX * 3 + 1, tileY * 3 + 1, wallColor);
                  this.minimap.drawDot(tileX * 3, tileY * 3 + 2, wallColor);
               }
            }
         }
      }

      if (rebuildTerrain) {
         // The picture is 285 pixels square: 95 built tiles times 3 pixels.
         this.minimap.savePicture(this.pictureBase - 1, 0, 0, 285, 285);
      }

      this.workModel.setLight(false, 60, 24, -50, -10, -50);
      // Wall pieces are kept per plane, so planes built without a terrain rebuild keep their own
      // walls beside plane 0's.
      this.wallModels[plane] = this.workModel.split(0, 0, 1536, 1536, 8, 64, 338, true);

      for(int index = 0; index < 64; ++index) {
         this.renderer.add(this.wallModels[plane][index]);
      }

      // Raises both end corners of every wall, whatever its locType, so that roofs and the next
      // plane's walls sit on top. This runs after the wall faces were made, so the walls
      // themselves start at the unraised heights.
      for(int tileX = 0; tileX < 95; ++tileX) {
         for(int tileY = 0; tileY < 95; ++tileY) {
            int underlay = this.getUnderlayId(tileX, tileY);
            if (underlay > 0) {
               this.raiseVertices(underlay - 1, tileX, tileY, tileX + 1, tileY);
            }

            int overlay = this.getOverlayType(tileX, tileY);
            if (overlay > 0) {
               this.raiseVertices(overlay - 1, tileX, tileY, tileX, tileY + 1);
            }

            int loc = this.getLocId(tileX, tileY);
            if (loc > 0 && loc < 12000) {
               this.raiseVertices(loc - 1, tileX, tileY, tileX + 1, tileY + 1);
            }

            if (loc > 12000 && loc < 24000) {
               this.raiseVertices(loc - 12001, tileX + 1, tileY, tileX, tileY + 1);
            }
         }
      }

      // For each roof-marked tile, all four corners are set to its highest corner, raised or not,
      // since the tests below read the local heights with the 80000 marker already dropped. A
      // corner shared with a tile processed later is then read as a plain height.
      for(int tileX = 1; tileX < 95; ++tileX) {
         for(int tileY = 1; tileY < 95; ++tileY) {
            if (this.getTileMark(tileX, tileY) > 0) {
               int x1 = tileX;
               int y1 = tileY;
               int x2 = tileX + 1;
               int y2 = tileY;
               int x3 = tileX + 1;
               int y3 = tileY + 1;
               int x4 = tileX;
               int y4 = tileY + 1;
               int maxHeight = 0;
               int h1 = this.vertexHeights[x1][y1];
               int h2 = this.vertexHeights[x2][y2];
               int h3 = this.vertexHeights[x3][y3];
               int h4 = this.vertexHeights[x4][y4];
               if (h1 > 80000) {
                  h1 -= 80000;
               }

               if (h2 > 80000) {
                  h2 -= 80000;
               }

               if (h3 > 80000) {
                  h3 -= 80000;
               }

               if (h4 > 80000) {
                  h4 -= 80000;
               }

               if (h1 > 0) {
                  maxHeight = h1;
               }

               if (h2 > maxHeight) {
                  maxHeight = h2;
               }

               if (h3 > maxHeight) {
                  maxHeight = h3;
               }

               if (h4 > maxHeight) {
                  maxHeight = h4;
               }

               // A height of exactly 80000 escapes the strict tests above, so the maximum is
               // checked once more with >=.
               if (maxHeight >= 80000) {
                  maxHeight -= 80000;
               }

               // Unraised corners take the tile's highest corner, and raised ones keep their own
               // height with the marker removed from the array.
               if (h1 < 80000) {
                  this.vertexHeights[x1][y1] = maxHeight;
               } else {
                  this.vertexHeights[x1][y1] -= 80000;
               }

               if (h2 < 80000) {
                  this.vertexHeights[x2][y2] = maxHeight;
               } else {
                  this.vertexHeights[x2][y2] -= 80000;
               }

               if (h3 < 80000) {
                  this.vertexHeights[x3][y3] = maxHeight;
               } else {
                  this.vertexHeights[x3][y3] -= 80000;
               }

               if (h4 < 80000) {
                  this.vertexHeights[x4][y4] = maxHeight;
               } else {
                  this.vertexHeights[x4][y4] -= 80000;
               }
            }
         }
      }

      this.workModel.reset();

      // Roof pass: one or two faces per marked tile, built from vertexHeights after the levelling
      // above.
      for(int tileX = 1; tileX < 95; ++tileX) {
         for(int tileY = 1; tileY < 95; ++tileY) {
            int roof = this.getTileMark(tileX, tileY);
            if (roof > 0) {
               int x1 = tileX;
               int y1 = tileY;
               int x2 = tileX + 1;
               int y2 = tileY;
               int x3 = tileX + 1;
               int y3 = tileY + 1;
               int x4 = tileX;
               int y4 = tileY + 1;
               // px and pz hold the four corners' world x and z at 128 units per tile, in the
               // order (x, y), (x + 1, y), (x + 1, y + 1), (x, y + 1).
               int px1 = tileX * this.tileSize;
               int pz1 = tileY * this.tileSize;
               int px2 = px1 + this.tileSize;
               int pz3 = pz1 + this.tileSize;
               int px4 = px1;
               int pz2 = pz1;
               int px3 = px2;
               int pz4 = pz3;
               int h1 = this.vertexHeights[x1][y1];
               int h2 = this.vertexHeights[x2][y2];
               int h3 = this.vertexHeights[x3][y3];
               int h4 = this.vertexHeights[x4][y4];
               // rise comes from the roof mark's table entry, indexed by mark - 1.
               int rise = FloorType.rise[roof - 1];
               // A corner with marked tiles on all four sides is raised once by the roof's rise
               // value. The 80000 marker written back stops neighbouring roof tiles from adding it
               // again. The marker is dropped locally just below and from the array at the end of
               // the method.
               if (this.isTileCovered(x1, y1) && h1 < 80000) {
                  h1 += rise + 80000;
                  this.vertexHeights[x1][y1] = h1;
               }

               if (this.isTileCovered(x2, y2) && h2 < 80000) {
                  h2 += rise + 80000;
                  this.vertexHeights[x2][y2] = h2;
               }

               if (this.isTileCovered(x3, y3) && h3 < 80000) {
                  h3 += rise + 80000;
                  this.vertexHeights[x3][y3] = h3;
               }

               if (this.isTileCovered(x4, y4) && h4 < 80000) {
                  h4 += rise + 80000;
                  this.vertexHeights[x4][y4] = h4;
               }

               // A corner raised by an earlier tile still holds the marker in the array and skips
               // the raise above; dropping the marker here gives its raised height.
               if (h1 >= 80000) {
                  h1 -= 80000;
               }

               if (h2 >= 80000) {
                  h2 -= 80000;
               }

               if (h3 >= 80000) {
                  h3 -= 80000;
               }

               if (h4 >= 80000) {
                  h4 -= 80000;
               }

               // Corners on the roof outline move 16 units outward: when no marked tile touches
               // the corner one step toward lower x, the corner moves to lower x, and likewise for
               // the other three directions. For a single marked tile at (10, 10), corner (10, 10)
               // ends at x = 1264 and z = 1264, 16 below 1280 on each axis.
               int inset = 16;
               if (!this.hasMark(x1 - 1, y1)) {
                  px1 -= inset;
               }

               if (!this.hasMark(x1 + 1, y1)) {
                  px1 += inset;
               }

               if (!this.hasMark(x1, y1 - 1)) {
                  pz1 -= inset;
               }

               if (!this.hasMark(x1, y1 + 1)) {
                  pz1 += inset;
               }

               if (!this.hasMark(x2 - 1, y2)) {
                  px2 -= inset;
               }

               if (!this.hasMark(x2 + 1, y2)) {
                  px2 += inset;
               }

               if (!this.hasMark(x2, y2 - 1)) {
                  pz2 -= inset;
               }

               if (!this.hasMark(x2, y2 + 1)) {
                  pz2 += inset;
               }

               if (!this.hasMark(x3 - 1, y3)) {
                  px3 -= inset;
               }

               if (!this.hasMark(x3 + 1, y3)) {
                  px3 += inset;
               }

               if (!this.hasMark(x3, y3 - 1)) {
                  pz3 -= inset;
               }

               if (!this.hasMark(x3, y3 + 1)) {
                  pz3 += inset;
               }

               if (!this.hasMark(x4 - 1, y4)) {
                  px4 -= inset;
               }

               if (!this.hasMark(x4 + 1, y4)) {
                  px4 += inset;
               }

               if (!this.hasMark(x4, y4 - 1)) {
                  pz4 -= inset;
               }

               if (!this.hasMark(x4, y4 + 1)) {
                  pz4 += inset;
               }

               // The texture from the mark's table entry is passed to addFace with emptyValue as
               // the other colour.
               int texture = FloorType.texture[roof - 1];
               int vy1 = -h1;
               int vy2 = -h2;
               int vy3 = -h3;
               int vy4 = -h4;
               // A tile with a diagonal wall keeps only the triangle on one side when the tile
               // diagonally beyond the dropped corner is unmarked. For ids above 12000 the wall
               // runs from corner 2 to corner 4: triangle 3, 4, 2 drops corner 1 when (x - 1, y -
               // 1) is unmarked, and the next case drops corner 3 when (x + 1, y + 1) is unmarked.
               if (this.getLocId(tileX, tileY) > 12000 && this.getLocId(tileX, tileY) < 24000 && this.getTileMark(tileX - 1, tileY - 1) == 0) {
                  int[] vertices = new int[3];
                  vertices[0] = this.workModel.addVertex(px3, vy3, pz3);
                  vertices[1] = this.workModel.addVertex(px4, vy4, pz4);
                  vertices[2] = this.workModel.addVertex(px2, vy2, pz2);
                  this.workModel.addFace(3, vertices, texture, this.emptyValue);
               } else if (this.getLocId(tileX, tileY) > 12000 && this.getLocId(tileX, tileY) < 24000 && this.getTileMark(tileX + 1, tileY + 1) == 0) {
                  int[] vertices = new int[3];
                  vertices[0] = this.workModel.addVertex(px1, vy1, pz1);
                  vertices[1] = this.workModel.addVertex(px2, vy2, pz2);
                  vertices[2] = this.workModel.addVertex(px4, vy4, pz4);
                  this.workModel.addFace(3, vertices, texture, this.emptyValue);
               } else if (this.getLocId(tileX, tileY) > 0 && this.getLocId(tileX, tileY) < 12000 && this.getTileMark(tileX + 1, tileY - 1) == 0) {
                  int[] vertices = new int[3];
                  vertices[0] = this.workModel.addVertex(px4, vy4, pz4);
                  vertices[1] = this.workModel.addVertex(px1, vy1, pz1);
                  vertices[2] = this.workModel.addVertex(px3, vy3, pz3);
                  this.workModel.addFace(3, vertices, texture, this.emptyValue);
               } else if (this.getLocId(tileX, tileY) > 0 && this.getLocId(tileX, tileY) < 12000 && this.getTileMark(tileX - 1, tileY + 1) == 0) {
                  int[] vertices = new int[3];
                  vertices[0] = this.workModel.addVertex(px2, vy2, pz2);
                  vertices[1] = this.workModel.addVertex(px3, vy3, pz3);
                  vertices[2] = this.workModel.addVertex(px1, vy1, pz1);
                  this.workModel.addFace(3, vertices, texture, this.emptyValue);
               } else if (vy1 == vy2 && vy3 == vy4) {
                  int[] vertices = new int[4];
                  vertices[0] = this.workModel.addVertex(px1, vy1, pz1);
                  vertices[1] = this.workModel.addVertex(px2, vy2, pz2);
                  vertices[2] = this.workModel.addVertex(px3, vy3, pz3);
                  vertices[3] = this.workModel.addVertex(px4, vy4, pz4);
                  this.workModel.addFace(4, vertices, texture, this.emptyValue);
               } else if (vy1 == vy4 && vy2 == vy3) {
                  int[] vertices = new int[4];
                  vertices[0] = this.workModel.addVertex(px4, vy4, pz4);
                  vertices[1] = this.workModel.addVertex(px1, vy1, pz1);
                  vertices[2] = this.workModel.addVertex(px2, vy2, pz2);
                  vertices[3] = this.workModel.addVertex(px3, vy3, pz3);
                  this.workModel.addFace(4, vertices, texture, this.emptyValue);
               } else {
                  // A sloped tile splits into two triangles: along corners 1 to 3 when diagonal
                  // neighbour (x - 1, y - 1) or (x + 1, y + 1) is marked, otherwise along corners
                  // 2 to 4.
                  int split = 1;
                  if (this.getTileMark(tileX - 1, tileY - 1) > 0) {
                     split = 0;
                  }

                  if (this.getTileMark(tileX + 1, tileY + 1) > 0) {
                     split = 0;
                  }

                  if (split == 0) {
                     int[] vertices = new int[3];
                     vertices[0] = this.workModel.addVertex(px2, vy2, pz2);
                     vertices[1] = this.workModel.addVertex(px3, vy3, pz3);
                     vertices[2] = this.workModel.addVertex(px1, vy1, pz1);
                     this.workModel.addFace(3, vertices, texture, this.emptyValue);
                     int[] otherVertices = new int[3];
                     otherVertices[0] = this.workModel.addVertex(px4, vy4, pz4);
                     otherVertices[1] = this.workModel.addVertex(px1, vy1, pz1);
                     otherVertices[2] = this.workModel.addVertex(px3, vy3, pz3);
                     this.workModel.addFace(3, otherVertices, texture, this.emptyValue);
                  } else {
                     int[] vertices = new int[3];
                     vertices[0] = this.workModel.addVertex(px1, vy1, pz1);
                     vertices[1] = this.workModel.addVertex(px2, vy2, pz2);
                     vertices[2] = this.workModel.addVertex(px4, vy4, pz4);
                     this.workModel.addFace(3, vertices, texture, this.emptyValue);
                     int[] otherVertices = new int[3];
                     otherVertices[0] = this.workModel.addVertex(px3, vy3, pz3);
                     otherVertices[1] = this.workModel.addVertex(px4, vy4, pz4);
                     otherVertices[2] = this.workModel.addVertex(px2, vy2, pz2);
                     this.workModel.addFace(3, otherVertices, texture, this.emptyValue);
                  }
               }
            }
         }
      }

      this.workModel.setLight(true, 50, 50, -50, -10, -50);
      this.roofModels[plane] = this.workModel.split(0, 0, 1536, 1536, 8, 64, 169, true);

      for(int index = 0; index < 64; ++index) {
         this.renderer.add(this.roofModels[plane][index]);
      }

      // The build fails with a RuntimeException when split left the first roof piece null; its
      // message comes from StringPool.
      if (this.roofModels[plane][0] == null) {
         throw new RuntimeException(StringPool.get(2746));
      }

      // Drops the 80000 marker from corners that the roof pass raised, leaving raised heights for
      // later reads and for the next plane's call.
      for(int tileX = 0; tileX < 96; ++tileX) {
         for(int tileY = 0; tileY < 96; ++tileY) {
            if (this.vertexHeights[tileX][tileY] >= 80000) {
               this.vertexHeights[tileX][tileY] -= 80000;
            }
         }
      }
   }
   /**
    * loadRegion saves the minimap into picture slot pictureBase - 1.
    */
   int pictureBase = 750;
   boolean enabled;
   /**
    * The per-tile byte arrays are four slots of 2304, one per loaded sector, written by loadSector
    * and read through the sector-aware getters.
    */
   byte[][] tileHeights;
   byte[][] tileShapes;
   byte[][] overlayTypes;
   byte[][] underlayIds;
   /**
    * Loc ids per tile: 1 to 255 from the first layer, 12001 and up from the second, 48000 and up
    * from the object layer. placeObjects zeroes the extra tiles of a multi-tile object.
    */
   int[][] locIds;
   /**
    * Roof marks; a mark minus 1 indexes the rise and texture tables.
    */
   byte[][] tileMarks;
   byte[][] tileTypes;
   byte[][] tileRotations;
   /**
    * Collision bits: 1, 2, 4 and 8 are walls on the low-y, low-x, high-y and high-x edges; 16 and
    * 32 are the two diagonal walls; 64 is a blocked tile; 128 is floor kind 2.
    */
   int[][] tileFlags;
   /**
    * Corner heights used by walls and roofs; during loadRegion, values of 80000 or more carry a
    * raised marker.
    */
   int[][] vertexHeights;
   /**
    * Tile of each ground face, indexed by the face number addFace returns; 18432 entries, twice 96
    * by 96.
    */
   int[] tileXs;
   int[] tileYs;
   /**
    * With primaryArchive null, loadSector reads a flat file instead. The fallback archives are
    * tried when an entry is not found in the main archive for heights or objects.
    */
   byte[] primaryArchive;
   byte[] secondaryArchive;
   byte[] fallbackArchive;
   byte[] fallbackSecondaryArchive;
   final int mapSize = 96;
   final int zoneSize = 96;
   /**
    * Ground colours by shape byte, in four 64-entry ramps filled by the constructor.
    */
   int[] palette;
   /**
    * The 64 ground pieces, indexed pieceX + pieceY * 8, that setPieceCornerShade edits.
    */
   Model[] models;
   /**
    * Wall and roof pieces per plane, 4 planes by 64 pieces.
    */
   Model[][] wallModels;
   Model[][] roofModels;
   /**
    * When set, unload also clears the renderer.
    */
   boolean cached;
   Renderer renderer;
   /**
    * Marker colour: a ground half with this colour gets no face, and every face built here passes
    * it in one of its two colour slots.
    */
   final int emptyValue = 12345678;
   /**
    * World units per tile; getHeightAt's shift by 7 and mask of 127 match this size.
    */
   final int tileSize = 128;
   Model workModel;
   boolean ready;
   Minimap minimap;
   /**
    * Scratch grid for findPath: 0 means unvisited, 99 marks the start, and other values are the
    * step code back toward the start.
    */
   int[][] visited;

   /**
    * Returns the unsigned tile type at a tile of the area, or 0 outside 0 to 95. The lookup
    * depends only on x and y, so the result is whatever loadSector last stored. Tile (50, 10) is
    * in slot 1 at local (2, 10), index 2 * 48 + 10 = 106.
    */
   public final int getTileType(int x, int y, int plane) {
      if (x >= 0 && x < 96 && y >= 0 && y < 96) {
         // the 96x96 area is stored as four 48x48 sectors
         int sector = 0;
         if (x >= 48 && y < 48) {
            sector = 1;
            x -= 48;
         } else if (x < 48 && y >= 48) {
            sector = 2;
            y -= 48;
         } else if (x >= 48 && y >= 48) {
            sector = 3;
            x -= 48;
            y -= 48;
         }

         return this.tileTypes[sector][x * 48 + y] & 255;
      } else {
         return 0;
      }
   }

   /**
    * Overlay wall id at a tile, unsigned, 0 outside the area; loadRegion uses it minus 1 as the
    * table index for the wall on the tile's x edge.
    */
   public final int getOverlayType(int x, int y) {
      if (x >= 0 && x < 96 && y >= 0 && y < 96) {
         int sector = 0;
         if (x >= 48 && y < 48) {
            sector = 1;
            x -= 48;
         } else if (x < 48 && y >= 48) {
            sector = 2;
            y -= 48;
         } else if (x >= 48 && y >= 48) {
            sector = 3;
            x -= 48;
            y -= 48;
         }

         return this.overlayTypes[sector][x * 48 + y] & 255;
      } else {
         return 0;
      }
   }

   /**
    * Underlay wall id at a tile, unsigned, 0 outside the area; loadRegion uses it minus 1 for the
    * wall on the tile's y edge.
    */
   public final int getUnderlayId(int x, int y) {
      if (x >= 0 && x < 96 && y >= 0 && y < 96) {
         int sector = 0;
         if (x >= 48 && y < 48) {
            sector = 1;
            x -= 48;
         } else if (x < 48 && y >= 48) {
            sector = 2;
            y -= 48;
         } else if (x >= 48 && y >= 48) {
            sector = 3;
            x -= 48;
            y -= 48;
         }

         return this.underlayIds[sector][x * 48 + y] & 255;
      } else {
         return 0;
      }
   }

   /**
    * Shifts the first vertex of ground piece (pieceX, pieceY) found at the corner's world x and z,
    * then stops; if no vertex matches, nothing changes. The index pieceX + pieceY * 8 matches the
    * 8 by 8 split in loadRegion.
    */
   public final void setPieceCornerShade(int pieceX, int pieceY, int tileX, int tileY, int shade) {
      Model model = this.models[pieceX + pieceY * 8];

      for(int vertex = 0; vertex < model.vertexCount; ++vertex) {
         if (model.vertexX[vertex] == tileX * this.tileSize && model.vertexZ[vertex] == tileY * this.tileSize) {
            model.shiftVertex(vertex, shade);
            return;
         }
      }

   }

   /**
    * Marks object id's footprint at (x, y) in tileFlags. Rotations other than 0 and 4 swap the
    * table sizes, so sizeX 2 and sizeY 1 at rotation 2 cover 1 by 2 tiles. Category 1 blocks every
    * footprint tile with bit 64. Category 2 sets one wall edge per tile, chosen by rotation 0, 2,
    * 4 or 6, plus the mirrored bit on the neighbour across that edge; other rotations set nothing.
    * Origins outside 0 to 94 and other categories are ignored.
    */
   public final void blockTiles(int x, int y, int id) {
      if (x >= 0 && y >= 0 && x < 95 && y < 95) {
         if (FloorType.category[id] == 1 || FloorType.category[id] == 2) {
            int rotation = this.getTileRotation(x, y);
            int width;
            int height;
            if (rotation != 0 && rotation != 4) {
               height = FloorType.sizeX[id];
               width = FloorType.sizeY[id];
            } else {
               width = FloorType.sizeX[id];
               height = FloorType.sizeY[id];
            }

            for(int tileX = x; tileX < x + width; ++tileX) {
               for(int tileY = y; tileY < y + height; ++tileY) {
                  if (FloorType.category[id] == 1) {
                     this.tileFlags[tileX][tileY] |= 64;
                  } else if (rotation == 0) {
                     this.tileFlags[tileX][tileY] |= 2;
                     if (tileX > 0) {
                        this.setTileFlag(tileX - 1, tileY, 8);
                     }
                  } else if (rotation == 2) {
                     this.tileFlags[tileX][tileY] |= 4;
                     if (tileY < 95) {
                        this.setTileFlag(tileX, tileY + 1, 1);
                     }
                  } else if (rotation == 4) {
                     this.tileFlags[tileX][tileY] |= 8;
                     if (tileX < 95) {
                        this.setTileFlag(tileX + 1, tileY, 2);
                     }
                  } else if (rotation == 6) {
                     this.tileFlags[tileX][tileY] |= 1;
                     if (tileY > 0) {
                        this.setTileFlag(tileX, tileY - 1, 4);
                     }
                  }
               }
            }

            this.refreshBlocked(x, y, width, height);
         }
      }
   }

   /**
    * Clears bits by masking with 65535 - flag, which also drops any bits above the low 16. There
    * is no bounds check, so callers keep x and y in range.
    */
   public final void clearTileFlag(int x, int y, int flag) {
      this.tileFlags[x][y] &= 65535 - flag;
   }

   /**
    * Undoes setWallFlag for the same side and solid id. The masks 65534, 65533, 65519 and 65503
    * clear bit 1, 2, 16 or 32, and sides 0 and 1 also clear the mirrored neighbour bit before the
    * tile's corners are reshaded.
    */
   public final void clearWallFlag(int x, int y, int side, int id) {
      if (x >= 0 && y >= 0 && x < 95 && y < 95) {
         if (FloorType.solid[id] == 1) {
            if (side == 0) {
               this.tileFlags[x][y] &= 65534;
               if (y > 0) {
                  this.clearTileFlag(x, y - 1, 4);
               }
            } else if (side == 1) {
               this.tileFlags[x][y] &= 65533;
               if (x > 0) {
                  this.clearTileFlag(x - 1, y, 8);
               }
            } else if (side == 2) {
               this.tileFlags[x][y] &= 65519;
            } else if (side == 3) {
               this.tileFlags[x][y] &= 65503;
            }

            this.refreshBlocked(x, y, 1, 1);
         }
      }
   }

   /**
    * Drops every ground, wall and roof piece for all four planes, clearing the renderer first when
    * cached is set, then requests a garbage collection. Corner shading must wait until loadRegion
    * rebuilds the pieces.
    */
   public final void unload() {
      if (this.cached) {
         this.renderer.clear();
      }

      for(int index = 0; index < 64; ++index) {
         this.models[index] = null;

         for(int plane = 0; plane < 4; ++plane) {
            this.wallModels[plane][index] = null;
         }

         for(int plane = 0; plane < 4; ++plane) {
            this.roofModels[plane][index] = null;
         }
      }

      System.gc();
   }

   /**
    * Returns the stored byte without masking, so stored values above 127 come back negative,
    * unlike the masked getters.
    */
   public final int getTileRotation(int x, int y) {
      if (x >= 0 && x < 96 && y >= 0 && y < 96) {
         int sector = 0;
         if (x >= 48 && y < 48) {
            sector = 1;
            x -= 48;
         } else if (x < 48 && y >= 48) {
            sector = 2;
            y -= 48;
         } else if (x >= 48 && y >= 48) {
            sector = 3;
            x -= 48;
            y -= 48;
         }

         return this.tileRotations[sector][x * 48 + y];
      } else {
         return 0;
      }
   }

   /**
    * Returns the unsigned height byte times 3, from 0 to 765, and 0 outside the area; a byte of
    * 128 gives 384.
    */
   public final int getTileHeight(int x, int y) {
      if (x >= 0 && x < 96 && y >= 0 && y < 96) {
         int sector = 0;
         if (x >= 48 && y < 48) {
            sector = 1;
            x -= 48;
         } else if (x < 48 && y >= 48) {
            sector = 2;
            y -= 48;
         } else if (x >= 48 && y >= 48) {
            sector = 3;
            x -= 48;
            y -= 48;
         }

         return (this.tileHeights[sector][x * 48 + y] & 255) * 3;
      } else {
         return 0;
      }
   }

   /**
    * Sets collision bits for a wall only when the id's solid entry is exactly 1. Side 0 sets bit 1
    * plus bit 4 on the tile at y - 1, side 1 sets bit 2 plus bit 8 on the tile at x - 1, side 2
    * sets bit 16 and side 3 sets bit 32, the layout loadRegion writes. The tile's four corners are
    * then reshaded.
    */
   public final void setWallFlag(int x, int y, int side, int id) {
      if (x >= 0 && y >= 0 && x < 95 && y < 95) {
         if (FloorType.solid[id] == 1) {
            if (side == 0) {
               this.tileFlags[x][y] |= 1;
               if (y > 0) {
                  this.setTileFlag(x, y - 1, 4);
               }
            } else if (side == 1) {
               this.tileFlags[x][y] |= 2;
               if (x > 0) {
                  this.setTileFlag(x - 1, y, 8);
               }
            } else if (side == 2) {
               this.tileFlags[x][y] |= 16;
            } else if (side == 3) {
               this.tileFlags[x][y] |= 32;
            }

            this.refreshBlocked(x, y, 1, 1);
         }
      }
   }

   /**
    * Allocates every slot array (4 by 2304) and grid (96 by 96), then fills the 256-entry palette
    * with four 64-step ramps.
    */
   public SceneBuilder(Renderer renderer, Minimap minimap) {
      this.tileYs = new int[18432];
      this.tileShapes = new byte[4][2304];
      this.tileRotations = new byte[4][2304];
      this.overlayTypes = new byte[4][2304];
      this.tileXs = new int[18432];
      this.tileFlags = new int[96][96];
      this.tileMarks = new byte[4][2304];
      this.vertexHeights = new int[96][96];
      this.roofModels = new Model[4][64];
      this.tileTypes = new byte[4][2304];
      this.ready = false;
      this.underlayIds = new byte[4][2304];
      this.visited = new int[96][96];
      this.locIds = new int[4][2304];
      this.palette = new int[256];
      this.cached = true;
      this.enabled = false;
      this.models = new Model[64];
      this.wallModels = new Model[4][64];
      this.tileHeights = new byte[4][2304];
      this.renderer = renderer;
      this.minimap = minimap;

      for(int index = 0; index < 64; ++index) {
         // Entry 0 gets components 255, 255, 255, and entry 63 gets 3, 145, 3, since (int)(63 *
         // 1.75) = 110.
         this.palette[index] = Renderer.rgb(255 - index * 4, 255 - (int)(index * 1.75), 255 - index * 4);
      }

      for(int index = 0; index < 64; ++index) {
         // Second ramp: the first component runs 0 to 189 in steps of 3, the second stays 144, the
         // third is 0.
         this.palette[index + 64] = Renderer.rgb(index * 3, 144, 0);
      }

      for(int index = 0; index < 64; ++index) {
         // Third ramp: entry 63 gets 192 - 94 = 98 and 144 - 94 = 50, since (int)(63 * 1.5) = 94.
         this.palette[index + 128] = Renderer.rgb(192 - (int)(index * 1.5), 144 - (int)(index * 1.5), 0);
      }

      for(int index = 0; index < 64; ++index) {
         // Fourth ramp: the first component falls from 96 to 2 while the second rises from 48 to
         // 142.
         this.palette[index + 192] = Renderer.rgb(96 - (int)(index * 1.5), 48 + (int)(index * 1.5), 0);
      }

   }

   /**
    * Returns -1 for an untyped tile, 1 for floor kind 2 and 0 for any other kind; loadRegion's
    * blending only asks whether two tiles differ.
    */
   public final int getTileKind(int x, int y, int plane) {
      int tileType = this.getTileType(x, y, plane);
      if (tileType == 0) {
         return -1;
      } else {
         return FloorType.type[tileType - 1] != 2 ? 0 : 1;
      }
   }

   /**
    * Rewrites every tile of type 250 as 2, except at column or row 47 where the neighbour across
    * at 48 is neither 250 nor 2; that tile becomes 9. For a plane 0 sector it cannot load,
    * loadSector stores -6, which reads back unsigned as 250, so this step gives those tiles a real
    * type.
    */
   public final void fixTileEdges() {
      for(int x = 0; x < 96; ++x) {
         for(int y = 0; y < 96; ++y) {
            if (this.getTileType(x, y, 0) == 250) {
               if (x == 47 && this.getTileType(x + 1, y, 0) != 250 && this.getTileType(x + 1, y, 0) != 2) {
                  this.setTileType(x, y, 9);
               } else if (y == 47 && this.getTileType(x, y + 1, 0) != 250 && this.getTileType(x, y + 1, 0) != 2) {
                  this.setTileType(x, y, 9);
               } else {
                  this.setTileType(x, y, 2);
               }
            }
         }
      }

   }

   /**
    * True when any of the four tiles sharing corner (x, y) has a roof mark: (x, y), (x - 1, y), (x
    * - 1, y - 1) or (x, y - 1).
    */
   public final boolean hasMark(int x, int y) {
      return this.getTileMark(x, y) > 0 || this.getTileMark(x - 1, y) > 0 || this.getTileMark(x - 1, y - 1) > 0 || this.getTileMark(x, y - 1) > 0;
   }

   /**
    * Stores a type with the same slot layout as getTileType; writes outside the area are ignored.
    */
   public final void setTileType(int x, int y, int type) {
      if (x >= 0 && x < 96 && y >= 0 && y < 96) {
         int sector = 0;
         if (x >= 48 && y < 48) {
            sector = 1;
            x -= 48;
         } else if (x < 48 && y >= 48) {
            sector = 2;
            y -= 48;
         } else if (x >= 48 && y >= 48) {
            sector = 3;
            x -= 48;
            y -= 48;
         }

         this.tileTypes[sector][x * 48 + y] = (byte)type;
      }
   }

   /**
    * Breadth-first search over tileFlags from (startX, startY). It stops when a dequeued tile lies
    * inside the rectangle minX..maxX by minY..maxY. With allowAdjacent it also stops when a
    * dequeued tile has a neighbour in the rectangle whose edge facing it has no wall bit. queueX
    * and queueY serve first as the circular queue and then receive the path. Returns -1 when the
    * queue empties, otherwise the number of points written.
    */
   public final int findPath(int startX, int startY, int minX, int minY, int maxX, int maxY, int[] queueX, int[] queueY, boolean allowAdjacent) {
      for(int x = 0; x < 96; ++x) {
         for(int y = 0; y < 96; ++y) {
            this.visited[x][y] = 0;
         }
      }

      int tail = 0;
      int head = 0;
      int currentX = startX;
      int currentY = startY;
      this.visited[startX][startY] = 99;
      queueX[0] = startX;
      ++tail;
      queueY[0] = startY;
      // The queue wraps at the length of the caller's array.
      int length = queueX.length;
      int found = 0;

      // breadth-first search; visited holds the direction each tile was entered from
      while(head != tail) {
         currentX = queueX[head];
         currentY = queueY[head];
         head = (head + 1) % length;
         if (currentX >= minX && currentX <= maxX && currentY >= minY && currentY <= maxY) {
            found = 1;
            break;
         }

         if (allowAdjacent) {
            // A neighbour at x - 1 counts when its bit 8, the wall on its high-x edge shared with
            // this tile, is clear; the next three tests use bits 2, 4 and 1 the same way.
            if (currentX > 0 && currentX - 1 >= minX && currentX - 1 <= maxX && currentY >= minY && currentY <= maxY && (this.tileFlags[currentX - 1][currentY] & 8) == 0) {
               found = 1;
               break;
            }

            if (currentX < 95 && currentX + 1 >= minX && currentX + 1 <= maxX && currentY >= minY && currentY <= maxY && (this.tileFlags[currentX + 1][currentY] & 2) == 0) {
               found = 1;
               break;
            }

            if (currentY > 0 && currentX >= minX && currentX <= maxX && currentY - 1 >= minY && currentY - 1 <= maxY && (this.tileFlags[currentX][currentY - 1] & 4) == 0) {
               found = 1;
               break;
            }

            if (currentY < 95 && currentX >= minX && currentX <= maxX && currentY + 1 >= minY && currentY + 1 <= maxY && (this.tileFlags[currentX][currentY + 1] & 1) == 0) {
               found = 1;
               break;
            }
         }

         // A straight step needs the target free of bits 64, 32 and 16 and of the wall on the edge
         // being crossed: 120 adds bit 8 for a step to x - 1, 114 adds bit 2 for x + 1, 116 adds
         // bit 4 for y - 1, 113 adds bit 1 for y + 1. The code stored says how to step back: 2
         // means x + 1, 8 means x - 1, 1 means y + 1, 4 means y - 1.
         if (currentX > 0 && this.visited[currentX - 1][currentY] == 0 && (this.tileFlags[currentX - 1][currentY] & 120) == 0) {
            queueX[tail] = currentX - 1;
            queueY[tail] = currentY;
            tail = (tail + 1) % length;
            this.visited[currentX - 1][currentY] = 2;
         }

         if (currentX < 95 && this.visited[currentX + 1][currentY] == 0 && (this.tileFlags[currentX + 1][currentY] & 114) == 0) {
            queueX[tail] = currentX + 1;
            queueY[tail] = currentY;
            tail = (tail + 1) % length;
            this.visited[currentX + 1][currentY] = 8;
         }

         if (currentY > 0 && this.visited[currentX][currentY - 1] == 0 && (this.tileFlags[currentX][currentY - 1] & 116) == 0) {
            queueX[tail] = currentX;
            queueY[tail] = currentY - 1;
            tail = (tail + 1) % length;
            this.visited[currentX][currentY - 1] = 1;
         }

         if (currentY < 95 && this.visited[currentX][currentY + 1] == 0 && (this.tileFlags[currentX][currentY + 1] & 113) == 0) {
            queueX[tail] = currentX;
            queueY[tail] = currentY + 1;
            tail = (tail + 1) % length;
            this.visited[currentX][currentY + 1] = 4;
         }

         // A diagonal step needs both straight steps it cuts past to be open, and the target free
         // of the two walls facing this tile (124 includes bits 8 and 4). Code 3 combines 2 and 1,
         // a step back of +1 on both axes.
         if (currentX > 0 && currentY > 0 && (this.tileFlags[currentX][currentY - 1] & 116) == 0 && (this.tileFlags[currentX - 1][currentY] & 120) == 0 && (this.tileFlags[currentX - 1][currentY - 1] & 124) == 0 && this.visited[currentX - 1][currentY - 1] == 0) {
            queueX[tail] = currentX - 1;
            queueY[tail] = currentY - 1;
            tail = (tail + 1) % length;
            this.visited[currentX - 1][currentY - 1] = 3;
         }

         if (currentX < 95 && currentY > 0 && (this.tileFlags[currentX][currentY - 1] & 116) == 0 && (this.tileFlags[currentX + 1][currentY] & 114) == 0 && (this.tileFlags[currentX + 1][currentY - 1] & 118) == 0 && this.visited[currentX + 1][currentY - 1] == 0) {
            queueX[tail] = currentX + 1;
            queueY[tail] = currentY - 1;
            tail = (tail + 1) % length;
            this.visited[currentX + 1][currentY - 1] = 9;
         }

         if (currentX > 0 && currentY < 95 && (this.tileFlags[currentX][currentY + 1] & 113) == 0 && (this.tileFlags[currentX - 1][currentY] & 120) == 0 && (this.tileFlags[currentX - 1][currentY + 1] & 121) == 0 && this.visited[currentX - 1][currentY + 1] == 0) {
            queueX[tail] = currentX - 1;
            queueY[tail] = currentY + 1;
            tail = (tail + 1) % length;
            this.visited[currentX - 1][currentY + 1] = 6;
         }

         if (currentX < 95 && currentY < 95 && (this.tileFlags[currentX][currentY + 1] & 113) == 0 && (this.tileFlags[currentX + 1][currentY] & 114) == 0 && (this.tileFlags[currentX + 1][currentY + 1] & 115) == 0 && this.visited[currentX + 1][currentY + 1] == 0) {
            queueX[tail] = currentX + 1;
            queueY[tail] = currentY + 1;
            tail = (tail + 1) % length;
            this.visited[currentX + 1][currentY + 1] = 12;
         }
      }

      if (found == 0) {
         return -1;
      } else {
         // The path begins with the tile dequeued last, inside the rectangle or next to it, and is
         // traced back toward the start.
         int count = 0;
         queueX[0] = currentX;
         ++count;
         queueY[0] = currentY;
         int lastDirection;
         int direction = lastDirection = this.visited[currentX][currentY];

         // walk back to the start, storing only the turning points
         while(currentX != startX || currentY != startY) {
            // Only tiles where the step code changes are stored, and the start is not stored
            // unless the search stopped on it. A route from (10, 10) straight to (13, 10) has code
            // 8 throughout and returns 1 with only (13, 10). A route through (12, 10) that then
            // turns to (12, 12) stores (12, 12) and (12, 10) and returns 2.
            if (direction != lastDirection) {
               lastDirection = direction;
               queueX[count] = currentX;
               queueY[count++] = currentY;
            }

            // Codes are bit sets, so the diagonal codes 3, 6, 9 and 12 move on both axes.
            if ((direction & 2) != 0) {
               ++currentX;
            } else if ((direction & 8) != 0) {
               --currentX;
            }

            if ((direction & 1) != 0) {
               ++currentY;
            } else if ((direction & 4) != 0) {
               --currentY;
            }

            direction = this.visited[currentX][currentY];
         }

         return count;
      }
   }

   /**
    * Resets the shade of every corner from (x, y) to (x + width, y + height) inclusive, one more
    * than the tile count on each axis, and only when the range stays within 1 to 95. A corner gets
    * shade 35 if any of its four tiles has a bit touching it, otherwise 0. Each mask keeps bit 64,
    * the diagonal ending at that corner and the two edges meeting there, such as 99 = 64 + 32 + 2
    * + 1 for the tile whose low corner it is.
    */
   public final void refreshBlocked(int x, int y, int width, int height) {
      if (x >= 1 && y >= 1 && x + width < 96 && y + height < 96) {
         for(int tileX = x; tileX <= x + width; ++tileX) {
            for(int tileY = y; tileY <= y + height; ++tileY) {
               if ((this.getFlags(tileX, tileY) & 99) == 0 && (this.getFlags(tileX - 1, tileY) & 89) == 0 && (this.getFlags(tileX, tileY - 1) & 86) == 0 && (this.getFlags(tileX - 1, tileY - 1) & 108) == 0) {
                  this.setCornerShade(tileX, tileY, 0);
               } else {
                  this.setCornerShade(tileX, tileY, 35);
               }
            }
         }

      }
   }

   /**
    * Roof mark at a tile as a signed byte, and 0 outside the area, so hasMark and isTileCovered
    * see no roof beyond the edge.
    */
   public final int getTileMark(int x, int y) {
      if (x >= 0 && x < 96 && y >= 0 && y < 96) {
         int sector = 0;
         if (x >= 48 && y < 48) {
            sector = 1;
            x -= 48;
         } else if (x < 48 && y >= 48) {
            sector = 2;
            y -= 48;
         } else if (x >= 48 && y >= 48) {
            sector = 3;
            x -= 48;
            y -= 48;
         }

         return this.tileMarks[sector][x * 48 + y];
      } else {
         return 0;
      }
   }

   /**
    * Full rebuild around (x, y): drops the old pieces and builds the plane with terrain. For plane
    * 0 it also builds planes 1 and 2 on top of the raised vertexHeights. Those calls overwrite the
    * slot arrays with upper-plane data, so plane 0's sectors are loaded and fixed again. tileFlags
    * still holds plane 0 collision, because only terrain rebuilds write it.
    */
   public final void loadTileModels(int x, int y, int plane) {
      this.unload();
      int sectorX = (x + 24) / 48;
      int sectorY = (y + 24) / 48;
      this.loadRegion(x, y, plane, true);
      if (plane == 0) {
         this.loadRegion(x, y, 1, false);
         this.loadRegion(x, y, 2, false);
         this.loadSector(sectorX - 1, sectorY - 1, plane, 0);
         this.loadSector(sectorX, sectorY - 1, plane, 1);
         this.loadSector(sectorX - 1, sectorY, plane, 2);
         this.loadSector(sectorX, sectorY, plane, 3);
         this.fixTileEdges();
      }

   }

   /**
    * True only when all four tiles around corner (x, y) are marked, so the corner lies inside a
    * roof rather than on its outline.
    */
   public final boolean isTileCovered(int x, int y) {
      return this.getTileMark(x, y) > 0 && this.getTileMark(x - 1, y) > 0 && this.getTileMark(x - 1, y - 1) > 0 && this.getTileMark(x, y - 1) > 0;
   }

   /**
    * Floor colour of a typed tile, or fallback for an untyped one; loadRegion passes baseColor,
    * which is emptyValue on planes 1 and 2.
    */
   public final int getTileColor(int x, int y, int plane, int fallback) {
      int tileType = this.getTileType(x, y, plane);
      return tileType == 0 ? fallback : FloorType.color[tileType - 1];
   }

   /**
    * Adds one upright quad from corner (x1, y1) to (x2, y2), rising from vertexHeights by the
    * table height, with the table's two colours. Both corners are first shaded 40 in the ground
    * pieces, so the pieces must already exist. Faces of locType 5 are tagged 30000 + id;
    * loadRegion passes only locType 0, which gives tag 0.
    */
   public final void buildLocFace(Model model, int id, int x1, int y1, int x2, int y2) {
      this.setCornerShade(x1, y1, 40);
      this.setCornerShade(x2, y2, 40);
      int height = FloorType.height[id];
      int frontColor = FloorType.frontColor[id];
      int backColor = FloorType.backColor[id];
      int px1 = x1 * this.tileSize;
      int pz1 = y1 * this.tileSize;
      int px2 = x2 * this.tileSize;
      int pz2 = y2 * this.tileSize;
      int v1 = model.addVertex(px1, -this.vertexHeights[x1][y1], pz1);
      int v2 = model.addVertex(px1, -this.vertexHeights[x1][y1] - height, pz1);
      int v3 = model.addVertex(px2, -this.vertexHeights[x2][y2] - height, pz2);
      int v4 = model.addVertex(px2, -this.vertexHeights[x2][y2], pz2);
      int face = model.addFace(4, new int[]{v1, v2, v3, v4}, frontColor, backColor);
      if (FloorType.locType[id] == 5) {
         model.faceTags[face] = 30000 + id;
      } else {
         model.faceTags[face] = 0;
      }

   }

   /**
    * Unsigned shape byte, which loadRegion uses as a palette index.
    */
   public final int getTileShape(int x, int y) {
      if (x >= 0 && x < 96 && y >= 0 && y < 96) {
         int sector = 0;
         if (x >= 48 && y < 48) {
            sector = 1;
            x -= 48;
         } else if (x < 48 && y >= 48) {
            sector = 2;
            y -= 48;
         } else if (x >= 48 && y >= 48) {
            sector = 3;
            x -= 48;
            y -= 48;
         }

         return this.tileShapes[sector][x * 48 + y] & 255;
      } else {
         return 0;
      }
   }

   /**
    * Loc id with the same slot layout; it is stored as an int, so the layered ranges above 255 are
    * kept.
    */
   public final int getLocId(int x, int y) {
      if (x >= 0 && x < 96 && y >= 0 && y < 96) {
         int sector = 0;
         if (x >= 48 && y < 48) {
            sector = 1;
            x -= 48;
         } else if (x < 48 && y >= 48) {
            sector = 2;
            y -= 48;
         } else if (x >= 48 && y >= 48) {
            sector = 3;
            x -= 48;
            y -= 48;
         }

         return this.locIds[sector][x * 48 + y];
      } else {
         return 0;
      }
   }

   /**
    * Places every object in the third loc layer (ids 48001 to 59999) as a copy of
    * templates[modelIndex]. Its footprint is blocked first, then the copy is centred on the
    * footprint at ground height and turned by rotation * 32. Only tiles 0 to 93 are scanned.
    */
   public final void placeObjects(Model[] templates) {
      for(int x = 0; x < 94; ++x) {
         for(int y = 0; y < 94; ++y) {
            if (this.getLocId(x, y) > 48000 && this.getLocId(x, y) < 60000) {
               int id = this.getLocId(x, y) - 48001;
               int rotation = this.getTileRotation(x, y);
               int width;
               int height;
               if (rotation != 0 && rotation != 4) {
                  height = FloorType.sizeX[id];
                  width = FloorType.sizeY[id];
               } else {
                  width = FloorType.sizeX[id];
                  height = FloorType.sizeY[id];
               }

               this.blockTiles(x, y, id);
               Model model = templates[FloorType.modelIndex[id]].copy(false, true, false, false);
               // Centre of the footprint in world units: x = 10 with width 2 gives (10 + 10 + 2) *
               // 128 / 2 = 1408, the line between tiles 10 and 11.
               int centerX = (x + x + width) * this.tileSize / 2;
               int centerZ = (y + y + height) * this.tileSize / 2;
               model.translate(centerX, -this.getHeightAt(centerX, centerZ), centerZ);
               model.rotate(0, this.getTileRotation(x, y) * 32, 0);
               this.renderer.add(model);
               model.applyLight(48, 48, -50, -10, -50);
               // Later footprint tiles holding the same id are cleared so the scan, which reaches
               // them afterwards, does not place the object again; the origin tile keeps its id.
               if (width > 1 || height > 1) {
                  for(int tileX = x; tileX < x + width; ++tileX) {
                     for(int tileY = y; tileY < y + height; ++tileY) {
                        if ((tileX > x || tileY > y) && this.getLocId(tileX, tileY) - 48001 == id) {
                           int localX = tileX;
                           int localY = tileY;
                           int sector = 0;
                           if (localX >= 48 && localY < 48) {
                              sector = 1;
                              localX -= 48;
                           } else if (localX < 48 && localY >= 48) {
                              sector = 2;
                              localY -= 48;
                           } else if (localX >= 48 && localY >= 48) {
                              sector = 3;
                              localX -= 48;
                              localY -= 48;
                           }

                           this.locIds[sector][localX * 48 + localY] = 0;
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Adds 80000 plus the table height to both wall ends unless they are already raised, so two
    * walls meeting at a corner raise it only once, by whichever came first. A corner at 60 raised
    * by height 192 holds 80252 until loadRegion strips the marker, leaving 252.
    */
   public final void raiseVertices(int id, int x1, int y1, int x2, int y2) {
      int height = FloorType.height[id];
      // heights of 80000 and above mark vertices that were already raised
      if (this.vertexHeights[x1][y1] < 80000) {
         this.vertexHeights[x1][y1] += 80000 + height;
      }

      if (this.vertexHeights[x2][y2] < 80000) {
         this.vertexHeights[x2][y2] += 80000 + height;
      }

   }

   /**
    * Fills slot with one sector's data for plane, from a flat file when primaryArchive is null or
    * from archive entries otherwise. The name is a StringPool prefix followed by the plane and two
    * digits each of sectorX and sectorY, so plane 0, sector (5, 12) gives prefix + "00512". An
    * IOException clears the slot, leaving plane 0 tiles typed 250 and plane 3 tiles typed 8.
    */
   public final void loadSector(int sectorX, int sectorY, int plane, int slot) {
      String name = StringPool.get(2682) + plane + sectorX / 10 + sectorX % 10 + sectorY / 10 + sectorY % 10;

      try {
         if (this.primaryArchive == null) {
            // The flat file holds 20736 bytes as nine 2304-byte layers: heights, shapes, overlays,
            // underlays, two bytes per loc id, marks, types and rotations.
            byte[] data = new byte[20736];
            FileStore.readFile(StringPool.get(2699) + name + StringPool.get(2717), data, 20736);
            int height = 0;
            int offset = 0;

            for(int index = 0; index < 2304; ++index) {
               // Heights and shapes are delta coded; + binds before &, so each byte is added to
               // the running value modulo 256, and bytes 10 then -6 give 10 and 4.
               height = height + data[offset++] & 255;
               this.tileHeights[slot][index] = (byte)height;
            }

            int shape = 0;

            for(int index = 0; index < 2304; ++index) {
               shape = shape + data[offset++] & 255;
               this.tileShapes[slot][index] = (byte)shape;
            }

            for(int index = 0; index < 2304; ++index) {
               this.overlayTypes[slot][index] = data[offset++];
            }

            for(int index = 0; index < 2304; ++index) {
               this.underlayIds[slot][index] = data[offset++];
            }

            for(int index = 0; index < 2304; ++index) {
               // Loc ids are two bytes, high byte first, from 0 to 65535.
               this.locIds[slot][index] = (data[offset] & 255) * 256 + (data[offset + 1] & 255);
               offset += 2;
            }

            for(int index = 0; index < 2304; ++index) {
               this.tileMarks[slot][index] = data[offset++];
            }

            for(int index = 0; index < 2304; ++index) {
               this.tileTypes[slot][index] = data[offset++];
            }

            for(int index = 0; index < 2304; ++index) {
               this.tileRotations[slot][index] = data[offset++];
            }

            return;
         }

         // Archive path: heights and shapes come from one entry, the wall and loc layers from a
         // second, and objects from an optional third.
         byte[] data = FileStore.unpack(name + StringPool.get(2684), 0, this.primaryArchive);
         if (data == null && this.fallbackArchive != null) {
            data = FileStore.unpack(name + StringPool.get(2684), 0, this.fallbackArchive);
         }

         if (data != null && data.length > 0) {
            int offset = 0;
            int lastHeight = 0;
            int heightIndex = 0;

            // run-length coded: values of 128 and above repeat the previous value
            while(heightIndex < 2304) {
               int value = data[offset++] & 255;
               if (value < 128) {
                  this.tileHeights[slot][heightIndex++] = (byte)value;
                  lastHeight = value;
               }

               if (value >= 128) {
                  for(int run = 0; run < value - 128; ++run) {
                     this.tileHeights[slot][heightIndex++] = (byte)lastHeight;
                  }
               }
            }

            // The decoded values are deltas summed with the inner loop walking row * 48 + column.
            // The sum starts at 64, wraps at 128 and is stored doubled, so a first delta of 0
            // stores 128, which getTileHeight reads as 384.
            int height = 64;

            for(int column = 0; column < 48; ++column) {
               for(int row = 0; row < 48; ++row) {
                  height = this.tileHeights[slot][row * 48 + column] + height & 127;
                  this.tileHeights[slot][row * 48 + column] = (byte)(height * 2);
               }
            }

            int lastShape = 0;
            int shapeIndex = 0;

            while(shapeIndex < 2304) {
               int value = data[offset++] & 255;
               if (value < 128) {
                  this.tileShapes[slot][shapeIndex++] = (byte)value;
                  lastShape = value;
               }

               if (value >= 128) {
                  for(int run = 0; run < value - 128; ++run) {
                     this.tileShapes[slot][shapeIndex++] = (byte)lastShape;
                  }
               }
            }

            // Shapes use the same scheme, starting from 35.
            int shape = 35;

            for(int column = 0; column < 48; ++column) {
               for(int row = 0; row < 48; ++row) {
                  shape = this.tileShapes[slot][row * 48 + column] + shape & 127;
                  this.tileShapes[slot][row * 48 + column] = (byte)(shape * 2);
               }
            }
         } else {
            // Without a height entry the terrain is flat and shapes are 0, but the object entry is
            // still required.
            for(int index = 0; index < 2304; ++index) {
               this.tileHeights[slot][index] = 0;
               this.tileShapes[slot][index] = 0;
            }
         }

         byte[] objects = FileStore.unpack(name + StringPool.get(2689), 0, this.secondaryArchive);
         if (objects == null && this.fallbackSecondaryArchive != null) {
            objects = FileStore.unpack(name + StringPool.get(2689), 0, this.fallbackSecondaryArchive);
         }

         // A missing object entry throws, so the catch below resets the whole slot, including the
         // heights just decoded.
         if (objects == null || objects.length == 0) {
            throw new IOException();
         }

         int offset = 0;

         for(int index = 0; index < 2304; ++index) {
            this.overlayTypes[slot][index] = objects[offset++];
         }

         for(int index = 0; index < 2304; ++index) {
            this.underlayIds[slot][index] = objects[offset++];
         }

         // First loc layer: the raw byte 0 to 255; the next layer overwrites only where its byte
         // is nonzero, adding 12000.
         for(int index = 0; index < 2304; ++index) {
            this.locIds[slot][index] = objects[offset++] & 255;
         }

         for(int index = 0; index < 2304; ++index) {
            int value = objects[offset++] & 255;
            if (value > 0) {
               this.locIds[slot][index] = value + 12000;
            }
         }

         int markIndex = 0;

         // Marks, types and rotations are run-length coded with bytes of 128 or more as counts:
         // for marks and rotations a run writes zeros, while for types it repeats the last
         // literal.
         while(markIndex < 2304) {
            int value = objects[offset++] & 255;
            if (value < 128) {
               this.tileMarks[slot][markIndex++] = (byte)value;
               continue;
            }

            for(int run = 0; run < value - 128; ++run) {
               this.tileMarks[slot][markIndex++] = 0;
            }
         }

         int lastType = 0;
         int typeIndex = 0;

         while(typeIndex < 2304) {
            int value = objects[offset++] & 255;
            if (value < 128) {
               this.tileTypes[slot][typeIndex++] = (byte)value;
               lastType = value;
               continue;
            }

            for(int run = 0; run < value - 128; ++run) {
               this.tileTypes[slot][typeIndex++] = (byte)lastType;
            }
         }

         int rotationIndex = 0;

         while(rotationIndex < 2304) {
            int value = objects[offset++] & 255;
            if (value < 128) {
               this.tileRotations[slot][rotationIndex++] = (byte)value;
               continue;
            }

            for(int run = 0; run < value - 128; ++run) {
               this.tileRotations[slot][rotationIndex++] = 0;
            }
         }

         // The object layer is read only from the secondary archive, and its absence is not an
         // error.
         byte[] extra = FileStore.unpack(name + StringPool.get(2694), 0, this.secondaryArchive);
         if (extra == null || extra.length <= 0) {
            return;
         }

         int extraOffset = 0;
         int extraIndex = 0;

         // In this layer a byte below 128 stores value + 48000. A byte v of 128 or more skips v -
         // 128 tiles and leaves their earlier locIds in place. A stored 0 becomes 48000, which
         // placeObjects ignores because it requires more than 48000.
         while(extraIndex < 2304) {
            int value = extra[extraOffset++] & 255;
            if (value < 128) {
               this.locIds[slot][extraIndex++] = value + 48000;
               continue;
            }

            extraIndex += value - 128;
         }
      } catch (IOException e) {
         for(int index = 0; index < 2304; ++index) {
            this.tileHeights[slot][index] = 0;
            this.tileShapes[slot][index] = 0;
            this.overlayTypes[slot][index] = 0;
            this.underlayIds[slot][index] = 0;
            this.locIds[slot][index] = 0;
            this.tileMarks[slot][index] = 0;
            this.tileTypes[slot][index] = 0;
            if (plane == 0) {
               this.tileTypes[slot][index] = -6;
            }

            if (plane == 3) {
               this.tileTypes[slot][index] = 8;
            }

            this.tileRotations[slot][index] = 0;
         }
      }

   }

   /**
    * Paints a tile's 3 by 3 minimap cell, with colorA and colorB each darkened by a right shift
    * and mask of their renderer colour. Diagonal 0 gives colorA rows of 3, 2 and 1 pixels from the
    * cell's origin corner and colorB the other 3 pixels. Diagonal 1 gives colorB the staircase of
    * 3, 2 and 1 pixels from the top row's far end and colorA the 3 pixels below it. Other values
    * draw nothing.
    */
   public final void drawMinimapTile(int tileX, int tileY, int diagonal, int colorA, int colorB) {
      int pixelX = tileX * 3;
      int pixelY = tileY * 3;
      int rgbA = this.renderer.getColor(colorA);
      int rgbB = this.renderer.getColor(colorB);
      int darkA = rgbA >> 1 & 8355711;
      int darkB = rgbB >> 1 & 8355711;
      if (diagonal == 0) {
         this.minimap.drawHorizontalLine(pixelX, pixelY, 3, darkA);
         this.minimap.drawHorizontalLine(pixelX, pixelY + 1, 2, darkA);
         this.minimap.drawHorizontalLine(pixelX, pixelY + 2, 1, darkA);
         this.minimap.drawHorizontalLine(pixelX + 2, pixelY + 1, 1, darkB);
         this.minimap.drawHorizontalLine(pixelX + 1, pixelY + 2, 2, darkB);
      } else if (diagonal == 1) {
         this.minimap.drawHorizontalLine(pixelX, pixelY, 3, darkB);
         this.minimap.drawHorizontalLine(pixelX + 1, pixelY + 1, 2, darkB);
         this.minimap.drawHorizontalLine(pixelX + 2, pixelY + 2, 1, darkB);
         this.minimap.drawHorizontalLine(pixelX, pixelY + 1, 1, darkA);
         this.minimap.drawHorizontalLine(pixelX, pixelY + 2, 2, darkA);
      }

   }

   /**
    * Bounds-checked read of tileFlags, 0 outside the grid, for refreshBlocked's neighbour lookups.
    */
   public final int getFlags(int x, int y) {
      return x >= 0 && y >= 0 && x < 96 && y < 96 ? this.tileFlags[x][y] : 0;
   }

   /**
    * Reverses blockTiles for the same object, rotation and footprint: it clears bit 64 with mask
    * 65471, or the rotation's edge bit and the mirrored neighbour bit, then reshades.
    */
   public final void unblockTiles(int x, int y, int id) {
      if (x >= 0 && y >= 0 && x < 95 && y < 95) {
         if (FloorType.category[id] == 1 || FloorType.category[id] == 2) {
            int rotation = this.getTileRotation(x, y);
            int width;
            int height;
            if (rotation != 0 && rotation != 4) {
               height = FloorType.sizeX[id];
               width = FloorType.sizeY[id];
            } else {
               width = FloorType.sizeX[id];
               height = FloorType.sizeY[id];
            }

            for(int tileX = x; tileX < x + width; ++tileX) {
               for(int tileY = y; tileY < y + height; ++tileY) {
                  if (FloorType.category[id] == 1) {
                     this.tileFlags[tileX][tileY] &= 65471;
                  } else if (rotation == 0) {
                     this.tileFlags[tileX][tileY] &= 65533;
                     if (tileX > 0) {
                        this.clearTileFlag(tileX - 1, tileY, 8);
                     }
                  } else if (rotation == 2) {
                     this.tileFlags[tileX][tileY] &= 65531;
                     if (tileY < 95) {
                        this.clearTileFlag(tileX, tileY + 1, 1);
                     }
                  } else if (rotation == 4) {
                     this.tileFlags[tileX][tileY] &= 65527;
                     if (tileX < 95) {
                        this.clearTileFlag(tileX + 1, tileY, 2);
                     }
                  } else if (rotation == 6) {
                     this.tileFlags[tileX][tileY] &= 65534;
                     if (tileY > 0) {
                        this.clearTileFlag(tileX, tileY - 1, 4);
                     }
                  }
               }
            }

            this.refreshBlocked(x, y, width, height);
         }
      }
   }

   /**
    * ORs bits in without a bounds check; callers guard x and y.
    */
   public final void setTileFlag(int x, int y, int flag) {
      this.tileFlags[x][y] |= flag;
   }

   /**
    * Interpolated terrain height at world point (x, y) from the tile's corner heights; 0 outside
    * tiles 0 to 94, including negative coordinates.
    */
   public final int getHeightAt(int x, int y) {
      int tileX = x >> 7;
      int tileY = y >> 7;
      int offsetX = x & 127;
      int offsetY = y & 127;
      if (tileX >= 0 && tileY >= 0 && tileX < 95 && tileY < 95) {
         int baseHeight;
         int deltaX;
         int deltaY;
         // interpolate over the triangle of the tile that contains the point
         if (offsetX <= this.tileSize - offsetY) {
            baseHeight = this.getTileHeight(tileX, tileY);
            deltaX = this.getTileHeight(tileX + 1, tileY) - baseHeight;
            deltaY = this.getTileHeight(tileX, tileY + 1) - baseHeight;
         } else {
            baseHeight = this.getTileHeight(tileX + 1, tileY + 1);
            deltaX = this.getTileHeight(tileX, tileY + 1) - baseHeight;
            deltaY = this.getTileHeight(tileX + 1, tileY) - baseHeight;
            // Mirroring the offsets lets the same formula measure from corner (x + 1, y + 1).
            offsetX = this.tileSize - offsetX;
            offsetY = this.tileSize - offsetY;
         }

         // With corners 0 at (x, y), 30 at (x + 1, y) and 60 at (x, y + 1), offset (32, 32) falls
         // in the first triangle and gives 0 + 960 / 128 + 1920 / 128 = 7 + 15 = 22 after integer
         // division.
         return baseHeight + deltaX * offsetX / this.tileSize + deltaY * offsetY / this.tileSize;
      } else {
         return 0;
      }
   }

   /**
    * A corner on a piece boundary lies in up to four 12-tile pieces, so each of them is searched
    * for its vertex. Corner x = 24 is in piece 2 and, since (24 - 1) / 12 = 1, also in piece 1.
    * For x = 0, Java's truncating division gives (0 - 1) / 12 = 0, so no extra piece is touched.
    */
   public final void setCornerShade(int x, int y, int shade) {
      int pieceX = x / 12;
      int pieceY = y / 12;
      int previousPieceX = (x - 1) / 12;
      int previousPieceY = (y - 1) / 12;
      this.setPieceCornerShade(pieceX, pieceY, x, y, shade);
      if (pieceX != previousPieceX) {
         this.setPieceCornerShade(previousPieceX, pieceY, x, y, shade);
      }

      if (pieceY != previousPieceY) {
         this.setPieceCornerShade(pieceX, previousPieceY, x, y, shade);
      }

      if (pieceX != previousPieceX && pieceY != previousPieceY) {
         this.setPieceCornerShade(previousPieceX, previousPieceY, x, y, shade);
      }

   }

}
