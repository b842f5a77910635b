package valrarix._engine20;

/**
 * A colour or 4D vector. The colour string the settings store is four numbers, r g b a, separated
 * by spaces, for example "0.05 0.1 0.25 1".
 */
public class Vector4 {
	
	public float x;
	public float y;
	public float z;
	public float a;
	
	public Vector4() {
	}
	
	public Vector4( float x, float y, float z, float a ) {
		set( x, y, z, a );
	}
	
	public void set( float x, float y, float z, float a ) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.a = a;
	}
	
	/**
	 * Reads a colour string, each of its four numbers clamped to min..max. A string that does not
	 * hold four numbers throws.
	 */
	public void set( String value, float min, float max ) {
		String[] parts = value.trim().split( "\\s+" );
		float[] v = new float[ 4 ];
		for ( int i = 0; i < 4; ++i ) {
			v[ i ] = Math.max( min, Math.min( max, Float.parseFloat( parts[ i ] ) ) );
		}
		set( v[ 0 ], v[ 1 ], v[ 2 ], v[ 3 ] );
	}
}
