/*
 * Checks Model.split on four faces laid over a two by two grid of 100-unit pieces. Each face must
 * land in the piece that holds the centre of its vertices and keep its colours and tag. It must
 * also get fresh vertex copies with position and shift intact, made once per piece.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ModelTest {
   /** The x, z and shift of each corner of a piece's face, in order. */
   static int[] corners(Model piece, int face) {
      int[] vertices = piece.faceVertices[face];
      int[] corners = new int[vertices.length * 3];
      for(int corner = 0; corner < vertices.length; ++corner) {
         corners[corner * 3] = piece.vertexX[vertices[corner]];
         corners[corner * 3 + 1] = piece.vertexZ[vertices[corner]];
         corners[corner * 3 + 2] = piece.vertexShift[vertices[corner]];
      }

      return corners;
   }

   @Test
   void splitPutsEachFaceInThePieceOfItsCentreWithItsOwnVertices() {
      Model model = new Model(8, 4, false, false, false, false, false);
      int origin = model.addVertex(0, 0, 0);
      int shared = model.addVertex(100, 5, 100);
      model.shiftVertex(shared, 7);
      int right = model.addVertex(200, 0, 100);
      int far = model.addVertex(200, 0, 200);
      int top = model.addVertex(0, 0, 200);
      // Centre (200 / 3, 100 / 3) truncates to (66, 33), which is column 0, row 0, so piece 0.
      model.addFace(3, new int[]{origin, model.addVertex(100, 0, 0), shared}, 11, 12);
      // Centre (150, 150) gives piece 1 + 1 × 2 = 3, and its tag must travel with it.
      model.faceTags[model.addFace(4, new int[]{shared, right, far, model.addVertex(100, 0, 200)}, 21, 22)] = 200001;
      // Centre (100, 166): column 1, row 1, though its corner at (0, 200) lies in column 0.
      model.addFace(3, new int[]{shared, top, far}, 31, 32);
      // Centre (33, 100) gives column 0, row 1, which is piece 2; nothing lands in piece 1.
      model.addFace(3, new int[]{origin, shared, top}, 41, 42);
      model.setLight(true, 50, 60, -50, -10, -50);

      // size 1 must not limit piece 3, which holds two faces.
      Model[] pieces = model.split(0, 0, 100, 100, 2, 4, 1, true);

      assertEquals(4, pieces.length);
      assertArrayEquals(new int[]{1, 0, 1, 2}, new int[]{pieces[0].faceCount, pieces[1].faceCount, pieces[2].faceCount, pieces[3].faceCount});
      assertArrayEquals(new int[]{0, 0, 0, 100, 0, 0, 100, 100, 7}, corners(pieces[0], 0));
      assertArrayEquals(new int[]{0, 0, 0, 100, 100, 7, 0, 200, 0}, corners(pieces[2], 0));
      // The shared vertex is copied once into piece 3 and serves both its faces.
      assertEquals(5, pieces[3].vertexCount);
      assertArrayEquals(new int[]{100, 100, 7, 200, 100, 0, 200, 200, 0, 100, 200, 0}, corners(pieces[3], 0));
      assertArrayEquals(new int[]{100, 100, 7, 0, 200, 0, 200, 200, 0}, corners(pieces[3], 1));
      // The copied vertex keeps its y of 5, though y plays no part in choosing the piece.
      assertEquals(5, pieces[3].vertexY[pieces[3].faceVertices[0][0]]);
      assertArrayEquals(new int[]{21, 22, 200001, 31, 32, 0}, new int[]{pieces[3].faceFront[0], pieces[3].faceBack[0], pieces[3].faceTags[0], pieces[3].faceFront[1], pieces[3].faceBack[1], pieces[3].faceTags[1]});
      // Even empty piece 1 takes the source model's lighting.
      assertEquals(60, pieces[1].lightDiffuse);
   }
}
