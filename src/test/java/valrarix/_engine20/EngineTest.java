/*
 * Robolectric tests that call the engine classes the way a renderer does, through a RenderManager
 * on StandInGLES20. The assertions read live GL names by kind from live(kind) and per-framebuffer
 * draw counts from draws(). Before each test, setUp clears those tallies and builds a fresh
 * RenderManager, so counts never carry over between tests. withResource adds one named resource to
 * the app's context, which lets texture, TGA and font loading run on bytes the test builds itself.
 */
package valrarix._engine20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valrarix.stubs.StandInGLES20;

/** The engine's calls as a renderer makes them, on the stand-in GL. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	
	private final Context context = RuntimeEnvironment.getApplication();
	private RenderManager rm;
	
	@Before
	public void setUp() {
		// Reset runs before the RenderManager is built, so anything the constructor creates is
		// counted for this test alone.
		StandInGLES20.reset();
		rm = new RenderManager( context );
	}
	
	/** The app's context, with one more resource of the type, name, holding data. */
	private Context withResource( String type, String name, byte[] data ) {
		Resources base = context.getResources();
		// The one id handed out for the added name; openRawResource checks for the same id to
		// return the test's bytes.
		int id = 0x7f0f0000;
		// Only getIdentifier and openRawResource are overridden, so every other lookup behaves as
		// in the base Resources over the same assets and configuration.
		Resources res = new Resources( base.getAssets(), base.getDisplayMetrics(), base.getConfiguration() ) {
			@Override
			public int getIdentifier( String n, String t, String pkg ) {
				// Name and type must both match; anything else falls through to the base lookup,
				// so existing resources such as hex_blank still resolve.
				return n.equals( name ) && t.equals( type ) ? id : base.getIdentifier( n, t, pkg );
			}
			
			@Override
			public InputStream openRawResource( int i ) {
				// A new stream on every call, so a resource opened twice is read from its start
				// each time.
				return i == id ? new ByteArrayInputStream( data ) : base.openRawResource( i );
			}
		};
		// Every call except getResources goes to the wrapped context.
		return new ContextWrapper( context ) {
			@Override
			public Resources getResources() {
				return res;
			}
		};
	}
	
	/**
	 * Builds an 18-byte TGA header followed by the given bytes: image type at byte 2, width and
	 * height of 2 in the low bytes 12 and 14, bits per pixel at 16, descriptor at 17. ID length
	 * and colour-map type stay 0. For example, tga(2, 24, 0, new int[12]) is an uncompressed 2x2
	 * 24-bit image carrying 12 pixel bytes.
	 */
	private static byte[] tga( int type, int bpp, int descriptor, int... pixels ) {
		byte[] b = new byte[ 18 + pixels.length ];
		b[ 2 ] = (byte) type;
		b[ 12 ] = 2;
		b[ 14 ] = 2;
		b[ 16 ] = (byte) bpp;
		b[ 17 ] = (byte) descriptor;
		for ( int i = 0; i < pixels.length; ++i ) {
			b[ 18 + i ] = (byte) pixels[ i ];
		}
		return b;
	}
	
	private static byte[] decode( byte[] file ) throws IOException {
		// loadTGA leaves the buffer at position 0, so remaining() is the full pixel count.
		TGALoader.TGA tga = new TGALoader().loadTGA( new ByteArrayInputStream( file ) );
		byte[] pixels = new byte[ tga.imageData.remaining() ];
		tga.imageData.get( pixels );
		return pixels;
	}
	
	private int[] size( TextureManager tm, String path ) {
		TextureManager.TextureInfo info = tm.getTextureInfo( rm.gl, path );
		return new int[] { info.getWidth(), info.getHeight() };
	}
	
	@Test
	public void texturesLoadFromEachSource() throws Exception {
		// Three sources are covered here: the drawable hex_blank, the raw noise resource and the
		// raw TGA added as tile.
		TextureManager tm = new TextureManager( withResource( "raw", "tile", tga( 2, 24, 0, new int[ 12 ] ) ) );
		assertArrayEquals( new int[] { 64, 64 }, size( tm, "hex_blank" ) );   // drawable
		assertArrayEquals( new int[] { 64, 64 }, size( tm, "noise" ) );       // raw noise_etc1
		assertArrayEquals( new int[] { 2, 2 }, size( tm, "tile" ) );          // raw TGA
		
		File photo = new File( context.getCacheDir(), "photo.png" );
		try ( FileOutputStream out = new FileOutputStream( photo ) ) {
			Bitmap.createBitmap( 300, 200, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		// a file path is scaled to powers of two: 300 x 200 snaps to 256 x 128
		assertArrayEquals( new int[] { 256, 128 }, size( tm, photo.getPath() ) );
		// The ratio of 1.5 comes from the photo's 300 x 200, not from the 256 x 128 texture.
		assertTrue( TextureManager.copyImageToCache( context, photo.getPath(), "cached" ) );
		assertEquals( 1.5f, tm.getImageRatio( "cached" ), 1e-6 );
		assertArrayEquals( new int[] { 256, 128 }, size( tm, "cached" ) );    // private file
		// Five textures are live, one per name loaded: hex_blank, noise, tile, the photo path and
		// cached.
		assertEquals( 5, StandInGLES20.live( "texture" ).size() );
	}
	
	@Test
	public void aTextureThatCannotBeReadGetsTheDefaultImageAndUnloads() {
		// Three bytes are too short for the 18-byte header, so readFully fails and the 8x8 default
		// image is used instead.
		TextureManager tm = new TextureManager( withResource( "raw", "broken", new byte[ 3 ] ) );
		assertFalse( tm.fileExistsOrIsLoaded( "missing" ) );
		assertTrue( tm.fileExistsOrIsLoaded( "arc_blank" ) );
		int id = tm.loadTextureFromPath( rm.gl, "broken" );
		assertArrayEquals( new int[] { 8, 8 }, size( tm, "broken" ) );
		// A second lookup returns the same name, so nothing is loaded twice.
		assertEquals( id, tm.getTextureID( rm.gl, "broken" ) );
		// The first unload reports true and the second false, because the name is already gone.
		assertTrue( tm.unload( rm.gl, "broken" ) );
		assertFalse( tm.unload( rm.gl, "broken" ) );
		assertFalse( tm.isLoaded( "broken" ) );
		assertTrue( StandInGLES20.live( "texture" ).isEmpty() );
		// asked for again: loaded anew, not the deleted name
		assertTrue( StandInGLES20.live( "texture" ).contains( tm.getTextureID( rm.gl, "broken" ) ) );
	}
	
	@Test
	public void mipmappedTexturesCanBeSampledWhateverTheirSourceAndShape() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap( 256, 64, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, png );
		TextureManager banner = new TextureManager( withResource( "drawable", "banner", png.toByteArray() ) );
		assertTrue( StandInGLES20.complete( banner.loadTextureFromPath( rm.gl, "banner", true ) ) );
		TextureManager tile = new TextureManager( withResource( "raw", "tile", tga( 2, 24, 0, new int[ 12 ] ) ) );
		assertTrue( StandInGLES20.complete( tile.loadTextureFromPath( rm.gl, "tile", true ) ) );
	}
	
	/**
	 * The run-length case is traced as follows. 0x82 has the high bit set and a count of 2 + 1 =
	 * 3, so pixel 1,2,3,9 is repeated three times. 0x00 gives one raw pixel, 5,6,7,9. After the
	 * red/blue swap these become 3,2,1,9 and 7,6,5,9.
	 */
	@Test
	public void tgaDecodesTrueColourGreyAndRunLengthTopRowFirst() throws IOException {
		// bottom row first on file, blue-green-red: comes out top row first, red-green-blue
		assertArrayEquals( new byte[] { 7, 8, 9, 10, 11, 12, 1, 2, 3, 4, 5, 6 },
				decode( tga( 2, 24, 0, 3, 2, 1, 6, 5, 4, 9, 8, 7, 12, 11, 10 ) ) );
		// top row first (descriptor bit 5), grey
		assertArrayEquals( new byte[] { 1, 2, 3, 4 }, decode( tga( 3, 8, 0x20, 1, 2, 3, 4 ) ) );
		// run-length: three copies of one pixel, then one raw pixel
		assertArrayEquals( new byte[] { 3, 2, 1, 9, 3, 2, 1, 9, 3, 2, 1, 9, 7, 6, 5, 9 },
				decode( tga( 10, 32, 0x20, 0x82, 1, 2, 3, 9, 0x00, 5, 6, 7, 9 ) ) );
		// Type 1 fails the type check in loadTGA, even though the colour-map byte is 0.
		try {
			decode( tga( 1, 8, 0, 0, 0, 0, 0 ) );
			fail( "colour-mapped TGA decoded" );
		} catch ( IOException expected ) {
		}
	}
	
	@Test
	public void shaderProgramsComeFromRawGlslAndFallBackToTheDefault() {
		ShaderManager sm = rm.shaderManager;
		// Asking again under the name rays returns the cached program, whatever shader names are
		// passed.
		ShaderProgram rays = sm.createProgram( rm.gl, "rays", "rays_vs", "rays_ps" );
		assertSame( rays, sm.createProgram( rm.gl, "rays", "simple_vs", "simple_ps" ) );
		ShaderProgram terrain = sm.createProgram( rm.gl, "terrain", "terrain_vs", "terrain_ps" );
		assertNotNull( terrain );
		assertNull( sm.getProgram( "unknown" ) );
		assertSame( terrain, sm.getProgram( "terrain" ) );
		// Two programs are live, rays and terrain; the repeated rays request created nothing.
		assertEquals( 2, StandInGLES20.live( "program" ).size() );
		sm.unload( rm.gl );
		assertTrue( StandInGLES20.live( "program" ).isEmpty() );
		assertNull( sm.getProgram( "terrain" ) );   // not the deleted program
	}
	
	@Test
	public void meshesLoadOnFirstUseAndDrawIntoTheBoundFrameBuffer() {
		MeshManager mm = rm.meshManager;
		// The mesh is cached under its name; an unknown name gives null rather than throwing.
		Mesh terrain = mm.createMeshFromFile( rm.gl, "terrain" );
		assertSame( terrain, mm.getMeshByName( rm.gl, "terrain" ) );
		assertNull( mm.getMeshByName( rm.gl, "missing" ) );
		FrameBuffer fb = new FrameBuffer( rm.gl, 64, 32, GL20.GL_TEXTURE_2D, GL20.GL_RGBA );
		
		rm.bind( rm.shaderManager.createProgram( rm.gl, "occlusion", "occlusion_vs", "occlusion_ps" ) );
		rm.bindFrameBuffer( fb );
		// This draw goes into fb, since it is bound; binding null then sends the plane draw to
		// framebuffer 0.
		rm.renderFrameBlend( terrain, 24, 0, 0.5f );
		rm.bindFrameBuffer( null );
		rm.render( mm.getMeshByName( rm.gl, "plane_2x2" ) );
		// One draw is counted against fb's id and one against the default framebuffer 0.
		assertEquals( Map.of( fb.frameBufferID, 1, 0, 1 ), StandInGLES20.draws() );
		mm.unload( rm.gl );
		assertTrue( StandInGLES20.live( "buffer" ).isEmpty() );
	}
	
	/**
	 * Applies m to the point (x, y, z, 1) with Matrix.multiplyMV, then divides by w so that
	 * projections give normalised device coordinates.
	 */
	private static float[] apply( Matrix4 m, float x, float y, float z ) {
		float[] out = new float[ 4 ];
		Matrix.multiplyMV( out, 0, m.m, 0, new float[] { x, y, z, 1 }, 0 );
		return new float[] { out[ 0 ] / out[ 3 ], out[ 1 ] / out[ 3 ], out[ 2 ] / out[ 3 ] };
	}
	
	@Test
	public void matricesTransformAsGLExpects() {
		Matrix4 m = new Matrix4();
		m.translate( 1, 2, 3 );
		m.scale( 2, 2, 2 );
		// (1, 0, 0) is first scaled to (2, 0, 0) and then moved by (1, 2, 3), giving (3, 2, 3);
		// the call made last acts first on the point.
		assertArrayEquals( new float[] { 3, 2, 3 }, apply( m, 1, 0, 0 ), 1e-6f );   // scale applies first
		m.setIdentity();
		m.rotate( 90, 1, 0, 0 );
		// A 90-degree turn about x takes +z to -y.
		assertArrayEquals( new float[] { 0, -1, 0 }, apply( m, 0, 0, 1 ), 1e-6f );
		// The expected points hold only for a freshly set matrix, so matrixOrtho, lookAt and
		// matrixPerspective replace the contents rather than compose with them. Here bottom 8 and
		// top -8 send y = 8 to -1, and z = 0 with near 0 maps to depth -1.
		m.matrixOrtho( -8, 8, 8, -8, 0, 1 );                                      // y flipped
		assertArrayEquals( new float[] { 1, -1, -1 }, apply( m, 8, 8, 0 ), 1e-6f );
		m.lookAt( 0, 0, 5, 0, 0, 0, 0, 1, 0 );
		assertArrayEquals( new float[] { 1, 0, -5 }, apply( m, 1, 0, 0 ), 1e-6f );
		// A 90-degree field of view gives a focal factor of 1, and an aspect of 2 halves x. The
		// point on the near plane z = -1 has w = 1 and depth -1, hence (0.5, 1, -1).
		m.matrixPerspective( 90, 2, 1, 10 );
		assertArrayEquals( new float[] { 0.5f, 1, -1 }, apply( m, 1, 1, -1 ), 1e-6f );
		Matrix4 copy = new Matrix4();
		copy.set( m );
		assertArrayEquals( m.m, copy.m, 0 );
	}
	
	@Test
	public void animationFramesBlendTowardTheNextAndLoopOrHold() {
		// At 8 frames a second, 0.5 s reaches frame 4, blending toward 5. Adding 2.5625 * 8 = 20.5
		// frames brings it to 24.5; frames 0..24 make 25, so the frame after 24 is 0. One more
		// frame (0.125 * 8) wraps 25.5 round to 0.5.
		AnimPlayer loop = new AnimPlayer( 0, 24, 8, true );
		loop.update( 0.5f );
		assertEquals( Arrays.asList( 4, 5 ), Arrays.asList( loop.getCurrentFrame(), loop.getBlendFrame() ) );
		loop.update( 2.5625f );                                                  // 24.5 frames played
		assertEquals( Arrays.asList( 24, 0 ), Arrays.asList( loop.getCurrentFrame(), loop.getBlendFrame() ) );
		assertEquals( 0.5f, loop.getBlendFrameAmount(), 1e-4f );
		loop.update( 0.125f );                                                   // wraps to 0.5
		assertEquals( Arrays.asList( 0, 1 ), Arrays.asList( loop.getCurrentFrame(), loop.getBlendFrame() ) );
		
		// Five seconds at 1 frame a second would pass frame 12, so the non-looping player holds at
		// 12 with nothing to blend.
		AnimPlayer once = new AnimPlayer( 10, 12, 1, false );
		once.update( 5 );
		assertEquals( Arrays.asList( 12, 12 ), Arrays.asList( once.getCurrentFrame(), once.getBlendFrame() ) );
		assertEquals( 0, once.getBlendFrameAmount(), 0 );
	}
	
	@Test
	public void colourStringsParseClampedToTheRange() {
		Vector4 c = new Vector4();
		// Runs of spaces separate the numbers and the ends are trimmed; 2 is clamped to 1 and -1
		// to 0.
		c.set( " 0.5  2 -1 0.25 ", 0, 1 );
		assertArrayEquals( new float[] { 0.5f, 1, 0, 0.25f }, new float[] { c.x, c.y, c.z, c.a }, 0 );
		try {
			// parseFloat rejects "red", so the exception is a NumberFormatException.
			c.set( "red", 0, 1 );
			fail( "parsed a colour from a name" );
		} catch ( NumberFormatException expected ) {
		}
		Vector3 n = Vector3.createNormalized( 3, 0, 4 );
		assertArrayEquals( new float[] { 0.6f, 0, 0.8f }, new float[] { n.x, n.y, n.z }, 1e-6f );
	}
	
	@Test
	public void blurPassBlursTheSceneInTwoStagesAndDrawsItToTheScreen() {
		rm.shaderManager.createProgram( rm.gl, "simple", "simple_vs", "simple_ps" );
		// The expected sizes match 360 / 2 = 180 for the first stage's width and 640 / 4 = 160 for
		// the second stage's height.
		BlurPass blur = new BlurPass( rm, 360, 640, 1, 2, 4 );
		rm.matModel.translate( 1, 2, 3 );
		// The model matrix is saved here so that the check on matModel further down shows the blur
		// passes leave it as they found it.
		float[] model = rm.matModel.m.clone();
		blur.start( rm, GL20.GL_DEPTH_BUFFER_BIT, true );
		blur.finish( rm, 0.5f, null, 0, false );
		blur.renderToScreen( rm, 0 );
		// One draw goes into each stage's framebuffer and one goes to the screen, framebuffer 0.
		assertEquals( Map.of( blur._fbStage1.frameBufferID, 1, blur._fbStage2.frameBufferID, 1, 0, 1 ), StandInGLES20.draws() );
		assertArrayEquals( model, rm.matModel.m, 0 );
		assertEquals( 180, blur._fbStage1.width );
		assertEquals( 160, blur._fbStage2.height );
	}
	
	@Test
	public void lightsDrawTheirCurrentColourBucketAndAdvanceBySequence() {
		MeshLights lights = new MeshLights();
		lights.addBucket( "red", 255, 0, 0 );
		lights.addBucket( "blue", 0, 0, 255 );
		lights.addBucket( "green", 0, 255, 0 );
		// Nine floats make three vertices, with four colour bytes each: (250, 10, 0), (0, 0, 240)
		// and (15, 0, 255), each with a fourth byte of -1, that is 255 unsigned. The first lies
		// near red and the other two near blue.
		lights.createFromArrays( rm.gl, new float[ 9 ], null, null,
				new byte[] { (byte) 250, 10, 0, -1, 0, 0, (byte) 240, -1, 15, 0, (byte) 255, -1 }, null, 3, 1, false );
		assertEquals( 2, StandInGLES20.live( "buffer" ).size() );               // green matched nothing
		
		rm.shaderManager.createProgram( rm.gl, "lights", "simple_vs", "simple_ps" );
		MeshLights.LightController controller = new MeshLights.LightController();
		// The steps last 1 unit each and light green, then blue. Green has no geometry, so the
		// first render draws nothing; after 1.5 units the blue step is current and draws once.
		controller.addSequence( new float[] { 1, 1 }, new Vector4[] { new Vector4(), new Vector4() },
				new String[] { "green", "blue" } );
		controller.render( rm, lights, "hex_blank", 1, 1 );
		assertTrue( StandInGLES20.draws().isEmpty() );
		controller.update( 1.5f );
		controller.render( rm, lights, "hex_blank", 1, 1 );
		assertEquals( Map.of( 0, 1 ), StandInGLES20.draws() );
	}
	
	@Test
	public void textIsMeasuredFromTheFontWidthFileAndDrawnACharacterEach() {
		rm.shaderManager.createProgram( rm.gl, "type", "simple_vs", "simple_ps" );
		// The width file maps character 65 to 10 and 66 to 20.
		TextRender text = new TextRender( "AB", "font", 512, withResource( "raw", "font", "65=10\n66=20\n".getBytes() ) );
		// Each listed width gains 0.85, and the sum is divided by 32; an x scale of 2 halves that
		// divisor to 16.
		assertEquals( (10.85f + 20.85f) / 32, text.stringWidth(), 1e-5f );
		text.setScale( 2, 1, 1 );
		assertEquals( (10.85f + 20.85f) / 16, text.stringWidth(), 1e-5f );
		text.setText( "BBB" );
		text.render( rm, 0, 0, 0, true );
		// Three characters give three draws onto framebuffer 0.
		assertEquals( Map.of( 0, 3 ), StandInGLES20.draws() );
		// Without a width file, each of the two characters counts as 16 / 17.
		assertEquals( 2 * 16f / 17, new TextRender( "AB", "nofont", 512, context ).stringWidth(), 1e-6f );
	}
}
