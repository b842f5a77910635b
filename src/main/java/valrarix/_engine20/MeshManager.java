package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads meshes from text files in res/raw and keeps them by name. A mesh file has one entry a line:
 * "frames n" (default 1), "v x y z" positions (all of frame 0, then all of frame 1, ...),
 * "t u v" texture coordinates and "c r g b a" colours (0-255), one a vertex, and "f a b c"
 * triangles by vertex index. Lines starting with # are comments.
 */
public class MeshManager {
	
	private final Context context;
	private final HashMap<String, Mesh> meshes = new HashMap<String, Mesh>();
	
	public MeshManager( Context context ) {
		this.context = context;
	}
	
	/**
	 * Returns the mesh already loaded under name, or reads raw/name. A missing or unreadable file
	 * is logged and gives null.
	 */
	public Mesh createMeshFromFile( GL20 gl, String name ) {
		Mesh mesh = meshes.get( name );
		if ( mesh == null ) {
			try {
				mesh = readMesh( gl, name );
				meshes.put( name, mesh );
			} catch ( Exception e ) {
				Log.v( "KF Engine", "ERROR: couldn't read mesh " + name + ": " + e );
			}
		}
		return mesh;
	}
	
	/** The mesh under name, loaded on first use. */
	public Mesh getMeshByName( GL20 gl, String name ) {
		return createMeshFromFile( gl, name );
	}
	
	public void unload( GL20 gl ) {
		for ( Mesh mesh : meshes.values() ) {
			mesh.unload( gl );
		}
		meshes.clear();
	}
	
	private Mesh readMesh( GL20 gl, String name ) throws IOException {
		Resources res = context.getResources();
		int id = res.getIdentifier( name, "raw", context.getPackageName() );
		if ( id == 0 ) {
			throw new IOException( "no raw resource " + name );
		}
		int frames = 1;
		ArrayList<String[]> v = new ArrayList<String[]>(), t = new ArrayList<String[]>(), c = new ArrayList<String[]>(), f = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader( new InputStreamReader( res.openRawResource( id ) ) );
		try {
			for ( String line = reader.readLine(); line != null; line = reader.readLine() ) {
				String[] p = line.trim().split( "\\s+" );
				if ( p[ 0 ].equals( "frames" ) ) {
					frames = Integer.parseInt( p[ 1 ] );
				} else if ( p[ 0 ].equals( "v" ) ) {
					v.add( p );
				} else if ( p[ 0 ].equals( "t" ) ) {
					t.add( p );
				} else if ( p[ 0 ].equals( "c" ) ) {
					c.add( p );
				} else if ( p[ 0 ].equals( "f" ) ) {
					f.add( p );
				}
			}
		} finally {
			reader.close();
		}
		if ( v.isEmpty() || v.size() % frames != 0 ) {
			throw new IOException( v.size() + " positions don't make " + frames + " frames" );
		}
		float[] vertex = new float[ v.size() * 3 ];
		float[] tc = t.isEmpty() ? null : new float[ t.size() * 2 ];
		byte[] color = c.isEmpty() ? null : new byte[ c.size() * 4 ];
		short[] indices = f.isEmpty() ? null : new short[ f.size() * 3 ];
		for ( int i = 0; i < vertex.length; ++i ) {
			vertex[ i ] = Float.parseFloat( v.get( i / 3 )[ 1 + i % 3 ] );
		}
		for ( int i = 0; tc != null && i < tc.length; ++i ) {
			tc[ i ] = Float.parseFloat( t.get( i / 2 )[ 1 + i % 2 ] );
		}
		for ( int i = 0; color != null && i < color.length; ++i ) {
			color[ i ] = (byte) Integer.parseInt( c.get( i / 4 )[ 1 + i % 4 ] );
		}
		for ( int i = 0; indices != null && i < indices.length; ++i ) {
			indices[ i ] = Short.parseShort( f.get( i / 3 )[ 1 + i % 3 ] );
		}
		Mesh mesh = new Mesh();
		mesh.createFromArrays( gl, vertex, null, tc, color, indices, v.size() / frames, frames, false );
		return mesh;
	}
}
