package valrarix._engine20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Vertex data in GL buffers. An animated mesh holds one position buffer per frame (aNumVBuffers
 * frames of aNumElements vertices each); texture coordinates, colours and indices are shared by
 * every frame.
 */
public class Mesh {
	
	private int[] positionBuffers = new int[ 0 ];
	private int[] normalBuffers = new int[ 0 ];
	private int texCoordBuffer;
	private int colorBuffer;
	private int indexBuffer;
	private int numElements;
	private int numIndices;
	
	/**
	 * normal (per frame, like vertex), tc, color (4 bytes a vertex) and indices may be null.
	 * Tangents are not generated: no shader of this engine reads them.
	 */
	public synchronized void createFromArrays( GL20 gl, float[] vertex, float[] normal, float[] tc, byte[] color, short[] indices,
			int aNumElements, int aNumVBuffers, boolean generateTangents ) {
		numElements = aNumElements;
		int frameFloats = aNumElements * 3;
		positionBuffers = new int[ aNumVBuffers ];
		normalBuffers = new int[ normal == null ? 0 : aNumVBuffers ];
		for ( int frame = 0; frame < aNumVBuffers; ++frame ) {
			positionBuffers[ frame ] = createBuffer( gl, GL20.GL_ARRAY_BUFFER, floats( vertex, frame * frameFloats, frameFloats ), frameFloats * 4 );
			if ( normal != null ) {
				normalBuffers[ frame ] = createBuffer( gl, GL20.GL_ARRAY_BUFFER, floats( normal, frame * frameFloats, frameFloats ), frameFloats * 4 );
			}
		}
		if ( tc != null ) {
			texCoordBuffer = createBuffer( gl, GL20.GL_ARRAY_BUFFER, floats( tc, 0, tc.length ), tc.length * 4 );
		}
		if ( color != null ) {
			colorBuffer = createBuffer( gl, GL20.GL_ARRAY_BUFFER, start( direct( color.length ).put( color ) ), color.length );
		}
		if ( indices != null ) {
			numIndices = indices.length;
			indexBuffer = createBuffer( gl, GL20.GL_ELEMENT_ARRAY_BUFFER, start( direct( numIndices * 2 ).asShortBuffer().put( indices ) ), numIndices * 2 );
		}
	}
	
	private static ByteBuffer direct( int bytes ) {
		return ByteBuffer.allocateDirect( bytes ).order( ByteOrder.nativeOrder() );
	}
	
	private static Buffer floats( float[] src, int offset, int count ) {
		return start( direct( count * 4 ).asFloatBuffer().put( src, offset, count ) );
	}
	
	/** Through Buffer, as older systems lack the typed position(int) overrides. */
	private static Buffer start( Buffer buffer ) {
		return buffer.position( 0 );
	}
	
	private static int createBuffer( GL20 gl, int target, Buffer data, int bytes ) {
		int[] id = new int[ 1 ];
		gl.glGenBuffers( 1, id, 0 );
		gl.glBindBuffer( target, id[ 0 ] );
		gl.glBufferData( target, bytes, data, GL20.GL_STATIC_DRAW );
		gl.glBindBuffer( target, 0 );
		return id[ 0 ];
	}
	
	/**
	 * Binds frame's data to the program. With blendFrame >= 0 the program also gets blendFrame's
	 * positions and blendAmount (0 = frame, 1 = blendFrame); -1 draws frame alone.
	 */
	public void renderFrame_setup( GL20 gl, ShaderProgram program, int frame, int blendFrame, float blendAmount ) {
		program.setAttribute( gl, ShaderProgram.ATTRIB_POSITION, positionBuffers[ frame ] );
		if ( blendFrame >= 0 ) {
			program.setAttribute( gl, ShaderProgram.ATTRIB_POSITION_BLEND, positionBuffers[ blendFrame ] );
			program.setUniform( gl, ShaderProgram.UNIFORM_BLEND, blendAmount );
		} else {
			program.setUniform( gl, ShaderProgram.UNIFORM_BLEND, 0 );
		}
		if ( normalBuffers.length > 0 ) {
			program.setAttribute( gl, ShaderProgram.ATTRIB_NORMAL, normalBuffers[ frame ] );
		}
		if ( texCoordBuffer != 0 ) {
			program.setAttribute( gl, ShaderProgram.ATTRIB_TEXCOORD, texCoordBuffer );
		}
		if ( colorBuffer != 0 ) {
			program.setAttribute( gl, ShaderProgram.ATTRIB_COLOR, colorBuffer );
		}
		gl.glBindBuffer( GL20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer );
	}
	
	public void renderFrame_render( GL20 gl ) {
		if ( numIndices > 0 ) {
			gl.glDrawElements( GL20.GL_TRIANGLES, numIndices, GL20.GL_UNSIGNED_SHORT, 0 );
		} else {
			gl.glDrawArrays( GL20.GL_TRIANGLES, 0, numElements );
		}
	}
	
	public void renderFrame_clear( GL20 gl ) {
		for ( int location = ShaderProgram.ATTRIB_POSITION; location <= ShaderProgram.ATTRIB_POSITION_BLEND; ++location ) {
			gl.glDisableVertexAttribArray( location );
		}
		gl.glBindBuffer( GL20.GL_ARRAY_BUFFER, 0 );
		gl.glBindBuffer( GL20.GL_ELEMENT_ARRAY_BUFFER, 0 );
	}
	
	public void unload( GL20 gl ) {
		for ( int id : positionBuffers ) {
			deleteBuffer( gl, id );
		}
		for ( int id : normalBuffers ) {
			deleteBuffer( gl, id );
		}
		deleteBuffer( gl, texCoordBuffer );
		deleteBuffer( gl, colorBuffer );
		deleteBuffer( gl, indexBuffer );
	}
	
	private static void deleteBuffer( GL20 gl, int id ) {
		if ( id != 0 ) {
			gl.glDeleteBuffers( 1, new int[] { id }, 0 );
		}
	}
}
