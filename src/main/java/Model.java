import java.util.Arrays;

/**
 * A mesh of vertices and faces, built by SceneBuilder and drawn by the renderer. Vertices stay in
 * the model's own frame; translate and rotate keep the model's position and orientation apart.
 */
public class Model {
   int vertexCount;
   int[] vertexX;
   int[] vertexY;
   int[] vertexZ;
   int[] vertexShift;
   int faceCount;
   int[][] faceVertices;
   int[] faceFront;
   int[] faceBack;
   int[] faceTags;
   // The flags of the call that made the model, kept for the renderer.
   boolean[] flags;
   boolean lightSmooth;
   int lightAmbient;
   int lightDiffuse;
   int lightX;
   int lightY;
   int lightZ;
   int positionX;
   int positionY;
   int positionZ;
   // Orientation in 256ths of a turn.
   int pitch;
   int yaw;
   int roll;

   public Model(int maxVertices, int maxFaces, boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
      this(maxVertices, maxFaces, new boolean[]{flag0, flag1, flag2, flag3, flag4});
   }

   Model(int maxVertices, int maxFaces, boolean[] flags) {
      this.vertexX = new int[maxVertices];
      this.vertexY = new int[maxVertices];
      this.vertexZ = new int[maxVertices];
      this.vertexShift = new int[maxVertices];
      this.faceVertices = new int[maxFaces][];
      this.faceFront = new int[maxFaces];
      this.faceBack = new int[maxFaces];
      this.faceTags = new int[maxFaces];
      this.flags = flags;
   }

   public void reset() {
      this.vertexCount = 0;
      this.faceCount = 0;
   }

   /**
    * Always appends, even where a vertex already stands: kind 4 quads and roofs need their own.
    */
   public int addVertex(int x, int y, int z) {
      this.vertexX[this.vertexCount] = x;
      this.vertexY[this.vertexCount] = y;
      this.vertexZ[this.vertexCount] = z;
      this.vertexShift[this.vertexCount] = 0;
      return this.vertexCount++;
   }

   /**
    * Sets, not adds, so a shade can be taken back by passing 0.
    */
   public void shiftVertex(int vertex, int shift) {
      this.vertexShift[vertex] = shift;
   }

   /**
    * 12345678 as a colour means that side is not drawn.
    */
   public int addFace(int count, int[] vertices, int front, int back) {
      this.faceVertices[this.faceCount] = Arrays.copyOf(vertices, count);
      this.faceFront[this.faceCount] = front;
      this.faceBack[this.faceCount] = back;
      // A slot reused after reset must not keep an earlier face's tag.
      this.faceTags[this.faceCount] = 0;
      return this.faceCount++;
   }

   public void setLight(boolean smooth, int ambient, int diffuse, int x, int y, int z) {
      this.lightSmooth = smooth;
      this.applyLight(ambient, diffuse, x, y, z);
   }

   public void applyLight(int ambient, int diffuse, int x, int y, int z) {
      this.lightAmbient = ambient;
      this.lightDiffuse = diffuse;
      this.lightX = x;
      this.lightY = y;
      this.lightZ = z;
   }

   /**
    * Each face goes to the piece holding the centre of its vertices, numbered column + row ×
    * columns, with copies of the vertices it uses at their world positions. A vertex used in
    * several pieces is copied into each of them. Pieces are sized by what they hold, whatever
    * size says.
    */
   public Model[] split(int originX, int originZ, int pieceWidth, int pieceDepth, int columns, int count, int size, boolean flag) {
      int[] pieceOf = new int[this.faceCount];
      int[] faces = new int[count];
      int[] corners = new int[count];

      for(int face = 0; face < this.faceCount; ++face) {
         int[] vertices = this.faceVertices[face];
         int sumX = 0;
         int sumZ = 0;

         for(int corner = 0; corner < vertices.length; ++corner) {
            sumX += this.vertexX[vertices[corner]];
            sumZ += this.vertexZ[vertices[corner]];
         }

         int piece = (sumX / vertices.length - originX) / pieceWidth + (sumZ / vertices.length - originZ) / pieceDepth * columns;
         pieceOf[face] = piece;
         ++faces[piece];
         corners[piece] += vertices.length;
      }

      Model[] pieces = new Model[count];
      // copiedIn holds piece + 1 for the piece that last copied a vertex, copiedAs its index there.
      int[] copiedIn = new int[this.vertexCount];
      int[] copiedAs = new int[this.vertexCount];

      for(int piece = 0; piece < count; ++piece) {
         Model model = new Model(corners[piece], faces[piece], new boolean[]{flag});
         model.setLight(this.lightSmooth, this.lightAmbient, this.lightDiffuse, this.lightX, this.lightY, this.lightZ);

         for(int face = 0; face < this.faceCount; ++face) {
            if (pieceOf[face] == piece) {
               int[] vertices = this.faceVertices[face].clone();

               for(int corner = 0; corner < vertices.length; ++corner) {
                  int vertex = vertices[corner];
                  if (copiedIn[vertex] != piece + 1) {
                     copiedIn[vertex] = piece + 1;
                     copiedAs[vertex] = model.addVertex(this.vertexX[vertex], this.vertexY[vertex], this.vertexZ[vertex]);
                     model.shiftVertex(copiedAs[vertex], this.vertexShift[vertex]);
                  }

                  vertices[corner] = copiedAs[vertex];
               }

               model.faceTags[model.addFace(vertices.length, vertices, this.faceFront[face], this.faceBack[face])] = this.faceTags[face];
            }
         }

         pieces[piece] = model;
      }

      return pieces;
   }

   public Model copy(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
      Model model = new Model(this.vertexCount, this.faceCount, new boolean[]{flag0, flag1, flag2, flag3});

      for(int vertex = 0; vertex < this.vertexCount; ++vertex) {
         model.shiftVertex(model.addVertex(this.vertexX[vertex], this.vertexY[vertex], this.vertexZ[vertex]), this.vertexShift[vertex]);
      }

      for(int face = 0; face < this.faceCount; ++face) {
         int[] vertices = this.faceVertices[face];
         model.faceTags[model.addFace(vertices.length, vertices, this.faceFront[face], this.faceBack[face])] = this.faceTags[face];
      }

      return model;
   }

   public void translate(int x, int y, int z) {
      this.positionX += x;
      this.positionY += y;
      this.positionZ += z;
   }

   public void rotate(int pitch, int yaw, int roll) {
      this.pitch = this.pitch + pitch & 255;
      this.yaw = this.yaw + yaw & 255;
      this.roll = this.roll + roll & 255;
   }
}
