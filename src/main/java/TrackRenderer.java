/*
 * Loads a closed race track from a little-endian byte stream and draws it with M3G: the road
 * surface, coloured edge bands on both sides, textured side walls per section, roadside props, and
 * a scrolling sky and horizon. loadTrack, loadObjects and loadBackgrounds all read through the
 * shared cursor readPos, so they must be called in the order the data is laid out. loadObjects
 * also needs pointCount and roadDistances from loadTrack. Each frame, setPosition and setHeading
 * record where the player is, updateSection picks the strip and object direction from them, and
 * renderScene and renderBackground draw. Geometry queries such as trackDistance, heightAt and the
 * interpolate methods read the same point arrays, and releaseResources drops per-track data but
 * keeps the reusable vertex and index buffers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class TrackRenderer {

	/**
	 * Four entries per location: a sky image name, a horizon image name and two empty slots.
	 * loadBackgrounds adds "/res/bg_" before the chosen entry and ".tex" after it, so the caller's
	 * skyIndex and horizonIndex index this table directly.
	 */
	static final String[] backgroundNames = {
			"hawaii_sky"      , "hawaii"        , "", "",
			"san_francisco_sky" , "san_francisco" , "", "",
			"vegas_sky"       , "vegas"         , "", "",
			"roma_sky"        , "roma"          , "", "",
			"petersburg_sky"  , "petersburg"    , "", "",
			"bombay_sky"      , "bombay"        , "", "",
			"tokyo_sky"       , "tokyo"         , "", "",
	};

	/**
	 * Number of track sections; every per-section array below is allocated with this length by
	 * loadTrack and indexed by section number.
	 */
	static short sectionCount;
	/**
	 * First track point of each section; setPosition and the section walks in loadTrack and
	 * buildRoadMesh assume these rise with the section index.
	 */
	static short[] sectionStart;
	static short[] sectionLaneWidth;
	static short[] sectionCurbWidth;
	/**
	 * Indexed [side][section], side 0 being the left edge and 1 the right; an id of zero or less
	 * means that section has no wall on that side, and both buildSideTexture and renderScene skip
	 * it.
	 */
	static short[][] sideTextureIds = new short[2][];
	/**
	 * Per side and section, added to the edge vertex height to give the top row of that section's
	 * wall.
	 */
	static short[][] sideOffsetScale = new short[2][];
	static short[][] sideWidths = new short[2][];
	static short[] sectionTint;
	static byte[] sectionKindA;
	static byte[] sectionKindB;
	static short[] sectionTextureRow;
	static int[] sectionAux;
	static byte[] sectionTrackFlag;
	static int[] sectionGroundColor;
	static int[] sectionColorSideA;
	static int[] sectionColorSideB;
	static byte[] sectionSurfaceA;
	static byte[] sectionSurfaceB;

	/**
	 * Number of track points; the track is a closed loop, so point indices wrap modulo this count
	 * throughout.
	 */
	static int pointCount;
	/**
	 * Six shorts per point: left edge x, y, z then right edge x, y, z, so vertex v (point v / 2,
	 * side v % 2) starts at v * 3.
	 */
	static short[] roadVertices;
	/**
	 * Running distance per vertex, kept separately for the left (even) and right (odd) edge;
	 * trackDistance reads only the left entries.
	 */
	static int[] roadDistances;
	/**
	 * One index buffer per road strip; the array and its entries outlive a track and are only
	 * built when a slot is still null.
	 */
	static IndexBuffer[] stripIndices = new IndexBuffer[150];
	static VertexArray roadPositions;
	static VertexArray roadTexCoords;
	static VertexBuffer roadVertexBuffer;
	static int stripCount;
	static short[] stripStartIndex;
	/**
	 * For each track point, the strip to draw; updateSection chooses between this table and the
	 * next one by the player's facing.
	 */
	static short[] prevStripTable;
	static short[] nextStripTable;
	static Appearance roadAppearance;
	static Material roadTexture;
	static PolygonMode polygonMode = new PolygonMode();

	/**
	 * Direction of the road at each track point, compared with heading by computeTurnDirection.
	 */
	static short[] headings;
	static int currentSection;
	static int laneWidth;
	static int curbWidth;
	/**
	 * Wrapped track point set by setPosition; it indexes headings, the strip tables and the object
	 * lists.
	 */
	static int currentPoint;
	static int heading;
	static int currentStrip;

	static int objectCount;
	/**
	 * Null where the object's kind exceeded Options.objectDetail at load time.
	 */
	static Prop[] objects;
	static short[] objectModelIds;
	static short[] objectPositions;
	/**
	 * Per track point, the indices of the objects near it, or null when there are none;
	 * renderScene uses the left lists when sideSign is 0 or more and the right lists when it is 0
	 * or less.
	 */
	static short[][] leftObjectIndices;
	static short[][] rightObjectIndices;

	/**
	 * renderObjects sets this back to -1, and sets objectFade to 512, whenever it finds another
	 * value here.
	 */
	static int lastObjectSlot;
	static int objectFade;

	/**
	 * Side wall geometry, indexed [side][section], with room for 100 sections per side.
	 */
	static VertexArray[][] sideVertexArrays = new VertexArray[2][];
	static VertexArray[][] sideTexCoordArrays = new VertexArray[2][];
	static VertexBuffer[][] sideVertexBuffers = new VertexBuffer[2][];
	static PolygonMode[] sidePolygonModes = new PolygonMode[2];
	static Material[][] sideTextures = new Material[2][];
	static Appearance[] sideAppearances = new Appearance[2];

	static int skyColor;
	static int groundColor;
	static int horizonColor;
	static int drawnStripCount;
	/**
	 * Read by loadBackgrounds and also used by buildRoadMesh as the base width of the edge bands,
	 * so the band width comes from whatever value this holds when loadTrack runs.
	 */
	static int scrollStep;
	static VertexArray[] roadVertexArrays = new VertexArray[2];
	static VertexArray[] roadColorArrays = new VertexArray[2];
	static VertexBuffer[] roadBuffers = new VertexBuffer[2];
	/**
	 * Index buffers for the two edge-band meshes, shared by both sides and kept across tracks like
	 * stripIndices.
	 */
	static IndexBuffer[] roadStripIndices = new IndexBuffer[150];
	static PolygonMode[] roadPolygonModes = new PolygonMode[2];
	static CompositingMode[] roadCompositingModes = new CompositingMode[2];
	static Appearance[] roadAppearances = new Appearance[2];

	/**
	 * Shared billboards that renderObjects moves onto each model attachment in turn; the right one
	 * exists only at detail level 1, the only case in which renderObjects uses it.
	 */
	static Billboard rightSideObject;
	static Billboard leftSideObject;
	static Background skyBackground;
	static int skyWidth;
	static int skyHeight;
	static int skyScrollX;
	static Background horizonBackground;
	static int horizonWidth;
	static int horizonHeight;
	static int horizonScrollX;
	static int horizonBaseY;

	/**
	 * Byte cursor shared by loadTrack, loadObjects and loadBackgrounds; they only advance it, so
	 * each call starts where the previous one stopped.
	 */
	static int readPos = 0;
	static byte[] pendingData = null;

	/**
	 * -1, 0 or 1 from computeTurnDirection, set in updateSection and read by renderScene.
	 */
	static int sideSign;

	public static Sprite3D skySprite;
	public static Sprite3D horizonSprite;
	public static Sprite3D skyFillSprite;
	/**
	 * One transform reused by all three background sprites; renderBackground rebuilds it before
	 * each sprite is drawn.
	 */
	public static Transform skyTransform;

	/**
	 * Parses the sections and then the points, derives headings and texture coordinates, and
	 * builds every mesh. Multi-byte values are little-endian, and 16-bit ones pass through a short
	 * cast, so raw values of 32768 and above come out negative. Any exception is caught below, so
	 * the method returns true even when parsing stops part way.
	 */
	static boolean loadTrack(byte[] data) {
		try {
			sectionCount = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
			sectionStart = new short[sectionCount];
			sectionLaneWidth = new short[sectionCount];
			sectionCurbWidth = new short[sectionCount];
			sectionTint = new short[sectionCount];
			sectionKindA = new byte[sectionCount];
			sectionKindB = new byte[sectionCount];
			sectionTextureRow = new short[sectionCount];
			sideTextureIds[0] = new short[sectionCount];
			sideTextureIds[1] = new short[sectionCount];
			sideOffsetScale[0] = new short[sectionCount];
			sideOffsetScale[1] = new short[sectionCount];
			sideWidths[0] = new short[sectionCount];
			sideWidths[1] = new short[sectionCount];
			sectionAux = new int[sectionCount];
			sectionTrackFlag = new byte[sectionCount];
			sectionGroundColor = new int[sectionCount];
			sectionColorSideA = new int[sectionCount];
			sectionColorSideB = new int[sectionCount];
			sectionSurfaceA = new byte[sectionCount];
			sectionSurfaceB = new byte[sectionCount];

			// Each section record is 41 bytes: ten 16-bit values, two bytes, two 16-bit values,
			// one byte, three 32-bit colours and two bytes.
			for (int s = 0; s < sectionCount; s++) {
				sectionStart[s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sectionLaneWidth[s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sectionCurbWidth[s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sectionTint[s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sideTextureIds[0][s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sideTextureIds[1][s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sideOffsetScale[0][s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sideOffsetScale[1][s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sideWidths[0][s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sideWidths[1][s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sectionKindA[s] = (byte) (data[readPos++] & 0xFF);
				sectionKindB[s] = (byte) (data[readPos++] & 0xFF);
				sectionTextureRow[s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sectionAux[s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				sectionTrackFlag[s] = (byte) (data[readPos++] & 0xFF);
				sectionGroundColor[s] = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8) + ((data[readPos++] & 0xFF) << 16) + ((data[readPos++] & 0xFF) << 24);
				sectionColorSideA[s] = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8) + ((data[readPos++] & 0xFF) << 16) + ((data[readPos++] & 0xFF) << 24);
				sectionColorSideB[s] = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8) + ((data[readPos++] & 0xFF) << 16) + ((data[readPos++] & 0xFF) << 24);
				sectionSurfaceA[s] = (byte) (data[readPos++] & 0xFF);
				sectionSurfaceB[s] = (byte) (data[readPos++] & 0xFF);
			}

			// The first section's widths seed the current values; setPosition later replaces them
			// only with positive section values.
			laneWidth = sectionLaneWidth[0];
			curbWidth = sectionCurbWidth[0];

			pointCount = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
			// each track point holds a left and a right edge vertex (x, y, z)
			roadVertices = new short[3 * pointCount * 2];
			roadDistances = new int[pointCount * 2];

			// Each vertex record is 8 bytes: a 16-bit distance step, then x, y and z.
			for (int v = 0; v < pointCount * 2; v++) {
				// The step is signed and is added to the total of the vertex two places earlier,
				// so the left and right edges accumulate independently. Raw steps 0, 0, 10, 12,
				// 10, 11 become 0, 0, 10, 12, 20, 23; vertices 0 and 1 keep their raw values.
				roadDistances[v] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				if (v >= 2) {
					roadDistances[v] += roadDistances[v - 2];
				}
				roadVertices[v * 3 + 0] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				roadVertices[v * 3 + 1] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				roadVertices[v * 3 + 2] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
			}

			// A point's heading blends two directions: the step from the previous point's left
			// edge to this one (offsets 0 and 1) and the same step on the right edge (offsets 3
			// and 4, held in the variables named Z and W).
			headings = new short[pointCount];
			for (int p = 0; p < pointCount; p++) {
				short prevX, prevY, prevZ;
				// Point 0 looks back to point pointCount - 2; whatever it gets is replaced after
				// the loop by the heading of point 1.
				if (p == 0) {
					prevX = roadVertices[(pointCount - 2) * 6 + 0];
					prevY = roadVertices[(pointCount - 2) * 6 + 1];
					prevZ = roadVertices[(pointCount - 2) * 6 + 3];
				} else {
					prevX = roadVertices[(p - 1) * 6 + 0];
					prevY = roadVertices[(p - 1) * 6 + 1];
					prevZ = roadVertices[(p - 1) * 6 + 3];
				}
				short prevW = (p == 0) ? roadVertices[(pointCount - 2) * 6 + 4] : roadVertices[(p - 1) * 6 + 4];

				short curX = roadVertices[p * 6 + 0];
				short curY = roadVertices[p * 6 + 1];
				short curZ = roadVertices[p * 6 + 3];
				short curW = roadVertices[p * 6 + 4];

				// When the left edge makes no forward progress (a distance step of zero or less),
				// the previous heading is copied instead of taking atan2 of that step.
				if (p > 0 && roadDistances[p * 2] - roadDistances[(p - 1) * 2] <= 0) {
					headings[p] = headings[p - 1];
				} else {
					int dx1 = curX - prevX;
					int dy1 = curY - prevY;
					int dx2 = curZ - prevZ;
					int dy2 = curW - prevW;
					// Both edge directions are normalised to the signed range and combined by
					// FixedMath.interpolateAngle with weight 50.
					int angle1 = FixedMath.normalizeSigned(FixedMath.atan2(dx1, dy1));
					int angle2 = FixedMath.normalizeSigned(FixedMath.atan2(dx2, dy2));
					headings[p] = (short) FixedMath.interpolateAngle(angle1, angle2, 50);
				}
			}
			headings[0] = headings[1];

			int vertexCount = pointCount * 2;
			// Created once with room for 5000 vertices and reused by later tracks. Positions are
			// scaled by 1 / Options.worldScale at draw time, so roadVertices stay in raw track
			// units. Because of the copy below, 4 * pointCount must not exceed 5000.
			if (roadPositions == null) {
				roadPositions = new VertexArray(5000, 3, 2);
				roadVertexBuffer = new VertexBuffer();
				roadVertexBuffer.setPositions(roadPositions, 1.0f / Options.worldScale, null);
			}
			// The vertices are written twice, the second copy starting at index vertexCount, so
			// strips that begin near the end of the loop can index past the last point and land on
			// the start again. With 400 points and 45-point strips, strip 99 starts at point 396
			// and reaches point 440, which is point 40 in the second copy.
			roadPositions.set(0, roadVertices.length / 3, roadVertices);
			roadPositions.set(roadVertices.length / 3, vertexCount, roadVertices);

			// Track distance is divided by this before it becomes texture v.
			int distDiv = 12;

			// Two shorts (u, v) per vertex, laid out like roadVertices.
			short[] texData = new short[pointCount * 2 * 2];
			{
				int distAcc = 0;
				int secIdx = 0;
				short tint = 0;
				for (int p = 0; p < pointCount; p++) {
					// Moves to the next section once p reaches that section's start; at most one
					// section is passed per point.
					if ((secIdx < sectionStart.length - 2 && p >= sectionStart[secIdx + 1] && p < sectionStart[secIdx + 2]) || (secIdx < sectionStart.length - 1 && p >= sectionStart[secIdx + 1])) {
						secIdx++;
					}
					// A negative tint keeps the tint of the previous section.
					if (sectionTint[secIdx] >= 0) {
						tint = sectionTint[secIdx];
					}
					// At the texture scale of 1/128, the left vertex gets u = tint and the right
					// vertex gets u = tint + 1, so each tint selects one texture-wide column: tint
					// 3 gives 384 and 512, which are 3 and 4. v grows by the step length / 12, so
					// a 600-unit step adds 50, about 0.39 of a repeat.
					int tintVal = (tint * 256) / 2;
					for (int q = 0; q < 2; q++) {
						texData[(p * 2 + q) * 2 + 0] = (short) tintVal;
						texData[(p * 2 + q) * 2 + 1] = (short) distAcc;
						tintVal += 128;
					}
					// For the last two points, distAcc is rounded down to a multiple of 128, a
					// whole texture repeat, instead of advancing (1000 becomes 896). The final
					// point's v therefore lies on a repeat boundary.
					if (p >= pointCount - 2) {
						distAcc = (distAcc >> 7) << 7;
					} else {
						int curDist = roadDistances[p * 2];
						int nextDist = roadDistances[p * 2 + 2];
						distAcc += (nextDist - curDist) / distDiv;
					}
				}
			}

			if (roadTexCoords == null) {
				roadTexCoords = new VertexArray(5000, 2, 2);
				roadVertexBuffer.setTexCoords(0, roadTexCoords, 1.0f / 128, null);
			}
			// Written twice for the same reason as the positions, so wrapping strips read matching
			// coordinates.
			roadTexCoords.set(0, texData.length / 2, texData);
			roadTexCoords.set(texData.length / 2, vertexCount, texData);

			// buildStrips runs first because buildRoadMeshes reads stripCount and stripStartIndex
			// from it.
			buildStrips();
			buildSideTextureSets();
			buildRoadMeshes();
			// Requests a collection once the temporary arrays built above are unreachable.
			System.gc();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Builds the road's appearance from the texture with the given id; renderScene draws the road
	 * with roadAppearance, so this must run before the first pass-0 render. Culling follows
	 * Options.backfaceCulling.
	 */
	static void initAppearance(int texId) {
		roadTexture = Material.create(1, texId, false, false, Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT, false, false);
		polygonMode.setCulling(Options.backfaceCulling ? PolygonMode.CULL_BACK : PolygonMode.CULL_NONE);
		polygonMode.setPerspectiveCorrectionEnable(true);
		roadAppearance = new Appearance();
		roadAppearance.setPolygonMode(polygonMode);
		roadAppearance.setTexture(0, roadTexture.texture);
	}

	/**
	 * Cuts the road into pointCount / 4 overlapping strips. Each starts 4 points after the
	 * previous one and spans 45 points with Options.longStrips or 35 without, that is 90 or 70
	 * vertices, and one strip is drawn per frame. The method then fills the per-point strip
	 * tables.
	 */
	private static void buildStrips() {
		stripCount = pointCount / 4;
		if (stripCount >= 150) {
			System.out.println("!!!TRACK TOO BIG - increase ROAD_MAX_STRIPS from 150 to " + (stripCount + 1));
		}

		stripStartIndex = new short[stripCount];
		int vertexBase = 0;
		int[] indices = null;
		int[] lengths = null;
		if (Options.backfaceCulling) {
			// With culling, each strip is expanded into separate triangles: 2L - 2 of them for L
			// points (88 for 45), three indices each. These two arrays are allocated once and
			// refilled for every strip.
			indices = new int[((Options.longStrips ? 45 : 35) * 2 - 2) * 3];
			lengths = new int[(Options.longStrips ? 45 : 35) * 2 - 2];
		}

		for (int s = 0; s < stripCount; s++) {
			// A strip's first vertex index is twice its first point, which is what vertexBase * 2
			// yields below.
			stripStartIndex[s] = (short) (s * 4);
			if (stripIndices[s] == null) {
				if (Options.backfaceCulling) {
					// split the strip into separate triangles
					int w = 0;
					// Odd triangles swap their last two indices so every triangle keeps the
					// winding of the first: for k = 2 the triangle is 0, 1, 2 and for k = 3 it is
					// 1, 3, 2.
					for (int k = 2; k < (Options.longStrips ? 45 : 35) * 2; k++) {
						int a, b, c;
						if ((k & 1) == 0) {
							a = k - 2;
							b = k - 1;
							c = k;
						} else {
							a = k - 2;
							b = k;
							c = k - 1;
						}
						indices[w++] = vertexBase * 2 + a;
						indices[w++] = vertexBase * 2 + b;
						indices[w++] = vertexBase * 2 + c;
						lengths[k - 2] = 3;
					}
					stripIndices[s] = new TriangleStripArray(indices, lengths);
				} else {
					// Without culling, one implicit strip of 2L vertices starting at vertexBase *
					// 2 is enough; FixedMath.scratch serves as the one-element strip-length array.
					FixedMath.scratch[0] = (Options.longStrips ? 45 : 35) * 2;
					stripIndices[s] = new TriangleStripArray(vertexBase * 2, FixedMath.scratch);
				}
			}
			vertexBase += 4;
		}

		// For 45-point strips at point 100 (strip 25), prev is strip 23, covering points 92 to
		// 136, and next is 25 - 11 + 2 = 16, covering points 64 to 108. Negative results wrap by
		// adding stripCount.
		prevStripTable = new short[pointCount];
		nextStripTable = new short[pointCount];
		for (int p = 0; p < pointCount; p++) {
			int strip = p / 4;
			int prev = strip - 2;
			if (prev < 0) prev += stripCount;
			prevStripTable[p] = (short) prev;
			int next = strip - (Options.longStrips ? 45 : 35) / 4 + 2;
			if (next < 0) next += stripCount;
			nextStripTable[p] = (short) next;
		}
	}

	/**
	 * Reads the object records that follow the track data, creates the props, and loads their
	 * meshes or sprites and their properties from archives. It then builds, for each track point,
	 * the lists of objects near enough to draw. Needs pointCount and roadDistances from loadTrack.
	 */
	public static void loadObjects(byte[] data) {
		objectCount = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
		objects = new Prop[objectCount];
		objectModelIds = new short[objectCount];
		objectPositions = new short[objectCount];

		for (int s = 0; s < objectCount; s++) {
			// Record layout: a kind byte, a flag byte, a 16-bit model id, a further 16-bit value
			// only when the flag is non-zero, five 16-bit placement values and a 16-bit track
			// point.
			int kind = data[readPos++] & 0xFF;
			int flag = data[readPos++] & 0xFF;
			objectModelIds[s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));

			// Objects whose kind exceeds Options.objectDetail are left null. Every later loop
			// therefore skips null entries.
			if (flag == 0) {
				if (kind <= Options.objectDetail) objects[s] = new Model();
			} else {
				int extra = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
				if (kind <= Options.objectDetail) objects[s] = new Billboard(objectModelIds[s], extra);
			}

			// The placement fields are read even for objects left null, which keeps readPos
			// aligned with the next record.
			short px = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
			short py = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
			short pz = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
			short pw = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
			short pv = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));

			if (objects[s] != null) {
				// pv goes to setPlacement in fourth place and pw last, with two zeros between.
				objects[s].setPlacement(px, py, pz, pv, 0, 0, pw);
			}
			objectPositions[s] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
		}

		// Meshes come from the archive that Model.getArchiveName names for each id. The archive is
		// reopened only when the returned String is a different object from the previous one, so a
		// run of models sharing one name reuses the open archive. Entries are read with the id
		// minus 1.
		String lastName = null;
		for (int s = 0; s < objectCount; s++) {
			if (objects[s] != null) {
				if (objects[s].getType() == 0) {
					int modelId = objectModelIds[s] - 1;
					String name = Model.getArchiveName(modelId);
					if (name != lastName) {
						Game.openArchive(name, true);
						lastName = name;
					}
					byte[] modelData = Game.readArchiveEntry(modelId, false);
					objects[s].loadMesh(objectModelIds[s] - 1, modelData);
				} else {
					objects[s].loadSprite(objectModelIds[s]);
				}
			}
		}

		// Property data lives in a separate "/meshprop" archive under the same zero-based id, so
		// it is read in a second pass after the mesh archive is closed.
		Game.flushArchive();
		Game.closeArchive();
		Game.openArchive("/meshprop", true);
		for (int s = 0; s < objectCount; s++) {
			if (objects[s] != null && objects[s].getType() == 0) {
				int modelId = objectModelIds[s] - 1;
				byte[] modelData = Game.readArchiveEntry(modelId, false);
				((Model) objects[s]).loadProperties(modelId, modelData);
			}
		}
		Game.closeArchive();

		// Every point is tested against every object, so this costs pointCount × objectCount pairs
		// of trackDistance calls at load time.
		leftObjectIndices = new short[pointCount][];
		rightObjectIndices = new short[pointCount][];
		short[] leftTmp = new short[objectCount];
		short[] rightTmp = new short[objectCount];
		for (int p = 0; p < pointCount; p++) {
			int leftCount = 0;
			int rightCount = 0;
			for (int s = 0; s < objectCount; s++) {
				if (objects[s] == null) continue;
				int dA = trackDistance(p, objectPositions[s]);
				int dB = trackDistance(objectPositions[s], p);
				int halfA = objects[s].getRangeBack();
				int halfB = objects[s].getRangeFront();
				// side is the shorter way round to the object: positive (dA) when it lies ahead,
				// negative (-dB) when it lies behind.
				int side = (dB < dA) ? -dB : dA;
				// The two lists use mirrored windows. With rangeBack 100 and rangeFront 500, an
				// object 300 ahead passes the left test (-100 ≤ 300 < 500) but fails the right one
				// (300 < 100). An object 300 behind passes only the right test (-500 < -300 <
				// 100).
				if (side >= -halfA && side < halfB) {
					leftTmp[leftCount++] = (short) s;
				}
				if (side < halfA && side > -halfB) {
					rightTmp[rightCount++] = (short) s;
				}
			}
			// Lists are copied out at their exact length; points with no objects keep null, which
			// renderObjects treats as nothing to draw.
			if (leftCount > 0) {
				leftObjectIndices[p] = new short[leftCount];
				System.arraycopy(leftTmp, 0, leftObjectIndices[p], 0, leftCount);
			}
			if (rightCount > 0) {
				rightObjectIndices[p] = new short[rightCount];
				System.arraycopy(rightTmp, 0, rightObjectIndices[p], 0, rightCount);
			}
		}

		leftSideObject = new Billboard(0, 0);
		if (Options.detailLevel == 1) {
			rightSideObject = new Billboard(0, 1);
		}
	}

	/**
	 * Builds the edge band for one side (0 left, 1 right) with two vertices per strip: the edge
	 * vertex at the strip's first point and a second one pushed outward by elasticity. The band is
	 * coloured per section, or with Options.edgeTexture it is mapped into a small generated colour
	 * texture. Vertices are stored at 1/16 scale and written twice, like the road, so index
	 * buffers can wrap.
	 */
	private static void buildRoadMesh(int side) {
		int vertexCount = 0;
		int colorCount = 0;
		int fadeStartStrip = -1;
		int texRow = 0;
		// The band width starts at scrollStep, eases toward 4 * scrollStep on raised or flagged
		// strips, and eases back toward scrollStep elsewhere. With scrollStep 100 it goes 100,
		// 175, 231 while raised.
		int elasticity = scrollStep;
		drawnStripCount = stripCount;
		// The arrays allow four vertices per strip, but only two are filled; vertexCount and
		// colorCount track the real lengths.
		short[] positions = new short[drawnStripCount * 4 * 3];
		byte[] colors = new byte[drawnStripCount * 4 * 3];
		short[] stripFirst = new short[drawnStripCount];
		int sectionIdx = 0;
		int colorA = sectionColorSideA[0];
		int colorB = sectionGroundColor[0];
		boolean flagA = false;

		// Each edge index buffer starts at vertex 2s and has (L / 4) * 2 vertices (22 for 45-point
		// strips), roughly the span of road strip s. Both sides share these buffers.
		for (int s = 0; s < stripCount; s++) {
			if (roadStripIndices[s] == null) {
				FixedMath.scratch[0] = (Options.longStrips ? 45 : 35) / 4 * 2;
				roadStripIndices[s] = new TriangleStripArray(s * 2, FixedMath.scratch);
			}
		}

		Image image = null;
		Graphics graphics = null;
		// In edge-texture mode, each colour change paints an 8-pixel-high band into an 8 × 64
		// image: the left four columns take the ground colour and the right four the side colour
		// in force before the change.
		if (Options.edgeTexture) {
			image = Image.createImage(8, 8 * 8);
			graphics = image.getGraphics();
		}
		int colorFillLimit = 0;

		int outStrip = 0;
		for (int strip = 0; strip < drawnStripCount; outStrip++) {
			int idx = stripStartIndex[strip];
			// Advances at most one section per strip, once the strip's first point has passed the
			// next section's start.
			if (sectionIdx < sectionCount - 1) {
				if (idx > sectionStart[sectionIdx + 1]) {
					sectionIdx++;
				}
			}
			if (sectionIdx >= 0) {
				int[] secColor = (side == 0) ? sectionColorSideA : sectionColorSideB;
				int colorC = secColor[sectionIdx];
				int colorD = sectionGroundColor[sectionIdx];
				if (Options.edgeTexture) {
					if (colorB != colorD || colorA != colorC) {
						graphics.setColor(colorB);
						graphics.fillRect(0, colorFillLimit, 4, 8);
						graphics.setColor(colorA);
						graphics.fillRect(4, colorFillLimit, 4, 8);
						colorFillLimit += 8;
					}
				}
				colorB = colorD;
				colorA = colorC;
			}
			stripFirst[outStrip] = (short) (vertexCount / 3);

			int lx = roadVertices[idx * 6 + 0 + side * 3];
			int ly = roadVertices[idx * 6 + 1 + side * 3];
			int lz = roadVertices[idx * 6 + 2 + side * 3];
			// The last strip takes its direction toward the first strip's point.
			int nextIdx = strip >= drawnStripCount - 1 ? stripStartIndex[0] : stripStartIndex[strip + 1];
			int rx = roadVertices[nextIdx * 6 + 0 + side * 3];
			int ry = roadVertices[nextIdx * 6 + 1 + side * 3];
			int rz = roadVertices[nextIdx * 6 + 2 + side * 3];
			// flagA here still holds the previous strip's surface flag, since it is refreshed just
			// below. An edge height of 100 or more, or a flagged previous strip, starts or
			// continues a raised run and widens the band.
			if (lz >= 100 || flagA) {
				if (fadeStartStrip < 0) fadeStartStrip = vertexCount;
				elasticity = (3 * elasticity + 4 * scrollStep) >> 2;
			}
			if (side == 0) {
				flagA = sectionSurfaceA[sectionIdx] != 0;
			} else {
				flagA = sectionSurfaceB[sectionIdx] != 0;
			}
			// outer vertex is pushed perpendicular to the road direction
			int angle = FixedMath.atan2(rx - lx, ry - ly) - 1024 * (side * 2 - 1);
			// cos and sin are multiplied by elasticity and shifted right by 12 to give the outward
			// offset.
			int px = lx + ((elasticity * FixedMath.cos(angle)) >> 12);
			int py = ly + ((elasticity * FixedMath.sin(angle)) >> 12);
			// The outer vertex takes its height from the next strip's edge vertex rather than this
			// one.
			int pz = rz;
			int finalColor = colorA;
			// Odd strips switch to the ground colour, striping the band, unless the current
			// section's surface flag is set, which keeps it solid.
			if ((strip & 1) == 1 && !flagA) {
				finalColor = colorB;
			}

			// Positions are shifted right by 4; the buffer scale is multiplied by 16 to match.
			positions[vertexCount++] = (short) (lx >> 4);
			positions[vertexCount++] = (short) (ly >> 4);
			positions[vertexCount++] = (short) (lz >> 4);
			if (!Options.edgeTexture) {
				colors[colorCount++] = (byte) ((finalColor >> 16) & 0xFF);
				colors[colorCount++] = (byte) ((finalColor >> 8) & 0xFF);
				colors[colorCount++] = (byte) (finalColor & 0xFF);
			} else {
				// In edge-texture mode each vertex gets two byte texture coordinates instead. The
				// first is colorFillLimit for the edge vertex and colorFillLimit + 8 for the outer
				// one; the second is texRow, which grows by 4 per strip.
				colors[colorCount++] = (byte) colorFillLimit;
				colors[colorCount++] = (byte) texRow;
			}
			positions[vertexCount++] = (short) (px >> 4);
			positions[vertexCount++] = (short) (py >> 4);
			positions[vertexCount++] = (short) (pz >> 4);
			if (!Options.edgeTexture) {
				colors[colorCount++] = (byte) ((finalColor >> 16) & 0xFF);
				colors[colorCount++] = (byte) ((finalColor >> 8) & 0xFF);
				colors[colorCount++] = (byte) (finalColor & 0xFF);
			} else {
				colors[colorCount++] = (byte) (colorFillLimit + 8);
				colors[colorCount++] = (byte) texRow;
			}
			texRow += 4;
			// A raised run ends once a strip's edge height drops below 100; until then the band
			// keeps easing toward the wider value instead of relaxing.
			if (fadeStartStrip >= 0) {
				if (lz < 100) fadeStartStrip = -1;
			} else {
				elasticity = (3 * elasticity + scrollStep) >> 2;
			}
			strip++;
		}
		drawnStripCount = outStrip;
		roadPolygonModes[side] = new PolygonMode();
		roadPolygonModes[side].setCulling(PolygonMode.CULL_NONE);
		roadPolygonModes[side].setPerspectiveCorrectionEnable(true);
		roadCompositingModes[side] = new CompositingMode();
		// Depth writes are off and culling is disabled, so the bands never hide what is drawn
		// after them; renderScene draws them before the road.
		roadCompositingModes[side].setDepthWriteEnable(false);
		roadAppearances[side] = new Appearance();
		roadAppearances[side].setCompositingMode(roadCompositingModes[side]);
		roadAppearances[side].setPolygonMode(roadPolygonModes[side]);
		if (roadVertexArrays[side] == null) {
			roadVertexArrays[side] = new VertexArray(1000, 3, 2);
			roadBuffers[side] = new VertexBuffer();
			// Capacity is 1000 vertices; the factor 16 undoes the >> 4 applied to the positions.
			roadBuffers[side].setPositions(roadVertexArrays[side], (1.0F / Options.worldScale)*16, null);
		}
		// The second copy starts right after the first, as for the road.
		roadVertexArrays[side].set(0, vertexCount / 3, positions);
		roadVertexArrays[side].set(vertexCount / 3, vertexCount / 3, positions);
		if (!Options.edgeTexture) {
			if (roadColorArrays[side] == null) {
				roadColorArrays[side] = new VertexArray(1000, 3, 1);
				roadBuffers[side].setColors(roadColorArrays[side]);
			}
			roadColorArrays[side].set(0, colorCount / 3, colors);
			roadColorArrays[side].set(colorCount / 3, colorCount / 3, colors);
			roadAppearances[side].setTexture(0, null);
		} else {
			// This texture-coordinate array is created anew on every build, sized for both copies.
			VertexArray vertexArrayDuplicate = new VertexArray((colorCount / 2) * 2, 2, 1);
			vertexArrayDuplicate.set(0, colorCount / 2, colors);
			vertexArrayDuplicate.set(colorCount / 2, colorCount / 2, colors);
			roadBuffers[side].setTexCoords(0, vertexArrayDuplicate, 256.0F, null);
			Image2D image2d = new Image2D(Image2D.RGB, image);
			Texture2D tex = new Texture2D(image2d);
			// Nearest filtering keeps band edges sharp, and REPLACE uses the texel colour
			// unchanged.
			tex.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
			tex.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
			tex.setBlending(Texture2D.FUNC_REPLACE);
			roadAppearances[side].setTexture(0, tex);
		}
	}

	private static void buildRoadMeshes() {
		buildRoadMesh(0);
		buildRoadMesh(1);
	}

	/**
	 * Builds a wall for each section whose texture id on this side is positive: a strip of two
	 * vertices per point, the edge vertex and one raised by sideOffsetScale. u runs from 0 to 1
	 * across the wall and v follows edge distance. Walls are padded to L points because
	 * renderScene draws them with stripIndices[0], which spans vertices 0 to 2L - 1.
	 */
	private static void buildSideTexture(int texId) {
		// The per-side arrays hold 100 sections and survive releaseResources, so later tracks
		// reuse them.
		if (sideVertexBuffers[texId] == null) {
			sideVertexArrays[texId] = new VertexArray[100];
			sideTexCoordArrays[texId] = new VertexArray[100];
			sideVertexBuffers[texId] = new VertexBuffer[100];
		}
		sideTextures[texId] = new Material[sectionCount];
		int v;
		for (int s = 0; s < sectionCount; s++) {
			if (sideTextureIds[texId][s] <= 0) continue;
			short[] positions = new short[pointCount * 6];
			short[] texCoords = new short[pointCount * 4];
			v = 0;
			short startP = sectionStart[s];
			// The last section runs to the end of the loop.
			int endP = s < sectionCount - 1 ? sectionStart[s + 1] : pointCount;
			short distA = 0;
			short lastX = 0, lastY = 0, lastZ = 0, lastCoord = 0;

			for (int p = startP; p < endP; p++) {
				lastX = roadVertices[p * 6 + 0 + texId * 3];
				lastY = roadVertices[p * 6 + 1 + texId * 3];
				short zz = roadVertices[p * 6 + 2 + texId * 3];

				positions[v * 6 + 0] = lastX;
				positions[v * 6 + 1] = lastY;
				positions[v * 6 + 2] = zz;
				// The wall top sits sideOffsetScale above the edge height; the padding reuses the
				// last top height for both rows, so its triangles have no area.
				lastCoord = (short) (zz + sideOffsetScale[texId][s]);
				positions[v * 6 + 3] = lastX;
				positions[v * 6 + 4] = lastY;
				positions[v * 6 + 5] = lastCoord;

				// u is 0 or 256, which the 1/256 scale turns into 0 and 1.
				texCoords[v * 4 + 0] = 0;
				texCoords[v * 4 + 1] = distA;
				texCoords[v * 4 + 2] = 256;
				texCoords[v * 4 + 3] = distA;

				// v grows by a quarter of this edge's own distance step; the last point of the
				// loop reuses the previous step, since no point follows it.
				int nextDist = p == pointCount - 1 ? roadDistances[p * 2 + texId] : roadDistances[p * 2 + 2 + texId];
				int curDist = p == pointCount - 1 ? roadDistances[p * 2 - 2 + texId] : roadDistances[p * 2 + texId];
				distA += (short) (nextDist - curDist) / 4;
				v++;
			}

			// pad the rest of the strip with degenerate vertices
			for (; v < (Options.longStrips ? 45 : 35); v++) {
				positions[v * 6 + 0] = lastX;
				positions[v * 6 + 1] = lastY;
				positions[v * 6 + 2] = lastCoord;
				positions[v * 6 + 3] = lastX;
				positions[v * 6 + 4] = lastY;
				positions[v * 6 + 5] = lastCoord;

				texCoords[v * 4 + 0] = 0;
				texCoords[v * 4 + 1] = 0;
				texCoords[v * 4 + 2] = 0;
				texCoords[v * 4 + 3] = 0;
			}

			// Buffers are allocated once per section slot with room for 100 vertices, that is 50
			// points.
			if (sideVertexBuffers[texId][s] == null) {
				sideVertexBuffers[texId][s] = new VertexBuffer();
				sideVertexArrays[texId][s] = new VertexArray(100, 3, 2);
				sideTexCoordArrays[texId][s] = new VertexArray(100, 2, 2);
			}
			sideVertexBuffers[texId][s].setPositions(sideVertexArrays[texId][s], (1.0F / Options.worldScale), null);
			sideVertexArrays[texId][s].set(0, v * 2, positions);
			sideVertexBuffers[texId][s].setTexCoords(0, sideTexCoordArrays[texId][s], 0.00390625F, null);
			sideTexCoordArrays[texId][s].set(0, v * 2, texCoords);
			sideTextures[texId][s] = Material.create(2, sideTextureIds[texId][s], false, true, Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT, false, false);

			// A fresh appearance is made for every section, but only the last one stays in
			// sideAppearances; renderScene swaps the section's texture into it before each draw.
			sideAppearances[texId] = new Appearance();
			sidePolygonModes[texId] = new PolygonMode();
			if (Options.backfaceCulling) {
				// With culling on, the left wall culls front faces and the right wall back faces,
				// since both are built with the same vertex order on opposite sides of the road.
				sidePolygonModes[texId].setCulling(texId == 0 ? PolygonMode.CULL_FRONT : PolygonMode.CULL_BACK);
			} else {
				sidePolygonModes[texId].setCulling(PolygonMode.CULL_NONE);
			}
			sidePolygonModes[texId].setPerspectiveCorrectionEnable(true);
			sideAppearances[texId].setPolygonMode(sidePolygonModes[texId]);
		}
	}

	private static void buildSideTextureSets() {
		buildSideTexture(0);
		buildSideTexture(1);
	}

	/**
	 * Forward distance along the left edge from point from to point to, with both wrapped into
	 * range first. When to lies behind from, the distance goes round the loop: with left-edge
	 * totals of 900 at from = 90, 50 at to = 5 and 990 at the last point, the result is 50 + 990 -
	 * 900 = 140. The step from the last point back to point 0 adds nothing.
	 */
	public static int trackDistance(int from, int to) {
		while (from >= pointCount) from -= pointCount;
		while (from < 0) from += pointCount;
		while (to >= pointCount) to -= pointCount;
		while (to < 0) to += pointCount;

		if (from == to) return 0;
		if (to > from) return roadDistances[to * 2] - roadDistances[from * 2];
		return roadDistances[to * 2] + roadDistances[roadDistances.length - 2] - roadDistances[from * 2];
	}

	/**
	 * The smaller of the two directions round the loop.
	 */
	public static int shortestDistance(int a, int b) {
		int d1 = trackDistance(a, b);
		int d2 = trackDistance(b, a);
		return d1 < d2 ? d1 : d2;
	}

	/**
	 * Wraps the point, finds its section and refreshes the per-section widths and ground colour;
	 * values of zero or less keep the previous ones.
	 */
	public static void setPosition(int position) {
		while (position >= pointCount) position -= pointCount;
		while (position < 0) position += pointCount;

		for (int s = 0; s < sectionCount; s++) {
			// The last section is taken for any point at or after its start; other sections need
			// start ≤ position < next start. If no section matches, currentSection stays as it
			// was.
			if ((s == sectionCount - 1) && sectionStart[s] <= position) {
				currentSection = s;
				break;
			}
			if ((sectionStart[s] <= position) && (position < sectionStart[s + 1])) {
				currentSection = s;
				break;
			}
		}

		if (sectionLaneWidth[currentSection] > 0) laneWidth = sectionLaneWidth[currentSection];
		if (sectionCurbWidth[currentSection] > 0) curbWidth = sectionCurbWidth[currentSection];
		// Colours are tested as signed ints, so one whose top byte is 0x80 or more reads as
		// negative and is skipped as well.
		if (sectionGroundColor[currentSection] > 0) groundColor = sectionGroundColor[currentSection];
		currentPoint = position;
	}

	public static void setHeading(int h) {
		heading = FixedMath.normalizeSigned(h);
	}

	/**
	 * Returns 1 when the cosine of the angle between the road heading at currentPoint and the
	 * player heading exceeds 1024, -1 when it is below -1024, and 0 in between.
	 */
	private static int computeTurnDirection() {
		int cosine = FixedMath.cos(headings[currentPoint] - heading);
		int abs = cosine < 0 ? -cosine : cosine;
		int sign = cosine < 0 ? -1 : 1;
		if (abs > 1024) {
			return sign > 0 ? 1 : -1;
		}
		return 0;
	}

	/**
	 * Draws the objects listed in indices. pass receives renderScene's sideSign and sets the
	 * rotation of directional objects. renderMode receives renderScene's pass: mode 0 draws only
	 * models larger than 1200, and mode 1 draws smaller models and every non-model object. Entries
	 * are never null, since loadObjects left null objects out of the lists.
	 */
	private static void renderObjects(Graphics3D graphics3d, int pass, short[] indices, int renderMode) {
		if (indices == null) return;
		for (int i = 0; i < indices.length; i++) {
			Prop obj = objects[indices[i]];
			// Directional objects get rotation 0 for sideSign 1 and 2048 for -1; at 0 they keep
			// their last rotation.
			if (obj.isDirectional() && pass != 0) {
				obj.setRotation(pass == 1 ? 0 : 2048);
			}
			if (obj.getType() == 0) {
				Model model = (Model) obj;
				// large models are drawn in pass 0, small ones in pass 1
				if (renderMode == 0 && Model.sizes[model.modelId] <= 1200) continue;
				if (renderMode == 1 && Model.sizes[model.modelId] > 1200) continue;
				// Model 85 is skipped while Game.raceMode is 3.
				if (model.modelId == 85 && Game.raceMode == 3) continue;
				// Model 49 gets rotation 0 while the player's lap is negative, or while the lap is
				// 0 and the player's track point is in the first half of the points, and 2048
				// otherwise.
				if (model.modelId == 49) {
					model.setRotation((Game.playerCar.lap <= 0 && (Game.playerCar.trackPoint <= pointCount >> 1 || Game.playerCar.lap < 0)) ? 0 : 2048);
				}
				short savedV = model.posZ;
				int kind = model.getAnimType();
				// On level 22, animation kinds 2 to 6 spin by 130 per frame and bob by 100 ×
				// cos(spin) >> 12 in height. The height is put back after drawing, so the stored
				// pose stays unchanged.
				if (kind >= 2 && kind <= 6 && Game.levelId == 22) {
					int spin = (int) Game.frameCounter * 130;
					int lift = (100 * FixedMath.cos(spin)) >> 12;
					model.setPose(model.posX, model.posY, model.posZ + lift, 0, 0, 0);
					model.setRotation(spin);
				}
				// Shadows need both Options.modelShadows and model flag 64, and are drawn before
				// the model itself.
				if (Options.modelShadows && model.hasFlag(64)) {
					model.renderShadow(graphics3d, 0, 0, 0x99030303);
				}
				model.render(graphics3d);
				if (kind >= 2 && kind <= 6) {
					model.setPose(model.posX, model.posY, savedV, 0, 0, 0);
				}
				// Slot 1 attachments are counted through the nested null checks. Each one moves
				// the shared right billboard onto the attachment via getAttachmentTransform and
				// Model.attachX, attachY and attachZ, then draws it, only at detail level 1.
				int count1 = Model.attachments[model.modelId] == null ? 0 : Model.attachments[model.modelId][1] == null ? 0 : Model.attachments[model.modelId][1].length;
				if (count1 != 0 && Options.detailLevel == 1) {
					Transform xf = rightSideObject.transform;
					for (int j = 0; j < count1; j++) {
						model.getAttachmentTransform(xf, 1, j, true, false);
						rightSideObject.posX = Model.attachX;
						rightSideObject.posY = Model.attachY;
						rightSideObject.posZ = Model.attachZ;
						rightSideObject.render(graphics3d);
					}
				}
				// Slot 0 attachments do the same with the left billboard at any detail level.
				int count0 = Model.attachments[model.modelId] == null ? 0 : Model.attachments[model.modelId][0] == null ? 0 : Model.attachments[model.modelId][0].length;
				if (count0 != 0) {
					Transform xf = leftSideObject.transform;
					for (int j = 0; j < count0; j++) {
						model.getAttachmentTransform(xf, 0, j, true, false);
						leftSideObject.posX = Model.attachX;
						leftSideObject.posY = Model.attachY;
						leftSideObject.posZ = Model.attachZ;
						leftSideObject.render(graphics3d);
					}
				}
			} else if (renderMode == 1) {
				obj.render(graphics3d);
			}
		}
		// Any call that gets a list resets lastObjectSlot to -1 and sets objectFade to 512 when
		// the slot held another value.
		if (-1 != lastObjectSlot) {
			lastObjectSlot = -1;
			objectFade = 256 * 2;
		}
	}

	/**
	 * Runs after setPosition and setHeading so that currentPoint and heading are current; picks
	 * currentStrip from the strip tables by facing.
	 */
	public static void updateSection() {
		sideSign = computeTurnDirection();
		// Facing along the road uses prevStripTable and facing against it uses nextStripTable;
		// side-on facing takes FixedMath.wrapMidpoint of the two over stripCount.
		currentStrip = sideSign > 0 ? prevStripTable[currentPoint] : sideSign < 0 ? nextStripTable[currentPoint] : FixedMath.wrapMidpoint(nextStripTable[currentPoint], prevStripTable[currentPoint], stripCount);
	}

	/**
	 * Pass 0 draws the two edge bands, the road strip, large models and nearby walls; pass 1 draws
	 * small models and billboards. Both passes draw the object lists chosen by sideSign, and when
	 * sideSign is 0 both lists are drawn.
	 */
	public static void renderScene(Graphics3D graphics3d, int pass) {
		if (pass == 0) {
			// Both band meshes use the edge index buffer with the same number as the road strip,
			// so all three cover the same stretch of track.
			graphics3d.render(roadBuffers[0], roadStripIndices[currentStrip], roadAppearances[0], FixedMath.identityTransform);
			graphics3d.render(roadBuffers[1], roadStripIndices[currentStrip], roadAppearances[1], FixedMath.identityTransform);
			graphics3d.render(roadVertexBuffer, stripIndices[currentStrip], roadAppearance, FixedMath.identityTransform);
		}
		if (sideSign >= 0) {
			renderObjects(graphics3d, sideSign, leftObjectIndices[currentPoint], pass);
		}
		if (sideSign <= 0) {
			renderObjects(graphics3d, sideSign, rightObjectIndices[currentPoint], pass);
		}
		// Walls of the previous, current and next section are drawn in that order, or in reverse
		// order when sideSign is negative.
		if (pass == 0) {
			for (int k = 0; k < 3; k++) {
				// With 10 sections and currentSection 9, k = 2 gives section 10, which the loop
				// wraps to 0; with currentSection 0, k = 0 gives -1, which wraps to 9.
				int sec = currentSection + k - 1;
				int altSec = 0;
				boolean phase = true;
				// For negative sideSign the loop starts in the second phase, which copies altSec
				// into sec before drawing.
				if (sideSign < 0) {
					altSec = currentSection - k + 1;
					phase = false;
				}
				while (true) {
					if (phase) {
						// An index past the end is reduced by sectionCount through altSec and the
						// second phase; a negative one is raised just below.
						if (sec >= sectionCount) {
							altSec = sec - sectionCount;
							phase = false;
							continue;
						}
						for (; sec < 0; sec += sectionCount) {
						}
						if (sideVertexBuffers[0] != null && sideVertexBuffers[0][sec] != null && sideTextureIds[0][sec] > 0) {
							// Walls share index buffer stripIndices[0] and one appearance per
							// side, whose texture is swapped for this section just before drawing.
							sideAppearances[0].setTexture(0, sideTextures[0][sec].texture);
							graphics3d.render(sideVertexBuffers[0][sec], stripIndices[0], sideAppearances[0], FixedMath.identityTransform);
						}
						if (sideVertexBuffers[1] != null && sideVertexBuffers[1][sec] != null && sideTextureIds[1][sec] > 0) {
							sideAppearances[1].setTexture(0, sideTextures[1][sec].texture);
							graphics3d.render(sideVertexBuffers[1][sec], stripIndices[0], sideAppearances[1], FixedMath.identityTransform);
						}
						break;
					} else {
						sec = altSec;
						phase = true;
					}
				}
			}
		}
	}

	/**
	 * A point's own vertex is its left edge; getRightX, getRightY and getRightZ give its right edge.
	 */
	public static int getPointX(int p) {
		while (p >= pointCount) p -= pointCount;
		while (p < 0) p += pointCount;
		return roadVertices[p * 6 + 0];
	}

	public static int getPointY(int p) {
		while (p >= pointCount) p -= pointCount;
		while (p < 0) p += pointCount;
		return roadVertices[p * 6 + 1];
	}

	private static int getPointZ(int p) {
		while (p >= pointCount) p -= pointCount;
		while (p < 0) p += pointCount;
		return roadVertices[p * 6 + 2];
	}

	public static int getRightX(int p) {
		while (p >= pointCount) p -= pointCount;
		while (p < 0) p += pointCount;
		return roadVertices[p * 6 + 3 + 0];
	}

	public static int getRightY(int p) {
		while (p >= pointCount) p -= pointCount;
		while (p < 0) p += pointCount;
		return roadVertices[p * 6 + 3 + 1];
	}

	private static int getRightZ(int p) {
		while (p >= pointCount) p -= pointCount;
		while (p < 0) p += pointCount;
		return roadVertices[p * 6 + 3 + 2];
	}

	/**
	 * The sum is taken before the shift, so this is the average of the two edges, rounded down.
	 */
	public static int getMidX(int p) {
		return getPointX(p) + getRightX(p) >> 1;
	}

	public static int getMidY(int p) {
		return getPointY(p) + getRightY(p) >> 1;
	}

	public static int getMidZ(int p) {
		return getPointZ(p) + getRightZ(p) >> 1;
	}

	/**
	 * Maps a lateral position t from 0 to 8 across the road, with the right edge at 0, the
	 * midpoint at 4 and the left edge at 8, each step an eighth of the width. t = 1 gives (3R + M)
	 * / 4 = 7/8 R + 1/8 L, and t = 3 gives 5/8 R + 3/8 L. Any other t returns 0.
	 */
	public static int interpolateX(int t, int p) {
		switch (t) {
			case 0:
				return getRightX(p);
			case 1:
				return getRightX(p) * 3 + getMidX(p) >> 2;
			case 2:
				return getRightX(p) + getMidX(p) >> 1;
			case 3:
				return getRightX(p) + getMidX(p) * 3 >> 2;
			case 4:
				return getMidX(p);
			case 5:
				return getPointX(p) + getMidX(p) * 3 >> 2;
			case 6:
				return getPointX(p) + getMidX(p) >> 1;
			case 7:
				return getPointX(p) * 3 + getMidX(p) >> 2;
			case 8:
				return getPointX(p);
			default:
				return 0;
		}
	}

	/**
	 * Same eighth-step mapping as interpolateX, applied to y.
	 */
	public static int interpolateY(int t, int p) {
		switch (t) {
			case 0:
				return getRightY(p);
			case 1:
				return getRightY(p) * 3 + getMidY(p) >> 2;
			case 2:
				return getRightY(p) + getMidY(p) >> 1;
			case 3:
				return getRightY(p) + getMidY(p) * 3 >> 2;
			case 4:
				return getMidY(p);
			case 5:
				return getPointY(p) + getMidY(p) * 3 >> 2;
			case 6:
				return getPointY(p) + getMidY(p) >> 1;
			case 7:
				return getPointY(p) * 3 + getMidY(p) >> 2;
			case 8:
				return getPointY(p);
			default:
				return 0;
		}
	}

	/**
	 * Same eighth-step mapping as interpolateX, applied to z.
	 */
	public static int interpolateZ(int t, int p) {
		switch (t) {
			case 0:
				return getRightZ(p);
			case 1:
				return getRightZ(p) * 3 + getMidZ(p) >> 2;
			case 2:
				return getRightZ(p) + getMidZ(p) >> 1;
			case 3:
				return getRightZ(p) + getMidZ(p) * 3 >> 2;
			case 4:
				return getMidZ(p);
			case 5:
				return getPointZ(p) + getMidZ(p) * 3 >> 2;
			case 6:
				return getPointZ(p) + getMidZ(p) >> 1;
			case 7:
				return getPointZ(p) * 3 + getMidZ(p) >> 2;
			case 8:
				return getPointZ(p);
			default:
				return 0;
		}
	}

	/**
	 * Walks the road triangles formed by consecutive vertex triples from startIdx up to endIdx
	 * (vertex indices, two per point). Returns the first vertex of the triangle containing (x, y),
	 * or -999999 if none does.
	 */
	private static int findSegmentCrossing(int x, int y, int startIdx, int endIdx) {
		int ax = roadVertices[startIdx * 3 + 0];
		int ay = roadVertices[startIdx * 3 + 1];
		int bx = roadVertices[startIdx * 3 + 3];
		int by = roadVertices[startIdx * 3 + 4];
		for (int s = startIdx + 2; s < endIdx; s++) {
			short cx = roadVertices[s * 3 + 0];
			short cy = roadVertices[s * 3 + 1];
			// Each cross product tells on which side of one triangle edge the point lies; matching
			// nonzero signs for all three mean the point is inside.
			long cross1 = (long) ((y - ay) * (bx - ax) - (x - ax) * (by - ay));
			long cross2 = (long) ((y - by) * (cx - bx) - (x - bx) * (cy - by));
			long cross3 = (long) ((y - cy) * (ax - cx) - (x - cx) * (ay - cy));
			// If any product is within 5000 of zero, the sign test is unreliable, so an even-odd
			// test counts the triangle edges crossed by a ray from the point toward increasing x.
			if ((cross2 < 5000L && cross2 > -5000L) || (cross1 < 5000L && cross1 > -5000L) || (cross3 < 5000L && cross3 > -5000L)) {
				// close to an edge: fall back to an even-odd crossing test
				boolean inside = false;
				if (((ay <= y && y < cy) || (cy <= y && y < ay)) && x < (cx - ax) * (y - ay) / (cy - ay) + ax) {
					inside = true;
				}
				if (((by <= y && y < ay) || (ay <= y && y < by)) && x < (ax - bx) * (y - by) / (ay - by) + bx) {
					inside = !inside;
				}
				if (((cy <= y && y < by) || (by <= y && y < cy)) && x < (bx - cx) * (y - cy) / (by - cy) + cx) {
					inside = !inside;
				}
				if (inside) {
					return s - 2;
				}
			} else if (cross1 * cross2 > 0L && cross2 * cross3 > 0L) {
				return s - 2;
			}
			// Slides the triangle one vertex forward, reusing its last two vertices.
			ax = bx;
			ay = by;
			bx = cx;
			by = cy;
		}
		return -999999;
	}

	/**
	 * Searches only the road from 4 points behind currentPoint to 8 ahead, as vertex indices. With
	 * 100 points and currentPoint 2 the window is 196 to 20, so vertices 196 to 199 are searched
	 * first and then 0 to 19.
	 */
	public static int findCrossing(int x, int y) {
		int startIdx = (currentPoint - 4) * 2;
		int endIdx = (currentPoint + 8) * 2;
		while (startIdx >= pointCount * 2) startIdx -= pointCount * 2;
		while (startIdx < 0) startIdx += pointCount * 2;
		while (endIdx >= pointCount * 2) endIdx -= pointCount * 2;
		while (endIdx < 0) endIdx += pointCount * 2;
		if (endIdx < startIdx) {
			int found = findSegmentCrossing(x, y, startIdx, pointCount * 2);
			if (found >= 0) return found;
			startIdx = 0;
		}
		int found = findSegmentCrossing(x, y, startIdx, endIdx);
		if (found >= 0) return found;
		return -999999;
	}

	/**
	 * Projects (x, y) onto a segment across the road and scales the result so that the full
	 * segment length equals laneWidth. An even vertex index uses that vertex and the next one; an
	 * odd index uses the following pair. For a segment with dx 256 and dy 0 and a point 128 along
	 * it, len2 is 256, the dot product is 128 and the result is half of laneWidth. A zero-length
	 * segment gives 0.
	 */
	public static int projectOnSegment(int p, int x, int y) {
		int startOffset = 1;
		int endOffset = 2;
		boolean lateral = (p & 1) == 0;
		if (!lateral) {
			startOffset = 1;
			endOffset = 2;
		} else {
			startOffset = 0;
			endOffset = 1;
		}
		short ax = roadVertices[(p + startOffset) * 3 + 0];
		short ay = roadVertices[(p + startOffset) * 3 + 1];
		int dx = roadVertices[(p + endOffset) * 3 + 0] - ax;
		int dy = roadVertices[(p + endOffset) * 3 + 1] - ay;
		// Both the squared length and the dot product are shifted down by 8, which cancels in
		// their ratio.
		int len2 = (dx * dx + dy * dy) >> 8;
		return len2 == 0 ? 0 : (laneWidth * ((x - ax) * dx + (y - ay) * dy >> 8)) / len2;
	}

	/**
	 * Height along one edge: projects (x, y) onto the step from vertex p to vertex p + 2 (the same
	 * edge at the next point), clamps the fraction to 0..1024 and interpolates z. With az 100, dz
	 * 40 and a fraction of 512 it returns 100 + (512 × 40 >> 10) = 120.
	 */
	private static int heightOnSegment(int p, int x, int y) {
		short ax = roadVertices[(p + 0) * 3 + 0];
		short ay = roadVertices[(p + 0) * 3 + 1];
		short az = roadVertices[(p + 0) * 3 + 2];
		int dx = roadVertices[(p + 2) * 3 + 0] - ax;
		int dy = roadVertices[(p + 2) * 3 + 1] - ay;
		int dz = roadVertices[(p + 2) * 3 + 2] - az;
		int t;
		int len2 = (int) ((long) dx * dx + dy * dy >> 8);
		t = len2 == 0 ? 0 : 1024 * (int) ((long) (x - ax) * dx + (y - ay) * dy >> 8) / len2;
		int clamped = 1024 < t ? 1024 : t;
		return az + ((0 > clamped ? 0 : clamped) * dz >> 10);
	}

	/**
	 * Height of the road under (x, y) near currentPoint, or -999999 when no triangle in the search
	 * window contains the point.
	 */
	public static int heightAt(int x, int y) {
		int p;
		if ((p = findCrossing(x, y)) < 0) {
			return -999999;
		}
		return heightOnSegment(p, x, y);
	}

	/**
	 * Walks from point p forward, or backward, until the track distance from p reaches target, and
	 * returns that point wrapped into range, or -999999 once twice the point count is exhausted. A
	 * target of 0 or less returns p itself, since the distance from p to p is 0.
	 */
	public static int findTrackPoint(int p, int target, boolean forward) {
		int found = -999999;
		while (p >= pointCount) p -= pointCount;
		while (p < 0) p += pointCount;

		if (forward) {
			// s may run past pointCount; trackDistance wraps it.
			for (int s = p; s < pointCount * 2; s++) {
				if (trackDistance(p, s) >= target) {
					found = s;
					break;
				}
			}
		} else {
			for (int s = p; s > -pointCount * 2; s--) {
				if (trackDistance(s, p) >= target) {
					found = s;
					break;
				}
			}
		}

		if (found != -999999) {
			while (found >= pointCount) found -= pointCount;
			while (found < 0) found += pointCount;
		}
		return found;
	}

	/**
	 * Fills pixels with color (alpha 0 when hasAlpha) and uploads it across the image in bands of
	 * rows columns, each a full height tall. The buffer must hold at least one column (height ×
	 * bpp bytes). A 30000-byte buffer for a 240 × 100 RGB image gives rows = 100, so bands start
	 * at columns 0, 100 and 200 with widths 100, 100 and 40.
	 */
	private static void fillImage(Image2D image, byte[] pixels, boolean hasAlpha, int color) {
		int width = image.getWidth();
		int height = image.getHeight();
		int bpp = hasAlpha ? 4 : 3;
		int rows = pixels.length / (height * bpp);
		byte cr = (byte) ((color >> 16) & 0xFF);
		byte cg = (byte) ((color >> 8) & 0xFF);
		byte cb = (byte) (color & 0xFF);
		int pos = 0;
		while (pos < rows * height * bpp) {
			int cur = pos;
			pixels[cur] = cr;
			pixels[cur + 1] = cg;
			pixels[cur + 2] = cb;
			if (hasAlpha) pixels[cur + 3] = 0;
			pos = cur + bpp;
		}
		int col = 0;
		while (col < width) {
			int curCol = col;
			image.set(curCol, 0, curCol + rows > width ? width - curCol : rows, height, pixels);
			col = curCol + rows;
		}
	}

	/**
	 * Skips 6 header bytes, then reads the scroll step and three colours as little-endian values.
	 * The sky and horizon images are built either as plain 2D images or as 3D sprites, depending
	 * on Options.spriteBackgrounds.
	 */
	public static void loadBackgrounds(byte[] data, int skyIndex, int horizonIndex) {
		readPos += 6;
		scrollStep = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
		skyColor = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8) + ((data[readPos++] & 0xFF) << 16) + ((data[readPos++] & 0xFF) << 24);
		groundColor = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8) + ((data[readPos++] & 0xFF) << 16) + ((data[readPos++] & 0xFF) << 24);
		horizonColor = (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8) + ((data[readPos++] & 0xFF) << 16) + ((data[readPos++] & 0xFF) << 24);

		// Both images come through Game.resourceBuffer, and their frame sizes are read right after
		// loading.
		skyBackground = new Background();
		Game.loadResource("/res/bg_" + backgroundNames[skyIndex] + ".tex");
		skyBackground.load(Game.resourceBuffer, 0);
		skyWidth = skyBackground.getFrameWidth(0);
		skyHeight = skyBackground.getFrameHeight(0);

		horizonBackground = new Background();
		Game.loadResource("/res/bg_" + backgroundNames[horizonIndex] + ".tex");
		horizonBackground.load(Game.resourceBuffer, 0);
		horizonWidth = horizonBackground.getFrameWidth(0);
		horizonHeight = horizonBackground.getFrameHeight(0);

		// Without sprite backgrounds, the frames are cached as images, the raw data is dropped,
		// and renderBackground paints them with paintFrame.
		if (!Options.spriteBackgrounds) {
			skyBackground.cacheImages(0, 0, -1, -1);
			skyBackground.releaseData();
			horizonBackground.cacheImages(0, 0, -1, -1);
			horizonBackground.releaseData();
			return;
		}

		// Game.resourceBuffer doubles as scratch: fillImage floods it, and each decodeTile writes
		// one tile into it before Image2D.set copies that tile into the image.
		byte[] buffer = Game.resourceBuffer;
		// The sky image starts in the sky colour, so areas no tile covers show it; the horizon
		// image starts fully transparent.
		Image2D skyImage = new Image2D(Image2D.RGB, skyWidth, skyHeight);
		fillImage(skyImage, buffer, false, skyColor);
		for (int tile = 0; tile < skyBackground.getTileCount(0); tile++) {
			int entry = (skyBackground.tileStart[0] + tile) << 2;
			int format = skyBackground.tileData[entry] & 0xff;
			skyBackground.decodeTile(buffer, format, false, false);
			skyImage.set(skyBackground.getTileX(0, tile), skyBackground.getTileY(0, tile), skyBackground.getTileWidth(0, tile), skyBackground.getTileHeight(0, tile), buffer);
		}

		Image2D horizonImage = new Image2D(Image2D.RGBA, horizonWidth, horizonHeight);
		fillImage(horizonImage, buffer, true, 0);
		for (int tile = 0; tile < horizonBackground.getTileCount(0); tile++) {
			int entry = (horizonBackground.tileStart[0] + tile) << 2;
			int format = horizonBackground.tileData[entry] & 0xff;
			horizonBackground.decodeTile(buffer, format, true, false);
			horizonImage.set(horizonBackground.getTileX(0, tile), horizonBackground.getTileY(0, tile), horizonBackground.getTileWidth(0, tile), horizonBackground.getTileHeight(0, tile), buffer);
		}

		// A plain sky-coloured image 10 pixels wider than the screen and 140 high, drawn behind
		// the sky in sprite mode.
		Image2D spriteImage = new Image2D(Image2D.RGB, Game.screenWidth + 10, 140);
		fillImage(spriteImage, buffer, false, skyColor);

		// The sky and fill sprites use REPLACE blending with no depth test or depth write; the
		// horizon uses alpha blending so its transparent pixels let the sky show through.
		Appearance appearance = new Appearance();
		CompositingMode mode = new CompositingMode();
		mode.setBlending(CompositingMode.REPLACE);
		mode.setDepthTestEnable(false);
		mode.setDepthWriteEnable(false);
		appearance.setCompositingMode(mode);

		skySprite = new Sprite3D(false, skyImage, appearance);

		Appearance alphaAppearance = new Appearance();
		CompositingMode alphaMode = new CompositingMode();
		alphaMode.setBlending(CompositingMode.ALPHA);
		alphaMode.setDepthTestEnable(false);
		alphaMode.setDepthWriteEnable(false);
		alphaAppearance.setCompositingMode(alphaMode);

		horizonSprite = new Sprite3D(false, horizonImage, alphaAppearance);
		skyFillSprite = new Sprite3D(false, spriteImage, appearance);
		skyTransform = new Transform();
	}

	/**
	 * Draws the sky, the horizon strip and the ground fill, either painted with Graphics or, when
	 * backgroundPass is true, as 3D sprites placed through the camera. Sky and horizon scroll
	 * sideways with yaw and vertically with pitchIndex, and the sun's screen position is published
	 * in Game.sunScreenX and Game.sunScreenY.
	 */
	public static void renderBackground(Graphics graphics, Graphics3D graphics3d, int yaw, int pitchIndex, boolean backgroundPass) {
		// Read before the hideBackground check, so the player's section must index a loaded track
		// even when the background is hidden.
		int fillColor = sectionGroundColor[Game.playerCar.section];
		if (Game.hideBackground) {
			return;
		}

		int skyYBase = horizonBaseY - skyHeight;
		int horizonYBase = horizonBaseY - horizonHeight;
		// pitchIndex × scroll / 3500 shifts each image vertically; pitchIndex 700 with skyScrollX
		// 50 moves the sky down 10 pixels.
		int skyY = skyYBase + (pitchIndex * skyScrollX) / 3500;
		int horizonY = horizonYBase + (pitchIndex * horizonScrollX) / 3500;
		Game.sunScreenY = skyY + Game.sunOffsetY;
		int groundY = skyY + skyHeight;
		if (!backgroundPass) {
			graphics.setColor(skyColor);
			graphics.fillRect(0, 0, Game.screenWidth, groundY);
		} else {
			// FixedMath.computePosition turns this screen row into a world position from the
			// camera basis and position; its outPosX, outPosY and outPosZ, divided by
			// Options.worldScale, place the sprite.
			int py = Game.viewportY + (Game.viewportHeight >> 1) - skyY;
			FixedMath.computePosition(Game.cameraScale, Game.cameraCenterX, Game.cameraCenterY, Game.cameraNear, Game.cameraFar, Game.cameraRightX, Game.cameraRightY, Game.cameraRightZ, Game.cameraUpX, Game.cameraUpY, Game.cameraUpZ, Game.cameraForwardX, Game.cameraForwardY, Game.cameraForwardZ, Game.cameraX, Game.cameraY, Game.cameraZ, 0, py - 10);
			skyTransform.setIdentity();
			skyTransform.postTranslate(FixedMath.outPosX / Options.worldScale, FixedMath.outPosY / Options.worldScale, FixedMath.outPosZ / Options.worldScale);
			graphics3d.render(skyFillSprite, skyTransform);
		}

		// yaw in 4096 steps mapped to degrees
		int yawRaw = (-yaw + 0x100000) & 0xfff;
		// yaw -1024 gives yawRaw 1024 and yawStep 90; for a 480-pixel sky, yawIndex is then 120.
		int yawStep = (int) (yawRaw / 11.37f);
		int yawIndex = yawStep * skyWidth / 360;
		int sunX = -1;
		// sunX is the sun's screen x when its sky column lies within half a screen of yawIndex,
		// measured directly or round the sky's wrap, and -1 otherwise. With a 240-pixel screen,
		// yawIndex 120 and Game.sunSkyX 100, the gap is 20 and sunX is 100.
		if (yawIndex > Game.sunSkyX) {
			int offs = yawIndex - Game.sunSkyX;
			if (offs <= Game.screenWidth >> 1) {
				sunX = (Game.screenWidth >> 1) - offs;
			} else {
				int offs2 = skyWidth - yawIndex + Game.sunSkyX;
				if (offs2 <= Game.screenWidth >> 1) {
					sunX = (Game.screenWidth >> 1) + offs2;
				}
			}
		} else if (yawIndex < Game.sunSkyX) {
			int offs = Game.sunSkyX - yawIndex;
			if (offs <= Game.screenWidth >> 1) {
				sunX = (Game.screenWidth >> 1) + offs;
			} else {
				int offs2 = skyWidth - Game.sunSkyX + yawIndex;
				if (offs2 <= Game.screenWidth >> 1) {
					sunX = (Game.screenWidth >> 1) - offs2;
				}
			}
		} else {
			sunX = Game.screenWidth >> 1;
		}
		Game.sunScreenX = sunX;

		// The sky is drawn twice, one sky width apart, so the seam is covered: with yawIndex 60
		// and a 240-pixel screen the shift is -60 and the copies go at x 60 and -420.
		int skyMod = yawIndex % skyWidth;
		int skyShift = skyMod - (Game.screenWidth >> 1);
		if (!backgroundPass) {
			if (skyShift < 0) {
				skyBackground.paintFrame(graphics, 0, -skyShift, skyY, 0);
				skyBackground.paintFrame(graphics, 0, -skyShift - skyWidth, skyY, 0);
			} else if (skyShift > 0) {
				skyBackground.paintFrame(graphics, 0, -skyShift + skyWidth, skyY, 0);
				skyBackground.paintFrame(graphics, 0, -skyShift, skyY, 0);
			} else {
				skyBackground.paintFrame(graphics, 0, 0, skyY, 0);
			}
		} else {
			int py = Game.viewportY + (Game.viewportHeight >> 1) - skyY - (skyHeight >> 1);
			FixedMath.computePosition(Game.cameraScale, Game.cameraCenterX, Game.cameraCenterY, Game.cameraNear, Game.cameraFar, Game.cameraRightX, Game.cameraRightY, Game.cameraRightZ, Game.cameraUpX, Game.cameraUpY, Game.cameraUpZ, Game.cameraForwardX, Game.cameraForwardY, Game.cameraForwardZ, Game.cameraX, Game.cameraY, Game.cameraZ, 0, py);
			skyTransform.setIdentity();
			skyTransform.postTranslate(FixedMath.outPosX / Options.worldScale, FixedMath.outPosY / Options.worldScale, FixedMath.outPosZ / Options.worldScale);
			// Sprite mode uses crop offsets instead of x positions: both crops start centred on
			// the screen and move by the shift. When the shift is 0 they match and the sprite is
			// drawn once.
			int cropA = -(skyWidth - Game.screenWidth >> 1);
			int cropB = -(skyWidth - Game.screenWidth >> 1);
			if (skyShift < 0) {
				cropA -= -skyShift;
				cropB -= -skyShift - skyWidth;
			} else if (skyShift > 0) {
				cropA += skyShift;
				cropB += skyShift - skyWidth;
			}
			skySprite.setCrop(cropA, 0, skyWidth, skyHeight);
			graphics3d.render(skySprite, skyTransform);
			if (cropB != cropA) {
				skySprite.setCrop(cropB, 0, skyWidth, skyHeight);
				graphics3d.render(skySprite, skyTransform);
			}
		}

		// The horizon scrolls through three of its widths per full turn against one for the sky;
		// yawStep 90 with a 200-pixel horizon gives 150.
		int horizonMod = yawStep * horizonWidth * 3 / 360;
		int horizonShift = horizonMod % horizonWidth - (Game.screenWidth >> 1);
		if (!backgroundPass) {
			if (horizonShift < 0) {
				horizonBackground.paintFrame(graphics, 0, -horizonShift, horizonY, 0);
				horizonBackground.paintFrame(graphics, 0, -horizonShift - horizonWidth, horizonY, 0);
			} else if (horizonShift > 0) {
				horizonBackground.paintFrame(graphics, 0, -horizonShift + horizonWidth, horizonY, 0);
				horizonBackground.paintFrame(graphics, 0, -horizonShift, horizonY, 0);
			} else {
				horizonBackground.paintFrame(graphics, 0, 0, horizonY, 0);
			}
		} else {
			int py = Game.viewportY + (Game.viewportHeight >> 1) - horizonY - (horizonHeight >> 1);
			FixedMath.computePosition(Game.cameraScale, Game.cameraCenterX, Game.cameraCenterY, Game.cameraNear, Game.cameraFar, Game.cameraRightX, Game.cameraRightY, Game.cameraRightZ, Game.cameraUpX, Game.cameraUpY, Game.cameraUpZ, Game.cameraForwardX, Game.cameraForwardY, Game.cameraForwardZ, Game.cameraX, Game.cameraY, Game.cameraZ, 0, py);
			skyTransform.setIdentity();
			skyTransform.postTranslate(FixedMath.outPosX / Options.worldScale, FixedMath.outPosY / Options.worldScale, FixedMath.outPosZ / Options.worldScale);
			int cropC = -(horizonWidth - Game.screenWidth >> 1);
			int cropD = -(horizonWidth - Game.screenWidth >> 1);
			if (horizonShift < 0) {
				cropC -= -horizonShift;
				cropD -= -horizonShift - horizonWidth;
			} else if (horizonShift > 0) {
				cropC += horizonShift;
				cropD += horizonShift - horizonWidth;
			}
			horizonSprite.setCrop(cropC, 0, horizonWidth, horizonHeight);
			graphics3d.render(horizonSprite, skyTransform);
			if (cropD != cropC) {
				horizonSprite.setCrop(cropD, 0, horizonWidth, horizonHeight);
				graphics3d.render(horizonSprite, skyTransform);
			}
		}

		// Only in 2D mode does the player's section ground colour fill the screen below the
		// horizon.
		int bottomY = horizonY + horizonHeight;
		if (!backgroundPass) {
			graphics.setColor(fillColor);
			graphics.fillRect(0, bottomY, Game.screenWidth, Game.screenHeight - bottomY);
		}
	}

	/**
	 * Releases per-track objects and textures and clears the track arrays. Vertex and index
	 * buffers such as roadPositions, stripIndices, roadStripIndices, roadBuffers and the side wall
	 * buffers are kept, so the next loadTrack refills them instead of allocating. In sprite mode,
	 * the three background sprites created by loadBackgrounds must exist.
	 */
	static void releaseResources() {
		if (rightSideObject != null) {
			rightSideObject.release();
			rightSideObject = null;
		}
		if (leftSideObject != null) {
			leftSideObject.release();
			leftSideObject = null;
		}
		for (int s = 0; s < objectCount; s++) {
			if (objects[s] != null) {
				objects[s].release();
				objects[s] = null;
			}
		}
		objects = null;
		objectModelIds = null;
		objectPositions = null;
		if (leftObjectIndices != null) {
			for (int s = 0; s < leftObjectIndices.length; s++) {
				leftObjectIndices[s] = null;
			}
			leftObjectIndices = null;
		}
		if (rightObjectIndices != null) {
			for (int s = 0; s < rightObjectIndices.length; s++) {
				rightObjectIndices[s] = null;
			}
			rightObjectIndices = null;
		}

		// Each appearance has its components detached before the reference is dropped.
		if (roadAppearance != null) {
			roadAppearance.setCompositingMode(null);
			roadAppearance.setPolygonMode(null);
			roadAppearance.setMaterial(null);
			roadAppearance.setTexture(0, null);
			roadAppearance = null;
		}

		roadCompositingModes[0] = null;
		roadCompositingModes[1] = null;
		roadPolygonModes[0] = null;
		roadPolygonModes[1] = null;

		if (roadAppearances[0] != null) {
			roadAppearances[0].setCompositingMode(null);
			roadAppearances[0].setPolygonMode(null);
			roadAppearances[0].setMaterial(null);
			roadAppearances[0].setTexture(0, null);
			roadAppearances[0] = null;
		}
		if (roadAppearances[1] != null) {
			roadAppearances[1].setCompositingMode(null);
			roadAppearances[1].setPolygonMode(null);
			roadAppearances[1].setMaterial(null);
			roadAppearances[1].setTexture(0, null);
			roadAppearances[1] = null;
		}

		sidePolygonModes[0] = null;
		sidePolygonModes[1] = null;

		// Each wall texture is released through its Material before the slot is cleared.
		if (sideTextures[0] != null) {
			for (int s = 0; s < sideTextures[0].length; s++) {
				if (sideTextures[0][s] != null) {
					sideTextures[0][s].release();
					sideTextures[0][s] = null;
				}
			}
		}
		if (sideAppearances[0] != null) {
			sideAppearances[0].setCompositingMode(null);
			sideAppearances[0].setPolygonMode(null);
			sideAppearances[0].setMaterial(null);
			sideAppearances[0].setTexture(0, null);
			sideAppearances[0] = null;
		}

		if (sideTextures[1] != null) {
			for (int s = 0; s < sideTextures[1].length; s++) {
				if (sideTextures[1][s] != null) {
					sideTextures[1][s].release();
					sideTextures[1][s] = null;
				}
			}
		}
		if (sideAppearances[1] != null) {
			sideAppearances[1].setCompositingMode(null);
			sideAppearances[1].setPolygonMode(null);
			sideAppearances[1].setMaterial(null);
			sideAppearances[1].setTexture(0, null);
			sideAppearances[1] = null;
		}

		stripStartIndex = null;
		prevStripTable = null;
		nextStripTable = null;
		if (roadTexture != null) {
			roadTexture.release();
			roadTexture = null;
		}
		headings = null;
		roadVertices = null;
		roadDistances = null;
		sectionTint = null;
		sectionKindA = null;
		sectionStart = null;
		sideOffsetScale[0] = null;
		sideOffsetScale[1] = null;
		sideTextureIds[0] = null;
		sideTextureIds[1] = null;
		sectionTrackFlag = null;
		sectionCurbWidth = null;
		sectionLaneWidth = null;
		sectionAux = null;
		sectionGroundColor = null;
		sectionColorSideA = null;
		sectionColorSideB = null;
		sectionSurfaceA = null;
		sectionSurfaceB = null;
		sectionKindB = null;
		sectionTextureRow = null;
		if (!Options.spriteBackgrounds) {
			if (skyBackground != null) {
				skyBackground.release();
				skyBackground = null;
			}
			if (horizonBackground != null) {
				horizonBackground.release();
				horizonBackground = null;
			}
		} else {
			skySprite.setAppearance(null);
			skySprite = null;
			horizonSprite.setAppearance(null);
			horizonSprite = null;
			skyFillSprite.setAppearance(null);
			skyFillSprite = null;
			skyTransform = null;
		}
		System.gc();
	}

}
