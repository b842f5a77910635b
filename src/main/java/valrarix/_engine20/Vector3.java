/*
 * A mutable three-float vector. Both constructors that take values, set(Vector3) and add all write
 * through set(x, y, z), and createNormalized divides each component by the Euclidean length.
 */
package valrarix._engine20;

public class Vector3 {
	
	public float x;
	public float y;
	public float z;
	
	public Vector3() {
	}
	
	public Vector3( float x, float y, float z ) {
		set( x, y, z );
	}
	
	/**
	 * The vector (x, y, z) scaled to length 1.
	 */
	public static Vector3 createNormalized( float x, float y, float z ) {
		// For (3, 0, 4) the length is 5, giving (0.6, 0, 0.8).
		float length = (float) Math.sqrt( x * x + y * y + z * z );
		return new Vector3( x / length, y / length, z / length );
	}
	
	public void set( float x, float y, float z ) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void set( Vector3 v ) {
		set( v.x, v.y, v.z );
	}
	
	public void add( Vector3 v ) {
		set( x + v.x, y + v.y, z + v.z );
	}
}
