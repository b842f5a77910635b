/*
 * Turns vertex colors into point lights. Each bucket registered with addBucket maps a name to an
 * RGB color. createFromArrays collects the positions of vertices whose color is close to each
 * bucket's color, uploads them to a GL array buffer and records it by name. LightController runs
 * timed sequences that step through names and colors and draw each named point buffer with the
 * "lights" program. Buckets must be added before createFromArrays runs, because buffers are built
 * only then.
 */
package valrarix._engine20;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MeshLights extends Mesh {
	
	/**
	 * GL buffer id plus the number of xyz points stored in it.
	 */
	private class PointData {
		int handle;
		int numPoints;
	}
	private HashMap<String, PointData> pointMap = new HashMap<String, PointData>();
	/**
	 * Bucket name to target color, with each channel 0-255 stored as a short.
	 */
	private HashMap<String, short[]> bucketMap = new HashMap<String, short[]>();
	
	public static class LightController
	{
		private ArrayList<Sequence> _sequences = new ArrayList<LightController.Sequence>();
		
		/**
		 * The three arrays are indexed together. update wraps at delays.length, so colors and
		 * names need at least that many entries.
		 */
		public void addSequence( float[] delays, Vector4[] colors, String[] names ) {
			Sequence sequence = new Sequence( delays, colors, names );
			_sequences.add( sequence );
		}
		
		public void update( float timeDelta ) {
			for ( Sequence sequence : _sequences ) {
				sequence.update( timeDelta );
			}
		}
		
		/**
		 * The shader, texture and transforms are bound once, then every sequence draws with them.
		 */
		public void render( RenderManager rm, MeshLights m, String texName, float colorMult, float sizeMult ) {
			ShaderProgram sp =	rm.shaderManager.getProgram( "lights" );
			rm.bind( sp );
			sp.setSample( rm.gl , 12, 0 );
			rm.texManager.bindTextureID( rm.gl , texName );
			rm.bindTransforms();
			for ( Sequence sequence : _sequences ) {
				sequence.render( rm, sp, m, colorMult, sizeMult );
			}
		}
		
		public class Sequence
		{
			private int _curIndex = 0;
			private float _curIndexTime = 0.0F;
			private float[] _delays;
			private Vector4[] _colors;
			private String[] _names;
			
			public Sequence( float[] delays, Vector4[] colors, String[] names ) {
				_delays = delays;
				_colors = colors;
				_names = names;
			}
			
			public void render( RenderManager rm, ShaderProgram sp, MeshLights m , float colorMult, float sizeMult) {
				sp.setUniform( rm.gl , 32 , 5.0F * sizeMult );
				Vector4 col = _colors[ _curIndex ];
				// colorMult scales only the RGB channels; alpha is passed through unchanged.
				sp.setUniform( rm.gl , 37 , col.x * colorMult, col.y * colorMult, col.z * colorMult, col.a );
				// A name with no point buffer draws nothing, because renderPoints skips missing
				// entries.
				m.renderPoints( rm.gl, _names[ _curIndex ], sp);
			}
			
			public void update( float timeDelta ) {
				_curIndexTime += timeDelta;
				// Advances at most one step per call and carries over the remaining time. With
				// delays {0.5, 1.0}, a time of 0.4 plus 0.3 gives 0.7, which moves to index 1 with
				// 0.2 left. A time exactly equal to the delay does not advance.
				if ( _curIndexTime > _delays[ _curIndex ] ) {
					_curIndexTime -= _delays[ _curIndex ];
					_curIndex++;
					if ( _curIndex >= _delays.length ) {
						_curIndex = 0;
					}
				}
			}
			
			public String getCurrentName() {
				return _names[ _curIndex ];
			}
			
			public Vector4 getCurrentColor() {
				return _colors[ _curIndex ];
			}
		}
	}

	public void addBucket(String name, int r, int g, int b) {
		// For a duplicate name the first color is kept.
		if ( !bucketMap.containsKey( name ) ) {
			short[] value = new short[] { (short)r, (short)g, (short)b };
			bucketMap.put(name, value);
		}
	}

	@Override
	public synchronized void createFromArrays(GL20 gl, float[] vertex, float[] normal, float[] tc, byte[] color, short[] indices,
			int aNumElements, int aNumVBuffers, boolean generateTangents) {
		// For each bucket, create a list of bits that match
		Set<String> keys = bucketMap.keySet();
		Iterator<String> keyIter = keys.iterator();
		int bufferID;
		while ( keyIter.hasNext() ) {
			String key = keyIter.next();
			short[] bucketRGB = bucketMap.get(key);
			// The first call only counts matches, so the destination can be allocated at the exact
			// size before the second call fills it.
			int count = gatherMatches( null , vertex, color, aNumElements, bucketRGB );
			if ( count > 0 ) {
				float[] dest = new float[ count * 3 ];
				gatherMatches( dest, vertex, color, aNumElements, bucketRGB );
				
				// 3 floats per point at 4 bytes each.
				int pointBufferBytes = count * 3 * 4;
				ByteBuffer bb = ByteBuffer.allocateDirect( pointBufferBytes );
				// GL reads the buffer in native byte order.
				bb.order( ByteOrder.nativeOrder() );
				FloatBuffer fb = bb.asFloatBuffer();
				((Buffer) fb).position( 0 );
				fb.put( dest );
				((Buffer) fb).position( 0 );
				
				// Holds the single buffer id written by glGenBuffers.
				ByteBuffer bb2 = ByteBuffer.allocateDirect( 4 );
				bb2.order(ByteOrder.nativeOrder());
				IntBuffer ib = bb2.asIntBuffer();
				gl.glGenBuffers( 1, ib );
				bufferID = ib.get(0);
				gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, bufferID);
				gl.glBufferData( GL20.GL_ARRAY_BUFFER, pointBufferBytes, fb, GL20.GL_STATIC_DRAW);
				// Unbinds so later array-buffer calls do not touch this buffer.
				gl.glBindBuffer( GL20.GL_ARRAY_BUFFER , 0);	
				
				PointData pd = new PointData();
				pd.numPoints = dest.length / 3;
				pd.handle = bufferID;
				
				pointMap.put( key, pd );
			}
			// Buckets with zero matches are logged but get no pointMap entry.
			Log.v("KF Engine" , "MeshLights bucket " + key + " found " + count + " matches");
		}
	}
	
	// If bucketPos != null the actual data is returned too
	private int gatherMatches( float[] bucketPos, float[] pos, byte[] color, int numElements, short[] bucketRGB ) {
		// Colors are read as 4 bytes per vertex with the fourth byte ignored, and positions as 3
		// floats per vertex.
		short[] rgb = new short[ 3 ];
		int numMatches = 0;
		for ( int i = 0; i < numElements; ++i ) {
			int i3 = i * 3;
			int i4 = i * 4;
			// Masking turns the signed byte into 0-255, so the value 0xC8 reads as 200 rather than
			// -56.
			rgb[0] = (short)(color[ i4 ] & 0xFF);
			rgb[1] = (short)(color[ i4 + 1 ] & 0xFF);
			rgb[2] = (short)(color[ i4 + 2 ] & 0xFF);
			
			if ( colorMatch( bucketRGB , rgb ) ) {
				if ( bucketPos != null ) {
					int bucketIndex = numMatches * 3;
					bucketPos[ bucketIndex ] = pos[ i3 ];
					bucketPos[ bucketIndex + 1 ] = pos[ i3 + 1 ];
					bucketPos[ bucketIndex + 2 ] = pos[ i3 + 2 ];
				}
				++numMatches;
			}
		}
		
		return numMatches;
	}
	
	private boolean colorMatch( short[] bucket, short[] comp ) {
		boolean match = true;
		for ( int i = 0; i < 3; ++i ) {
			short adjComp = comp[ i ];
			// Each channel must differ by less than 16. For a bucket value of 200, channels from
			// 185 to 215 match, while 184 or 216 fail.
			if ( bucket[i] + 16 <= adjComp || bucket[i] - 16 >= adjComp ) {
				match = false;
			}
		}
		return match;
	}
	
	public void renderPoints( GL20 gl, String name, ShaderProgram sp ) {
		PointData pd;
		
		pd = pointMap.get( name );
		if ( pd != null ) {
			// Points the position attribute at this bucket's buffer, draws all its points, then
			// unbinds the array buffer.
			sp.setAttribute( gl , ShaderProgram.ATTRIB_POSITION, pd.handle );
			gl.glDrawArrays(GL20.GL_POINTS, 0, pd.numPoints);
			gl.glBindBuffer( GL20.GL_ARRAY_BUFFER, 0 );
		}
	}
}
