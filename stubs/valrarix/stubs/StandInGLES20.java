package valrarix.stubs;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's GLES 2.0 driver under Robolectric, for the calls whose answers the
 * engine reads: it hands out object names and keeps them until deleted, compiles any shader source
 * that has a main function, reports links and framebuffers as complete, counts draws by the
 * framebuffer they went to, and keeps each texture's min filter and the sizes of its uploaded
 * levels, so that whether it can be sampled is known. Every other GLES20 call stays a no-op.
 */
@Implements(GLES20.class)
public class StandInGLES20 {
	
	private static int nextName = 1;
	private static int framebuffer;
	private static int texture;
	private static final Map<Integer, Integer> minFilters = new HashMap<Integer, Integer>();
	private static final Map<Integer, Map<Integer, int[]>> levels = new HashMap<Integer, Map<Integer, int[]>>();
	private static final Map<String, Set<Integer>> live = new HashMap<String, Set<Integer>>();
	private static final Map<Integer, String> sources = new HashMap<Integer, String>();
	private static final Map<Integer, Integer> draws = new HashMap<Integer, Integer>();
	
	/** Names of a kind ("texture", "buffer", "framebuffer", "renderbuffer", "shader", "program") not yet deleted. */
	public static synchronized Set<Integer> live( String kind ) {
		Set<Integer> names = live.get( kind );
		if ( names == null ) {
			names = new HashSet<Integer>();
			live.put( kind, names );
		}
		return names;
	}
	
	/** Draw calls so far by the framebuffer bound at the time (0 = the window surface). */
	public static synchronized Map<Integer, Integer> draws() {
		return new HashMap<Integer, Integer>( draws );
	}
	
	/** Forgets every name and draw, as a new driver would. */
	public static synchronized void reset() {
		live.clear();
		sources.clear();
		draws.clear();
		minFilters.clear();
		levels.clear();
		framebuffer = 0;
		texture = 0;
	}
	
	/**
	 * Whether a texture can be sampled: level 0 is uploaded and, under a mipmap min filter (GL's
	 * default), every level down to 1 x 1, each half the size of the one before, a side stopping at 1.
	 */
	public static synchronized boolean complete( int name ) {
		Map<Integer, int[]> sizes = levels.get( name );
		if ( sizes == null || !sizes.containsKey( 0 ) ) {
			return false;
		}
		Integer filter = minFilters.get( name );
		if ( filter != null && (filter == GLES20.GL_NEAREST || filter == GLES20.GL_LINEAR) ) {
			return true;
		}
		int width = sizes.get( 0 )[ 0 ];
		int height = sizes.get( 0 )[ 1 ];
		for ( int level = 1; width > 1 || height > 1; ++level ) {
			width = Math.max( 1, width / 2 );
			height = Math.max( 1, height / 2 );
			if ( !Arrays.equals( new int[] { width, height }, sizes.get( level ) ) ) {
				return false;
			}
		}
		return true;
	}
	
	/** A level of the bound texture was uploaded at this size. */
	static synchronized void upload( int level, int width, int height ) {
		Map<Integer, int[]> sizes = levels.get( texture );
		if ( sizes == null ) {
			sizes = new HashMap<Integer, int[]>();
			levels.put( texture, sizes );
		}
		sizes.put( level, new int[] { width, height } );
	}
	
	private static synchronized int create( String kind ) {
		live( kind ).add( nextName );
		return nextName++;
	}
	
	private static void create( String kind, int n, int[] names, int offset ) {
		for ( int i = 0; i < n; ++i ) {
			names[ offset + i ] = create( kind );
		}
	}
	
	private static void create( String kind, int n, IntBuffer names ) {
		for ( int i = 0; i < n; ++i ) {
			names.put( names.position() + i, create( kind ) );
		}
	}
	
	private static synchronized void delete( String kind, int n, int[] names, int offset ) {
		for ( int i = 0; i < n; ++i ) {
			live( kind ).remove( names[ offset + i ] );
		}
	}
	
	@Implementation
	protected static void glGenTextures( int n, int[] textures, int offset ) {
		create( "texture", n, textures, offset );
	}
	
	@Implementation
	protected static void glGenTextures( int n, IntBuffer textures ) {
		create( "texture", n, textures );
	}
	
	@Implementation
	protected static void glDeleteTextures( int n, int[] textures, int offset ) {
		delete( "texture", n, textures, offset );
	}
	
	@Implementation
	protected static void glDeleteTextures( int n, IntBuffer textures ) {
		delete( "texture", n, new int[] { textures.get( textures.position() ) }, 0 );
	}
	
	@Implementation
	protected static synchronized void glBindTexture( int target, int name ) {
		texture = name;
	}
	
	@Implementation
	protected static synchronized void glTexParameteri( int target, int pname, int param ) {
		if ( pname == GLES20.GL_TEXTURE_MIN_FILTER ) {
			minFilters.put( texture, param );
		}
	}
	
	@Implementation
	protected static void glTexParameterf( int target, int pname, float param ) {
		glTexParameteri( target, pname, (int) param );
	}
	
	@Implementation
	protected static void glTexImage2D( int target, int level, int internalformat, int width, int height, int border,
			int format, int type, Buffer pixels ) {
		upload( level, width, height );
	}
	
	@Implementation
	protected static void glGenBuffers( int n, int[] buffers, int offset ) {
		create( "buffer", n, buffers, offset );
	}
	
	@Implementation
	protected static void glGenBuffers( int n, IntBuffer buffers ) {
		create( "buffer", n, buffers );
	}
	
	@Implementation
	protected static void glDeleteBuffers( int n, int[] buffers, int offset ) {
		delete( "buffer", n, buffers, offset );
	}
	
	@Implementation
	protected static void glGenFramebuffers( int n, int[] framebuffers, int offset ) {
		create( "framebuffer", n, framebuffers, offset );
	}
	
	@Implementation
	protected static void glDeleteFramebuffers( int n, int[] framebuffers, int offset ) {
		delete( "framebuffer", n, framebuffers, offset );
	}
	
	@Implementation
	protected static void glGenRenderbuffers( int n, int[] renderbuffers, int offset ) {
		create( "renderbuffer", n, renderbuffers, offset );
	}
	
	@Implementation
	protected static void glDeleteRenderbuffers( int n, int[] renderbuffers, int offset ) {
		delete( "renderbuffer", n, renderbuffers, offset );
	}
	
	@Implementation
	protected static synchronized void glBindFramebuffer( int target, int name ) {
		framebuffer = name;
	}
	
	@Implementation
	protected static int glCheckFramebufferStatus( int target ) {
		return GLES20.GL_FRAMEBUFFER_COMPLETE;
	}
	
	@Implementation
	protected static int glCreateShader( int type ) {
		return create( "shader" );
	}
	
	@Implementation
	protected static synchronized void glShaderSource( int shader, String source ) {
		sources.put( shader, source );
	}
	
	@Implementation
	protected static synchronized void glGetShaderiv( int shader, int pname, IntBuffer params ) {
		String source = sources.get( shader );
		params.put( params.position(), source != null && source.contains( "main" ) ? 1 : 0 );
	}
	
	@Implementation
	protected static String glGetShaderInfoLog( int shader ) {
		return "no main function";
	}
	
	@Implementation
	protected static void glDeleteShader( int shader ) {
		delete( "shader", 1, new int[] { shader }, 0 );
	}
	
	@Implementation
	protected static int glCreateProgram() {
		return create( "program" );
	}
	
	@Implementation
	protected static void glGetProgramiv( int program, int pname, int[] params, int offset ) {
		params[ offset ] = 1;
	}
	
	@Implementation
	protected static void glDeleteProgram( int program ) {
		delete( "program", 1, new int[] { program }, 0 );
	}
	
	private static synchronized void draw() {
		Integer count = draws.get( framebuffer );
		draws.put( framebuffer, count == null ? 1 : count + 1 );
	}
	
	@Implementation
	protected static void glDrawElements( int mode, int count, int type, int offset ) {
		draw();
	}
	
	@Implementation
	protected static void glDrawArrays( int mode, int first, int count ) {
		draw();
	}
}
