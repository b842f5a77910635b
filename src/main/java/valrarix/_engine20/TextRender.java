package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.InputStream;

public class TextRender {
	private static final float DEFAULT_CHAR_PADDING = 0.85f;
	
	protected String meshName = "mesh_character";
	protected String shaderName = "type";
	protected String texName = "arial_narrow"; 
	
	private final static float ONE_16TH = (1.0f / 16.0f); //Textures should be 16x16, 256 characters total
	private final static float ONE_32ND = (1.0f / 32.0f);
	private int _animCurrentFrame = 0;
	private String _text = "Text goes here...";
	private char[] _textArray = _text.toCharArray();
	private Vector4 color = new Vector4(1,1,1,1);
	private Vector3 scale = new Vector3(1,1,1);
	private float _charWidthList[];
	private float _textWidth;

	
	public TextRender(String textString, String fontTexAndWidthName, float fontImageWidth, Context context) {
		boolean success = readFontWidths(fontTexAndWidthName, fontImageWidth, context);
		if (!success) {
			Log.v("KF Engine", "ERROR: Failed to read font widths!");
			_charWidthList = new float[256]; //Build a fake list, just in case...
			for (int i = 0; i < _charWidthList.length; i++) {
				// Every character gets the same width when the width file cannot be read.
				_charWidthList[i] = 16f / 17f;
			}
		}
		// The width table must exist before this, because setText measures the string with it.
		setText(textString);
		texName = fontTexAndWidthName;
	}
	
	public void setText(String textString) {
		_text = textString;
		_textArray = textString.toCharArray();
		_textWidth = calculateStringWidth();
	}
	
	public void setScale(float x, float y, float z) {
		scale.set(x,y,z);
		// The cached width depends on scale.x, so it is recomputed here.
		_textWidth = calculateStringWidth();
	}
	
	public void setColor(float r, float g, float b, float a) {
		color.set(r,g,b,a);
	}
	
	private boolean readFontWidths(String fontWidthFilename, float texWidth, Context context) {
		Resources res = context.getResources();
		int resourceID = res.getIdentifier(fontWidthFilename, "raw", context.getPackageName());

		try { 
			// getIdentifier returns 0 when no raw resource has this name.
			if (resourceID != 0) { //0 indicates resource not found
				InputStream reader = res.openRawResource(resourceID);
				byte[] bytes = new byte[reader.available()];
				reader.read(bytes);
				reader.close();
				String fileContents = new String(bytes);
				
				String fileLines[] = fileContents.toLowerCase().split("\n"); //Split the file cleanly on the newlines
				String segs[];
				
				// Characters missing from the file keep width 0.
				_charWidthList = new float[256];
				for (String line : fileLines) {				
					line = line.trim(); //Clears out any whitespace.
					if (line.contains("=")) {
						segs = line.split("=");
						// An index outside 0 to 255 or a malformed number throws, which is caught;
						// the constructor then replaces the whole table with the fallback.
						int index = Integer.parseInt(segs[0]);
						float charWidth = Float.parseFloat(segs[1]) + DEFAULT_CHAR_PADDING; //Always add a small amount of space to all characters
						// Width in pixels is divided by one cell's width in pixels, giving a
						// fraction of a cell. With a 512-pixel texture a cell is 32 pixels, so a
						// width of 10 plus 0.85 padding gives 10.85 / 32 ≈ 0.34.
						_charWidthList[index] = charWidth / (ONE_16TH * texWidth); //ONE_16TH = width of one character. This converts the character width to a percentage	
					} 
				} //end for loop
				return true;
			} //end if statement
			
		} catch (Exception e) { 
			e.printStackTrace(); 
		}
		return false;
	}
	
	//=============================================================================================
	// Render Text 
	//=============================================================================================
	public void render(RenderManager rm, Vector3 systemOrigin, boolean centered) {
		render(rm, systemOrigin.x, systemOrigin.y, systemOrigin.z, centered);
	}
	public void render(RenderManager rm, float originX, float originY, float originZ, boolean centered) {
		Mesh m = rm.meshManager.getMeshByName(rm.gl, meshName);
		ShaderProgram sp = rm.shaderManager.getProgram(shaderName);
		
		rm.bind(sp);
		sp.setSample(rm.gl, 12, 0);
		
		rm.texManager.bindTextureID(rm.gl, texName);

		rm.matModel.setIdentity();
		rm.matModel.translate(originX, originY, originZ);
		rm.bindTransforms();
		
		renderStart(rm);
		
		m.renderFrame_setup(rm.gl, sp, _animCurrentFrame, -1, 0);
		
		//Render String
		sp.setUniform(rm.gl, 37, this.color); //Need a color here
		float charOffset = 0;
		if (centered) {
			charOffset = stringWidth() * -0.5f;
		}
		for (int i = 0; i < _textArray.length; i++) {
			// Text must hold only characters 0 to 255, since the width table has 256 entries.
			int charIndex = _textArray[i];
			float charWidth = _charWidthList[charIndex];
			float charWidthScaled = charWidth * scale.x;
			
			sp.setUniform(rm.gl, 27, charOffset, 0f, 0f); 
			// The unscaled width goes to the UV uniform, and the scaled width goes to the quad
			// size.
			sp.setUniform(rm.gl, 29, charWidthScaled, 0f, scale.z);
			
			//Determine where in the character texture table to get the character from.
			//NOTE: The + ONE_32ND offsets the UV coords to the centre of a ONE_16TH character cell.
			float xOffset = (charIndex % 16) * ONE_16TH;
			// Integer division gives the row. For 'A' (65) that is column 1, row 4.
			float yOffset = (charIndex / 16) * ONE_16TH;
			sp.setUniform(rm.gl, 28, xOffset + ONE_32ND, yOffset + ONE_32ND, charWidth); //Set the UV input, including how wide to make the widthface.
			
			//The font texture stays bound for every character.
			
			m.renderFrame_render(rm.gl); //Render a sprite.
			
			charOffset += charWidthScaled;
		} 
		m.renderFrame_clear(rm.gl);
		
		renderEnd(rm);
	}
	

	
	

	/**
	 * For getting the width of a string. Since calculating this can be computationally expensive,
	 * it should not be done every render call. It should only be done when a string or scale changes.
	 * @return the scaled width of the current text
	 */
	private float calculateStringWidth() {
		float charOffset = 0;
		for (int i = 0; i < _textArray.length; i++) {
			int charIndex = _textArray[i];
			float charWidth = _charWidthList[charIndex];
			float charWidthScaled = charWidth * scale.x;
			charOffset += charWidthScaled;
		} 
		return charOffset;
	}
	
	public float stringWidth() {
		return _textWidth;
	}
	
	
	protected void renderStart(RenderManager rm) {
		//Override me
	}
	
	protected void renderEnd(RenderManager rm) {
		//Override me
	}
}
