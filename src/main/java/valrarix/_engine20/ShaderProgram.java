package valrarix._engine20;

/**
 * A linked GL program. Uniforms are set by slot number; each slot stands for one uniform name that
 * the shaders in res/raw declare. Vertex attributes are bound to fixed locations before linking.
 */
public class ShaderProgram {
	
	/** Attribute locations, in the order of ATTRIBUTES. */
	public static final int ATTRIB_POSITION = 0;
	public static final int ATTRIB_NORMAL = 1;
	public static final int ATTRIB_TEXCOORD = 2;
	public static final int ATTRIB_COLOR = 3;
	public static final int ATTRIB_POSITION_BLEND = 4;
	
	private static final String[] ATTRIBUTES = { "aPosition", "aNormal", "aTexCoord", "aColor", "aPositionBlend" };
	private static final int[] ATTRIBUTE_SIZES = { 3, 3, 2, 4, 3 };
	
	/** Uniform slots the engine itself sets. */
	static final int UNIFORM_MVP = 0;
	static final int UNIFORM_BLEND = 1;
	
	private static final String[] UNIFORMS = new String[ 43 ];
	static {
		UNIFORMS[ UNIFORM_MVP ] = "uMVP";             // model-view-projection matrix
		UNIFORMS[ UNIFORM_BLEND ] = "uBlend";         // how far toward the blend frame
		UNIFORMS[ 12 ] = "uTexture";                  // sampler, usually unit 0
		UNIFORMS[ 15 ] = "uNoise";                    // noise sampler
		UNIFORMS[ 17 ] = "uScene";                    // second scene sampler
		UNIFORMS[ 27 ] = "uOffset";                   // vec3 offset or origin
		UNIFORMS[ 28 ] = "uStep";                     // vec3 sample step or UV offset
		UNIFORMS[ 29 ] = "uSize";                     // vec3 size
		UNIFORMS[ 32 ] = "uAmount";                   // float brightness or point size
		UNIFORMS[ 37 ] = "uColor";                    // vec4 colour
		UNIFORMS[ 38 ] = "uColor2";                   // vec4 second colour
		UNIFORMS[ 42 ] = "uDirection";                // vec3 direction
	}
	
	final int id;
	private final int[] locations = new int[ UNIFORMS.length ];
	
	/**
	 * Links the two compiled shaders. Throws if linking fails, so that ShaderManager falls back to
	 * its default program.
	 */
	public ShaderProgram( GL20 gl, int vsID, int fsID ) {
		id = gl.glCreateProgram();
		gl.glAttachShader( id, vsID );
		gl.glAttachShader( id, fsID );
		for ( int i = 0; i < ATTRIBUTES.length; ++i ) {
			gl.glBindAttribLocation( id, i, ATTRIBUTES[ i ] );
		}
		gl.glLinkProgram( id );
		
		int[] status = new int[ 1 ];
		gl.glGetProgramiv( id, GL20.GL_LINK_STATUS, status, 0 );
		if ( status[ 0 ] == 0 ) {
			String log = gl.glGetProgramInfoLog( id );
			gl.glDeleteProgram( id );
			throw new RuntimeException( "linking the program didn't work: " + log );
		}
		
		for ( int i = 0; i < UNIFORMS.length; ++i ) {
			locations[ i ] = UNIFORMS[ i ] == null ? -1 : gl.glGetUniformLocation( id, UNIFORMS[ i ] );
		}
	}
	
	/** Points the sampler in slot at texture unit and makes that unit active for the next bind. */
	public void setSample( GL20 gl, int slot, int unit ) {
		gl.glActiveTexture( GL20.GL_TEXTURE0 + unit );
		gl.glUniform1i( locations[ slot ], unit );
	}
	
	public void setUniform( GL20 gl, int slot, float value ) {
		gl.glUniform1f( locations[ slot ], value );
	}
	
	public void setUniform( GL20 gl, int slot, float x, float y, float z ) {
		gl.glUniform3f( locations[ slot ], x, y, z );
	}
	
	public void setUniform( GL20 gl, int slot, float x, float y, float z, float w ) {
		gl.glUniform4f( locations[ slot ], x, y, z, w );
	}
	
	public void setUniform( GL20 gl, int slot, Vector3 v ) {
		setUniform( gl, slot, v.x, v.y, v.z );
	}
	
	public void setUniform( GL20 gl, int slot, Vector4 v ) {
		setUniform( gl, slot, v.x, v.y, v.z, v.a );
	}
	
	void setUniformMatrix( GL20 gl, int slot, float[] matrix ) {
		gl.glUniformMatrix4fv( locations[ slot ], 1, false, matrix, 0 );
	}
	
	/** Feeds the attribute at location from the GL buffer handle, starting at its first element. */
	public void setAttribute( GL20 gl, int location, int handle ) {
		gl.glBindBuffer( GL20.GL_ARRAY_BUFFER, handle );
		gl.glEnableVertexAttribArray( location );
		if ( location == ATTRIB_COLOR ) {
			gl.glVertexAttribPointer( location, 4, GL20.GL_UNSIGNED_BYTE, true, 0, 0 );
		} else {
			gl.glVertexAttribPointer( location, ATTRIBUTE_SIZES[ location ], GL20.GL_FLOAT, false, 0, 0 );
		}
	}
	
	public void unload( GL20 gl ) {
		gl.glDeleteProgram( id );
	}
}
