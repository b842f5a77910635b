package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

/**
 * Keeps track of ShaderProgram assets and caches the shaders in-memory.
 */
public final class ShaderManager {

	private Context context;

	private String lastName = null;
	private ShaderProgram lastProgram = null;

	private HashMap<String, ShaderProgram> programList = new HashMap<String, ShaderProgram>();
	private HashMap<String, Integer> shaderIDs = new HashMap<String, Integer>();

	public ShaderManager(final Context aContext) {
		context = aContext;
	}

	/**
	 * Creates a ShaderProgram from the given vertex and fragment shader resources, or returns the
	 * existing one with the same name. Falls back to simple_vs and default_ps on failure.
	 * 
	 * @param name
	 * @param vsPath
	 * @param fsPath
	 * @return
	 */
	public ShaderProgram createProgram(final GL20 gl, final String name, final String vsPath, final String fsPath) {
		ShaderProgram shaderProgram;
		// A program that already exists is returned even if different shader paths are passed.
		if (programList.containsKey(name)) {
			// If already has a program, reuse it
			Log.v("KF Engine", "CreateProgram: Already have a program with name: " + name);
			shaderProgram = programList.get(name);
		
		} else {
			// If doesn't have a program, create a new one
			try {
				Log.v("KF Engine", "ShaderManager reading " + vsPath + ", " + fsPath);
				final int vsID = FindShader(gl, GL20.GL_VERTEX_SHADER, vsPath);
				final int fsID = FindShader(gl, GL20.GL_FRAGMENT_SHADER, fsPath);
				shaderProgram = new ShaderProgram(gl, vsID, fsID);
				programList.put(name, shaderProgram);
			} catch (final Exception e) {
				Log.v("KF Engine", "CreateProgram: Error creating new ShaderProgram!");
				e.printStackTrace();

				Log.v("KF Engine", "CreateProgram: Creating default from simple_vs and default_ps!");
				final int vsID = FindShader(gl, GL20.GL_VERTEX_SHADER, "simple_vs");
				final int fsID = FindShader(gl, GL20.GL_FRAGMENT_SHADER, "default_ps");
				shaderProgram = new ShaderProgram(gl, vsID, fsID);
				programList.put(name, shaderProgram);
			}
		}

		return shaderProgram;
	}

	/**
	 * Gets a ShaderProgram with the given name.
	 * 
	 * @param name
	 * @return
	 */
	public ShaderProgram getProgram(final String name) {
		// This compares references, so only the same String instance hits the cache. An unknown
		// name yields null, which the cache does not serve, so a program created later is found.
		if (name == lastName && lastProgram != null) {
			return lastProgram;
		} else {
			try {
				lastProgram = programList.get(name);
				lastName = name;
			} catch (final Exception e) {
				Log.v("KF Engine", "ERROR: couldn't find ShaderProgram: " + name);
				return null;
			}
		}

		return lastProgram;
	}

	/**
	 * Unloads every ShaderProgram that the ShaderManager holds.
	 */
	public void unload(final GL20 gl) {
		for (final ShaderProgram prog : programList.values()) {
			prog.unload(gl);
		}
		programList.clear();
		lastProgram = null;
	
		// Shaders are deleted once here, after every program has been unloaded.
		for (final int id : shaderIDs.values()) {
			gl.glDeleteShader(id);
		}
		shaderIDs.clear();
	}

	/**
	 * Searches to see if a shader is already in memory. If not, it loads from disk and compiles it.
	 * 
	 * @param type
	 *            GLES20.GL_VERTEX_SHADER
	 *            GLES20.GL_FRAGMENT_SHADER
	 * @param path
	 * @return
	 */
	private int FindShader(final GL20 gl, final int type, final String path) throws RuntimeException {
		// The key is the path only, so the same path requested with another shader type returns
		// the first compiled shader.
		Integer id = shaderIDs.get(path);
		if (null == id) {
			final String str = LoadTextFile(path);
			id = CompileShader(gl, type, str);
			// Only successful compiles reach this put, because CompileShader throws first.
			shaderIDs.put(path, id);
		}
		return id;
	}

	/**
	 * Compiles a shader.
	 * 
	 * @param shaderType
	 *            GLES20.GL_VERTEX_SHADER
	 *            GLES20.GL_FRAGMENT_SHADER
	 * @param source
	 * @return The handle to the shader you just created; throws a RuntimeException if it fails
	 */
	private int CompileShader(final GL20 gl, final int shaderType, final String source) {
		int iShader = gl.glCreateShader(shaderType);
		if (iShader == 0) {
			throw new RuntimeException("creating the shader didn't work");
		}

		gl.glShaderSource(iShader, source);
		gl.glCompileShader(iShader);

		// GL reads into a direct buffer in native byte order. 4 bytes hold the single status int.
		final ByteBuffer resultBufferBytes = ByteBuffer.allocateDirect(4);
		resultBufferBytes.order(ByteOrder.nativeOrder());
		final IntBuffer resultBuffer = resultBufferBytes.asIntBuffer();

		gl.glGetShaderiv(iShader, GL20.GL_COMPILE_STATUS, resultBuffer);
		// A status of 0 is GL_FALSE. The info log is written and the shader deleted before throwing.
		if (resultBuffer.get(0) == 0) {
			Log.d("GL2", "shader info: " + gl.glGetShaderInfoLog(iShader));
			gl.glDeleteShader(iShader);
			throw new RuntimeException("compiling the shader didn't work");
		}

		return iShader;
	}

	/**
	 * Loads a text file from the raw resources and appends \n after each line
	 * 
	 * @param fileName
	 * @return
	 */
	private String LoadTextFile(final String fileName) {
		String body = "";

		final Resources resources = context.getResources();
		// The lookup is by resource name within raw, without an extension. A missing resource
		// returns 0 and makes this method return "" instead of throwing.
		final int resourceID = resources.getIdentifier(fileName, "raw", context.getPackageName());
		if (resourceID == 0) {
			Log.v("KF Engine", "ERROR: Shader file doesn't exist: " + fileName);
		} else {
			// Create a BufferedReader that contains the Text File
			final InputStream inputStream = resources.openRawResource(resourceID);
			final BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream), 4096);

			// Read every line of the text file into the string
			try {
				while (true) {
					String textLine;
					textLine = inputReader.readLine();
					if (textLine == null)
						break;
					// readLine() strips line endings, so "\n" is re-added after every line,
					// including the last.
					body += (textLine + "\n");
				}
				inputReader.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return body;
	}

}
