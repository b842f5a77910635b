/*
 * Draws a live-wallpaper scene in three passes per frame. Animated terrain goes into a half-width
 * framebuffer that has a depth buffer, a ray shader samples that image into a framebuffer one
 * third the surface size, and a composite shader blends both textures onto the screen. Preferences
 * are read from the shared prefs file at construction and again on every change, into fields the
 * passes read each frame. Horizontal wallpaper scroll sets a target camera offset that the camera
 * eases toward. onContextChanged builds shaders, textures and meshes, and onSizeChanged builds the
 * two framebuffers the passes draw into.
 */
package valrarix.wavescape;

import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import valrarix._engine20.AnimPlayer;
import valrarix._engine20.BaseRenderer;
import valrarix._engine20.FrameBuffer;
import valrarix._engine20.GlobalTime;
import valrarix._engine20.Mesh;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Vector3;
import valrarix._engine20.Vector4;

/** Drawing routines */
public final class IsolatedRenderer extends BaseRenderer implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /** Set these to position the camera in different places */
    private static final float CAMERA_X_RANGE = 17.0f;
    /**
     * Only the camera's x moves; y and z stay fixed, and updateCameraPosition derives x from the
     * eased scroll offset.
     */
    private static final float CAMERA_Y_POS = -17.0f;
    private static final float CAMERA_Z_POS = 0.8f;
    
    /** Whether pausing is enabled */
    private static final boolean pauseEnabled = false;
    
    // framebuffers
    private FrameBuffer rayFBBase;
    /**
     * Ray target made at one third of each surface dimension; rayFBBase is half width, full
     * height, with a 16-bit depth renderbuffer.
     */
    private FrameBuffer rayFBTrace;
    
    /** Positioning vectors */
    private Vector3 cameraPos = new Vector3();
    private Vector3 cameraLookAt = new Vector3();
    /**
     * Fixed, normalized view direction: the camera looks along it, and the occlusion shader
     * receives its negation.
     */
    private Vector3 cameraNormal = Vector3.createNormalized(-24, 64, -35);    
    
    /** Timer references */
    private final GlobalTime _time = new GlobalTime();
    private float timeElapsed = 0;
    
    /** Private camera values */
    private float _cameraOffset = 0.5f;
    /**
     * Target written by onOffsetsChanged; _cameraOffset chases it a fraction at a time in
     * updateCameraPosition.
     */
    private float _cameraOffsetDesired = _cameraOffset;
    
    /** Preference values */
    private String pref_shape = "hex_blank";    
    private float pref_speed = 1;
    private float pref_terSpeed = 1;    
    private Vector4 pref_rayColor = new Vector4(); 
    private Vector4 pref_bgColor = new Vector4(); 
    private float pref_rayLength = 0.5f;
    private float pref_rayBrightness = 1;

    /** Animating the waves for the terrain mesh */
    private final AnimPlayer terrainAnim = new AnimPlayer(0, 24, 8.0f, true);

    // Noise animation
    private final Vector3 noiseOffset = new Vector3();
    
    //Ray offset
    private final Vector3 rayOrigin = new Vector3(0,0,0);

    /** Local paused status */
    private boolean pause = false;
    
    /** Public constructor */
    public IsolatedRenderer(Context context)
    {
        super(context);
        
        SharedPreferences prefs = context.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // A null key loads every field from stored values or resource defaults before the first
        // frame, since the handler ignores the key anyway.
        onSharedPreferenceChanged(prefs, null);
    }
    
    /**
     * Rereads all seven preferences whatever key changed, and falls back to resource defaults for
     * missing ones. A stored string that is not a number makes Float.parseFloat throw
     * NumberFormatException.
     */
    @Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
		Resources res = context.getResources();
		
		String svalue;
		svalue = prefs.getString("pref_shape", res.getString(R.string.pref_shape_default));
		pref_shape = svalue;
		
		svalue = prefs.getString("pref_speed", res.getString(R.string.pref_speed_default));
		// Speed maps as value*0.1+0.5, so "5" gives 1.0 and "0" gives 0.5; terrain speed uses the
		// same mapping.
		pref_speed = (Float.parseFloat(svalue) * 0.1f) + 0.5f;
		
		svalue = prefs.getString("pref_terspeed", res.getString(R.string.pref_terspeed_default));
		pref_terSpeed = (Float.parseFloat(svalue) * 0.1f) + 0.5f;
		
		svalue = prefs.getString("pref_bgcolor", res.getString(R.string.pref_bgcolor_default));
		pref_bgColor.set(svalue, 0, 1);
		
		svalue = prefs.getString("pref_raycolor", res.getString(R.string.pref_raycolor_default));
		pref_rayColor.set(svalue, 0, 1);

		svalue = prefs.getString("pref_raylength", res.getString(R.string.pref_raylength_default));
		// Length and brightness are scaled by 0.1 with no offset, so "5" gives 0.5.
		pref_rayLength = (Float.parseFloat(svalue) * 0.1f);
		
		svalue = prefs.getString("pref_raybrightness", res.getString(R.string.pref_raybrightness_default));
		pref_rayBrightness = (Float.parseFloat(svalue) * 0.1f);
    }
    
    @Override
    public void onDestroy()
    {
		// Unregisters from the same prefs file the constructor registered on, then frees any
		// framebuffers onSizeChanged made, before the base cleanup.
		SharedPreferences prefs = context.getSharedPreferences(VersionDefinition.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(this);	
		
		if( rayFBBase != null)
			rayFBBase.destroy(rm.gl);
		if( rayFBTrace != null)
			rayFBTrace.destroy(rm.gl);
		
		super.onDestroy();
    }
    
    @Override
    public void onOffsetsChanged(float xOffset, float yOffset)
    {
        super.onOffsetsChanged(xOffset, yOffset);

        // Only the horizontal offset is kept, as a target, so the camera eases rather than jumps.
        _cameraOffsetDesired = xOffset;
    }
    
    /**
     * Touch, stop, double-tap and rotation events are accepted and ignored.
     */
    public void onTouch(float screenXPos, float screenYPos){}
    
    public void onTouchStop(){}    
    
    public void onDoubleTap() {}
    
    public void onOrientationChange(int rotation) {}
    
    @Override
    public float getRenderFrequencyMax()
    {
        return 20;
    }    
    
    @Override
    public void onDrawFrame() 
    {
        // Frame delta in seconds; when paused it becomes zero, so animation, noise scroll and
        // camera easing all hold still that frame.
        _time.updateTime();
        float timeDeltaS = _time.sTimeDelta;
        
        if(pause)
            timeDeltaS = 0;
        
        timeElapsed += timeDeltaS;    
        terrainAnim.update(pref_terSpeed*timeDeltaS);        
        
        // Draw occluder geoemtry to ray-fb
        rm.gl.glFrontFace(GL10.GL_CW);
        // Clockwise winding was set just above because drawTerrain mirrors the projection in y,
        // which reverses triangle winding; with culling on, the same faces stay visible. Pass
        // order matters: the ray pass reads rayFBBase, and the composite reads both targets.
        rm.bindFrameBuffer(rayFBBase);
        drawOcclusion(timeDeltaS);        
        
        //Calc rays
        rm.bindFrameBuffer(rayFBTrace);
        drawRays();

        rm.bindFrameBuffer(null);
        
        //render scene with rays
        rm.gl.glFrontFace(GL10.GL_CCW);
        // Winding goes back to counter-clockwise, since the composite quad is drawn without the y
        // mirror.
        drawCompScene();        
    }
    
    /**
     * Renders the occluding terrain into the ray base framebuffer
     */
    private void drawOcclusion(float timeDeltaS)
    {
        // Clears depth only, so the depth test in drawTerrain starts fresh each frame.
        rm.gl.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
        
        ShaderProgram prog = rm.shaderManager.getProgram("occlusion");
        rm.bind(prog);
    
        // Each setSample is followed by the bind that fills it. The shape texture is looked up by
        // the pref_shape name, so that name should be one of those loaded in onContextChanged.
        prog.setSample(rm.gl, 12, 0);
        rm.texManager.bindTextureID(rm.gl, pref_shape);
        
        prog.setSample(rm.gl, 15, 1);
        rm.texManager.bindTextureID(rm.gl, "noise");
        
        // Each axis advances by speed*delta/5; for example, speed 1.0 at 20 frames per second adds
        // 0.01 per frame.
        noiseOffset.x += pref_speed*timeDeltaS  / 5;
        noiseOffset.y += pref_speed*timeDeltaS  / 5;

        // The % 1 wraps the offset, keeping it in [0,1) for non-negative deltas, so at that rate
        // it wraps every 5 seconds.
        noiseOffset.x = noiseOffset.x % 1;
        noiseOffset.y = noiseOffset.y % 1;
        
        prog.setUniform(rm.gl, 27, noiseOffset);
        prog.setUniform(rm.gl, 42, -cameraNormal.x, -cameraNormal.y, -cameraNormal.z);

        prog.setUniform(rm.gl, 37, pref_bgColor);
        prog.setUniform(rm.gl, 38, pref_rayColor);
        
        // Passing true mirrors the projection vertically for this offscreen draw.
        drawTerrain(timeDeltaS, true);
    }
    
    /**
     * Cast rays
     */
    private void drawRays()
    {
        // Rotates the model 90 degrees about x and builds an orthographic box from -8 to 8 with
        // top and bottom swapped, to draw the 16x16 segmented plane over the ray target.
        rm.matModel.setIdentity();
        rm.matModel.rotate(90, 1, 0, 0);
        rm.matCamera.setIdentity();
        rm.matProject.matrixOrtho(-8,8,8,-8,0,1);
                
        ShaderProgram prog = rm.shaderManager.getProgram("rays");
        rm.bind(prog);
        
        prog.setSample(rm.gl, 12, 0);
        // The occlusion pass result is read back from rayFBBase's colour texture.
        rm.gl.glBindTexture(GL10.GL_TEXTURE_2D, rayFBBase.getColorTexture());
        
        // The ray origin's x follows the eased camera offset, so rays shift with scroll; the ray
        // length rides in the third component of the same uniform.
        rayOrigin.set(_cameraOffset, 1, 0);
        prog.setUniform(rm.gl, 27, rayOrigin.x, rayOrigin.y, pref_rayLength);
        prog.setUniform(rm.gl, 32, pref_rayBrightness);
        prog.setUniform(rm.gl, 37, pref_rayColor);
        
        rm.render(rm.meshManager.getMeshByName(rm.gl, "plane_16x16_segmented"));
    }
    
    /**
     * Blend rays with main scene
     */
    private void drawCompScene()
    {
        // Identity matrices put plane_2x2 straight into clip space with no transform.
        rm.matModel.setIdentity();
        rm.matCamera.setIdentity();
        rm.matProject.setIdentity();
        
        ShaderProgram prog = rm.shaderManager.getProgram("comp");
        rm.bind(prog);
        
        prog.setSample(rm.gl, 12, 0);
        // The traced rays and the occlusion image are bound as two separate samples for the
        // composite shader.
        rm.gl.glBindTexture(GL10.GL_TEXTURE_2D, rayFBTrace.getColorTexture());
        
        prog.setSample(rm.gl, 17, 1);
        rm.gl.glBindTexture(GL10.GL_TEXTURE_2D, rayFBBase.getColorTexture());
        
        rm.render(rm.meshManager.getMeshByName(rm.gl, "plane_2x2"));        
    }
    
    /**
     * Render the terrain for the wave mesh
     */
    private void drawTerrain(float timeDeltaS, boolean flip)
    {
    	// Camera easing runs once per frame here and rebuilds rm.matProject from scratch, which is
    	// why the mirror below must come after it or be lost.
    	updateCameraPosition(timeDeltaS);
    	
        if(flip)
        	rm.matProject.scale(1, -1, 1);
        
        rm.matModel.setIdentity();
        rm.matModel.translate(0, 0, -3);
        
        Mesh terrainMesh = rm.meshManager.getMeshByName(rm.gl, "terrain");
        // Depth testing is on only around the terrain draw, so the full-screen ray and composite
        // passes draw without it.
        rm.gl.glEnable(GL10.GL_DEPTH_TEST);
        rm.renderFrameBlend(terrainMesh, terrainAnim.getCurrentFrame(), terrainAnim.getBlendFrame(), terrainAnim.getBlendFrameAmount());
        rm.gl.glDisable(GL10.GL_DEPTH_TEST);       
    }
    
    /**
     * Interpolates the camera offset position, and then updates the
     * view and projection matrices to the new position
     */
    private void updateCameraPosition(float timeDeltaS)
    {
    	// Exponential easing closes delta*3 of the gap each frame; for example, at 0.05 s it moves
    	// 15% of the way, and at 1/3 s it lands on the target in one step.
    	float lerpSpeed = timeDeltaS*3.0f;
        float delta = _cameraOffsetDesired - _cameraOffset;
        delta = delta * lerpSpeed;
        _cameraOffset += delta;
        
        cameraPos.set(0, CAMERA_Y_POS, CAMERA_Z_POS);
        
        // For offset 0.5, x is 17*0.5 + 4.5 = 13.0; offsets from 0 to 1 span x from 4.5 to 21.5.
        cameraPos.x = (CAMERA_X_RANGE * _cameraOffset);        
        cameraPos.x += 4.5;    // fixed horizontal shift of the camera
        
        // The look-at point is one unit along the view direction, so only the direction matters.
        cameraLookAt.set(cameraPos);
        cameraLookAt.add(cameraNormal);
        
        rm.matCamera.setIdentity();
        rm.matCamera.lookAt(
                cameraPos.x, cameraPos.y, cameraPos.z,     // camera location
                cameraLookAt.x, cameraLookAt.y, cameraLookAt.z,    // lookAt location
                -0.3f, 0.0f, 1.0f);  // Up direction
                
        // Projection is rebuilt every frame from the current aspect ratio, so a surface size
        // change needs no separate projection update.
        float ratio = (float) surfaceAspectRatio();
        float fov = 26.0f;
        rm.matProject.matrixPerspective(fov, ratio, 2.0f, 500.0f);
    }

    
    @Override
    public void onContextChanged()
    {
        super.onContextChanged();
        
        Log.d(VersionDefinition.TAG, "Width: " + surfaceWidth() + " " + "Height: " + surfaceHeight());
        
        // Blending stays off but its function is preset to additive ONE, ONE. Face culling is
        // enabled for every pass, which is what makes the winding switches in onDrawFrame
        // necessary.
        rm.gl.glDisable(GL10.GL_BLEND);
        rm.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        rm.gl.glEnable(GL10.GL_CULL_FACE);
        
        // Create the shaders
        rm.shaderManager.createProgram(rm.gl, "simple",       "simple_vs",      "simple_ps");
        // Programs are registered by name and fetched by that name in the draw methods; comp
        // reuses simple_vs.
        rm.shaderManager.createProgram(rm.gl, "occlusion",    "occlusion_vs",   "occlusion_ps");
        rm.shaderManager.createProgram(rm.gl, "rays",         "rays_vs",        "rays_ps");
        rm.shaderManager.createProgram(rm.gl, "blur",         "blur_vs",        "blur_ps");
        rm.shaderManager.createProgram(rm.gl, "terrain",      "terrain_vs",     "terrain_ps");
        rm.shaderManager.createProgram(rm.gl, "comp",         "simple_vs",      "comp_ps");
        
        // Preprocess resources in memory
        rm.texManager.loadTextureFromPath(rm.gl, "circle_blank", true);
        // These shape names are the ones pref_shape can select; the true flag is passed for each
        // of them but not for noise.
        rm.texManager.loadTextureFromPath(rm.gl, "hex_blank", true);
        rm.texManager.loadTextureFromPath(rm.gl, "diamond_blank", true);
        rm.texManager.loadTextureFromPath(rm.gl, "arc_blank", true);
        rm.texManager.loadTextureFromPath(rm.gl, "honeycomb_blank", true);

        // Meshes are parsed into memory here so the draw passes can fetch them by name.
        rm.meshManager.createMeshFromFile(rm.gl, "plane_16x16");
        rm.meshManager.createMeshFromFile(rm.gl, "plane_16x16_segmented");
        rm.texManager.loadTextureFromPath(rm.gl, "noise");
    }
    
    @Override
    protected void onSizeChanged()
    {
        // Old framebuffers are destroyed before new ones are made at the new size, so each resize
        // frees the previous GPU objects.
        super.onSizeChanged();
        
        // (Re)create the Framebuffers
        if( rayFBBase != null)
            rayFBBase.destroy(rm.gl);
        
        if( rayFBTrace != null)
            rayFBTrace.destroy(rm.gl);
        
        // Integer division truncates; for example, a 1080x1920 surface gives a 360x640 ray target
        // and a 540x1920 base target.
        int rayFBTraceWidth = surfaceWidth()/3;
        int rayFBTraceHeight = surfaceHeight()/3;
        
        rayFBBase = new FrameBuffer(rm.gl, 
                surfaceWidth()/2, 
                surfaceHeight(), 
                GL10.GL_TEXTURE_2D, 
                GL10.GL_RGBA, GLES20.GL_RENDERBUFFER,
                GLES20.GL_DEPTH_COMPONENT16,0);
        rayFBTrace = new FrameBuffer(
                rm.gl, 
                rayFBTraceWidth, 
                rayFBTraceHeight, 
                GL10.GL_TEXTURE_2D, 
                GL10.GL_RGB);        
    }    
}
