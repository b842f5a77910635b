/*
 * Loads images into OpenGL textures and keeps a map from each path string to its texture name and
 * size, so later lookups, binds and deletes reuse the same texture. A lookup that misses the map
 * falls into loadTextureFromPath, which creates and binds a new texture name. It then fills that
 * texture from the first source that exists: a raw resource with an _etc1 suffix, a drawable, a
 * raw resource read as TGA, a file in the app's private storage, or a file path. Bitmap sources
 * need power-of-two sides, and file sources are rescaled to get them; any failed load is replaced
 * by an 8 x 8 default image. copyImageToCache prepares the private-storage copy plus a small size
 * file that getImageRatio reads back.
 */
package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager {

    /**
     * Package name used in every getIdentifier lookup, so resources are searched in this app's own
     * package.
     */
    private String TMPACKAGENAME;
    private static final String SIZE_FILE_SUFFIX = "_size";

    /**
     * Maps each requested path to its texture. The key is the same string used as resource name or
     * file name, and an entry is added even when loading falls back to the default image, so such
     * a path is not retried until it is unloaded.
     */
    private HashMap<String, TextureInfo> texIDs;
    /**
     * One-entry shortcut for getTextureID. lastPath is matched with ==, so only the same String
     * object as the previous successful lookup returns lastId; unload clears it.
     */
    private String lastPath;
    private int lastId;
    private Context context;

    public TextureManager(Context c) {
        texIDs = new HashMap<String, TextureInfo>();
        lastPath = null;
        lastId = 0;
        context = c;
        TMPACKAGENAME = c.getPackageName();
    }

    /**
     * Returns the GL name for path, loading it on a miss. A missing map entry leaves texture null,
     * and the NullPointerException from getGLID is what sends control to the catch and into
     * loadTextureFromPath.
     */
    public int getTextureID(GL20 gl, String path) {
        if (lastPath == path) {
            return lastId;
        }
        else {
            try {
                TextureInfo texture = texIDs.get(path);
                lastId = texture.getGLID();
                lastPath = path;
                return lastId;
            }
            catch (Exception e) {
                android.util.Log.v("KF Engine", "ERROR: couldn't find texture: " + path + ", attempting to load...");
                int id = loadTextureFromPath(gl, path);
                return id;
            }
        }
    }

    /**
     * loadTextureFromPath registers path in both its success branch and its default-image branch,
     * so the second get finds it after a load.
     */
    public TextureInfo getTextureInfo(GL20 gl, String path) {
        TextureInfo info = texIDs.get(path);
        if (info == null) {
            loadTextureFromPath(gl, path);
            info = texIDs.get(path);
        }
        return info;
    }

    public void bindTextureID(GL20 gl, String path) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, getTextureID(gl, path));
    }

    public boolean isLoaded(String path) {
        return texIDs.containsKey(path);
    }

    /**
     * Copies the keys to an array first because unload(gl, key) removes entries; removing from the
     * map while iterating its key set directly would throw ConcurrentModificationException.
     */
    public synchronized void unload(GL20 gl) {
        Object[] keys = texIDs.keySet().toArray();
        for (int i=0; i<keys.length; i++) {
            String key = (String)keys[i];
            unload(gl, key);
        }
    }

    /**
     * Returns false without any GL call when path is unknown.
     */
    public synchronized boolean unload(GL20 gl, String path) {
        if (!texIDs.containsKey(path)) {
            android.util.Log.v("KF Engine", "TextureManager doesn't need to unload " + path);
            return false;
        }

        android.util.Log.v("KF Engine", "TextureManager unloading " + path);

        TextureInfo texture = texIDs.get(path);
        int texID = texture.getGLID();

        // glDeleteTextures takes a buffer of names, so the single id is wrapped in a one-int
        // direct buffer in native order and rewound to position 0 so GL reads from its start.
        ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
        texIDBufferBytes.order(ByteOrder.nativeOrder());
        IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();
        texIDBuffer.put(texID);
        texIDBuffer.position(0);
        gl.glDeleteTextures(1,   texIDBuffer);

        texIDs.remove(path);
        // Clears the lookup shortcut so getTextureID cannot hand out the deleted name.
        lastPath = null;

        return true;
    }

    /**
     * These overloads default to no mipmaps and repeat wrapping.
     */
    public synchronized int loadTextureFromPath(GL20 gl, String path) {
        return loadTextureFromPath(gl, path,  false, false);
    }

    public synchronized int loadTextureFromPath(GL20 gl, String path, boolean useMipMaps) {
        return loadTextureFromPath(gl, path,  useMipMaps, false);
    }

    /**
     * Returns width divided by height. Cached size data from copyImageToCache is read first, as
     * two ints then a float in the order written. Otherwise only the image bounds are decoded,
     * first from the private file named path, then from path as a file system path. For a 1000 x
     * 600 original the cached ratio is about 1.667, although the stored JPEG was scaled to 1024 x
     * 512.
     */
    public float getImageRatio(String path) {
        int sizeX = 1;
        int sizeY = 1;
        float sizeRatio = 0.0f;
        boolean gotImageSize = false;

        // prefer the size data cached by copyImageToCache
        try {
            FileInputStream fis = context.openFileInput(path + SIZE_FILE_SUFFIX);
            DataInputStream dis = new DataInputStream(fis);

            sizeX = dis.readInt();
            sizeY = dis.readInt();
            sizeRatio = dis.readFloat();

            dis.close();
            gotImageSize = true;

            android.util.Log.v("KF Engine", "Reading cached size data: " + sizeX + " x " + sizeY + " = " + sizeRatio);
        }
        catch (Exception e) { }

        if (!gotImageSize) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;

            try {
                FileInputStream fis = context.openFileInput(path);
                BitmapFactory.decodeStream(fis, null, bounds);
                fis.close();
            }
            catch (Exception e) {
                BitmapFactory.decodeFile(path, bounds);
            }

            sizeRatio = (float)bounds.outWidth / (float)bounds.outHeight;
        }

        return sizeRatio;
    }

    public synchronized int loadTextureFromPath(GL20 gl, String path, boolean useMipMaps, boolean useClamp) {

        ByteBuffer              texIDBufferBytes;
        IntBuffer               texIDBuffer;
        int                     texID;
        int []                  dimensions;
        boolean                 result;

        // An already registered path just returns its existing name, so repeated loads never
        // generate a second texture.
        if (isLoaded(path)) {
            android.util.Log.v("KF Engine", "TextureManager already loaded " + path);
            texID = getTextureID(gl, path);
            return texID;
        }
        android.util.Log.v("KF Engine", "TextureManager reading " + path);

        Resources r = context.getResources();
        // All three ids are looked up up front, with 0 meaning no such resource. The branch below
        // takes the first nonzero one in the order ETC1, drawable, TGA.
        int drawableID = r.getIdentifier(path, "drawable", TMPACKAGENAME);
        int tgaID = r.getIdentifier(path, "raw", TMPACKAGENAME);
        int etc1ID = r.getIdentifier(path + "_etc1", "raw", TMPACKAGENAME);

        texIDBufferBytes = ByteBuffer.allocateDirect(4);
        texIDBufferBytes.order(ByteOrder.nativeOrder());
        texIDBuffer = texIDBufferBytes.asIntBuffer();
        // The new name is bound before any upload because the loaders and the default image all
        // write into whatever texture is bound to GL_TEXTURE_2D.
        gl.glGenTextures(1, texIDBuffer);
        texID = texIDBuffer.get(0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texID);

        // Filter and wrap settings are stored on the bound texture, so they apply to whichever
        // image is uploaded into it below.
        if (useMipMaps)
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
        else
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        if (useClamp) {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        }
        else {
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        }

        dimensions = new int[2];
        result = false;
        if (etc1ID != 0)  {
            result = loadETC1(gl, etc1ID, dimensions);
        }
        else if (drawableID != 0)  {
            result = loadDrawable(gl, drawableID, dimensions, useMipMaps);
        }
        else if (tgaID != 0)  {
            result = loadTGA(gl, tgaID, dimensions);
        }
        else {
            // With no matching resource, the private file named path is tried before path as a
            // file system path; both routes rescale to power-of-two sides when needed.
            result = loadCachedPath(gl, path, dimensions);
            if (!result) {
                result = loadRawPath(gl, path, dimensions);
            }
        }

        // Only a drawable uploads a mip chain; any other image, and the default one, is sampled
        // without mipmaps.
        if (useMipMaps && !(result && etc1ID == 0 && drawableID != 0))
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

        if (result) {
            // dimensions holds the level-0 size filled in by whichever loader succeeded.
            texIDs.put(path, new TextureInfo(texID, dimensions[0], dimensions[1])) ;
        }
        else {
            android.util.Log.v("KF Engine", " - failed to read, using default image");

            // placeholder pixel data used when the image can't be read
            byte [] bytes = new byte[] {
                    127,-64,-64,    -64,127,-64,    -64,-64,127,    127,127,-64,
                    -64,127,-64,    -64,-64,127,    127,127,-64,    127,-64,-64,
                    -64,-64,127,    127,127,-64,    127,-64,-64,    -64,127,-64,
                    127,127,-64,    127,-64,-64,    -64,127,-64,    -64,-64,127,
                    127,-64,-64,    -64,127,-64,    -64,-64,127,    127,127,-64,
                    -64,127,-64,    -64,-64,127,    127,127,-64,    127,-64,-64,
                    -64,-64,127,    127,127,-64,    127,-64,-64,    -64,127,-64,
                    127,127,-64,    127,-64,-64,    -64,127,-64,    -64,-64,127,
                    127,-64,-64,    -64,127,-64,    -64,-64,127,    127,127,-64,
                    -64,127,-64,    -64,-64,127,    127,127,-64,    127,-64,-64,
                    -64,-64,127,    127,127,-64,    127,-64,-64,    -64,127,-64,
                    127,127,-64,    127,-64,-64,    -64,127,-64,    -64,-64,127,
                    127,-64,-64,    -64,127,-64,    -64,-64,127,    127,127,-64,
                    -64,127,-64,    -64,-64,127,    127,127,-64,    127,-64,-64,
                    -64,-64,127,    127,127,-64,    127,-64,-64,    -64,127,-64,
                    127,127,-64,    127,-64,-64,    -64,127,-64,    -64,-64,127,    };

            // The 192 bytes are exactly 8 x 8 pixels of 3 bytes each, matching the GL_RGB,
            // GL_UNSIGNED_BYTE upload, and they are placed in a direct buffer in native order for
            // GL to read.
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
            buffer.order(ByteOrder.nativeOrder());
            buffer.put(bytes);
            ((java.nio.Buffer) buffer).position(0);

            gl.glTexImage2D( GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, 8, 8, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, buffer);

            // The default is registered under path too, so isLoaded reports true and later calls
            // reuse it instead of retrying the load.
            texIDs.put(path, new TextureInfo(texID, 8, 8)) ;
        }

        return texID;
    }

    /**
     * Decodes the drawable with dithering off and uploads it only if both sides pass
     * bitmapSanityCheck. A non-power-of-two drawable is rejected, not rescaled, so the caller
     * falls back to the default image.
     */
    private boolean loadDrawable(GL20 gl, int drawableID, int [] dimensions, boolean useMipMaps) {
        InputStream is = context.getResources().openRawResource(drawableID);
        Bitmap bitmap;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false;
            bitmap = BitmapFactory.decodeStream(is, null, opts);
        }
        finally {
            try {
                is.close();
            }
            catch(Exception e) {
                android.util.Log.v("KF Engine", " - TextureManager failed at BitmapFactory.decodeStream!");
            }
        }

        if (bitmap != null) {

            boolean good = bitmapSanityCheck(bitmap);
            if (good) {
                // A format that RenderManager reports as unsupported is replaced by an ARGB_8888
                // copy before upload, while internalFormat still holds the original format
                // afterwards.
                int internalFormat = GLUtils.getInternalFormat(bitmap);
                if (!RenderManager.isTextureFormatSupported(internalFormat)) {
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    android.util.Log.v("KF Engine", String.format(" - unsupported format (0x%x) converted to RGBA.", internalFormat));
                }

                dimensions[0] = bitmap.getWidth();
                dimensions[1] = bitmap.getHeight();

                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

                if (useMipMaps) {
                    android.util.Log.v("KF Engine", "  - Using mipmaps");

                    int curMipLevel = 1;
                    int curX = bitmap.getWidth();
                    int curY = bitmap.getHeight();
                    // Each level halves both sides with integer division, a side stopping at 1,
                    // until both reach 1, so 256 x 64 gives levels from 128 x 32 down to 1 x 1.
                    while (curX > 1 || curY > 1) {
                        curX = Math.max(curX / 2, 1); curY = Math.max(curY / 2, 1);
                        bitmap = Bitmap.createScaledBitmap(bitmap, curX, curY, true);
                        // When the source format was GL_RGBA and scaling produced a bitmap of
                        // another format, the level is copied back to ARGB_8888 so it matches the
                        // earlier levels.
                        if (internalFormat != GLUtils.getInternalFormat(bitmap) && internalFormat == GL10.GL_RGBA) {
                            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                        }
                        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, curMipLevel, bitmap, 0);
                        curMipLevel++;
                    }
                }
            }
            else {
                android.util.Log.v("KF Engine", " - bitmap failed sanity check!");
                bitmap.recycle();
                return false;
            }
        }
        else {
            android.util.Log.v("KF Engine", " - bitmap was null!");
            return false;
        }

        // Returns true after every level has been uploaded; dimensions keep the level-0 size.
        bitmap.recycle();
        return true;
    }

    /**
     * Reads an arbitrary file path, downsampled by getSizedAbitraryBitmap so the longer side is at
     * most 1536, then rescaled to power-of-two sides if needed. It returns false only when
     * decoding gives null.
     */
    private boolean loadRawPath(GL20 gl, String path, int [] dimensions) {
        Bitmap bitmap = getSizedAbitraryBitmap(context, path);
        if (bitmap != null) {
            boolean good = bitmapSanityCheck(bitmap);
            if (!good) {
                bitmap = forceToSanity(bitmap);
            }

            dimensions[0] = bitmap.getWidth();
            dimensions[1] = bitmap.getHeight();

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

            bitmap.recycle();
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Reads the private-storage copy written by copyImageToCache. A missing file or a failed
     * decode returns false so the caller moves on to loadRawPath.
     */
    private boolean loadCachedPath(GL20 gl, String path, int [] dimensions) {
        Bitmap bitmap;
        try (FileInputStream fis = context.openFileInput(path)) {
            bitmap = BitmapFactory.decodeStream(fis, null, null);
        }
        catch (Exception e) {
            return false;
        }

        if (bitmap == null) {
            return false;
        }

        boolean good = bitmapSanityCheck(bitmap);
        if (!good) {
            bitmap = forceToSanity(bitmap);
        }

        dimensions[0] = bitmap.getWidth();
        dimensions[1] = bitmap.getHeight();

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        bitmap.recycle();

        return true;
    }

    /**
     * Uploads with a GL format chosen from bits per pixel: 8 as luminance, 24 as RGB, and every
     * other value as RGBA. Any exception from reading or uploading returns false.
     */
    private boolean loadTGA(GL20 gl, int tgaID, int [] dimensions) {
        try (InputStream is = context.getResources().openRawResource(tgaID)) {

            TGALoader tgl = new TGALoader();
            TGALoader.TGA tga = tgl.loadTGA(is);

            if (tga.bpp == 8) {
                android.util.Log.v("KF Engine", " - tga read as 8-bit grey");
                gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_LUMINANCE, tga.width, tga.height,  0, GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE, tga.imageData );
            }
            else if (tga.bpp == 24) {
                android.util.Log.v("KF Engine", " - tga read as 24-bit");
                gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, tga.width, tga.height,  0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, tga.imageData );
            }
            else {
                android.util.Log.v("KF Engine", " - tga read as 32-bit");
                gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, tga.width, tga.height,  0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, tga.imageData );
            }

            dimensions[0] = tga.width;
            dimensions[1] = tga.height;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Uploads the resource named path plus _etc1. Below SDK level 8 a same-named ETC1Util class
     * from this package is used; otherwise android.opengl.ETC1Util is used, whose RGB,
     * unsigned-byte arguments give the format for decoding in software when the device lacks ETC1
     * support.
     */
    private boolean loadETC1(GL20 gl, int resID, int [] dimensions) {
        try (InputStream stream = context.getResources().openRawResource(resID)) {
            if (android.os.Build.VERSION.SDK_INT < 8)  {
                ETC1Util.ETC1Texture texture = ETC1Util.createTexture(stream);
                ETC1Util.loadTexture(GL10.GL_TEXTURE_2D, 0, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, texture);
                dimensions[0] = texture.getWidth();
                dimensions[1] = texture.getHeight();
            }
            else {
                android.opengl.ETC1Util.ETC1Texture texture = android.opengl.ETC1Util.createTexture(stream);
                android.opengl.ETC1Util.loadTexture(GL10.GL_TEXTURE_2D, 0, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, texture);
                dimensions[0] = texture.getWidth();
                dimensions[1] = texture.getHeight();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Tests the powers 1 through 1024 against n, starting from 0 as the best guess, and the strict
     * < keeps the smaller power on ties. For example, 768 is 256 away from both 512 and 1024 and
     * gives 512, anything above 1024 gives 1024, and n of 0 or less gives 0.
     */
    private static int closestPowerOfTwo(int n) {
        int closest = 0;
        int count = 1;
        for (int i = 0; i <= 10; i++) {
            if (Math.abs(n - count) < Math.abs(n - closest)) {
                closest = count;
            }

            count *= 2;
        }

        return closest;
    }

    /**
     * True only when both sides are powers of two from 2 to 4096, as n runs 2, 4 and so on up to
     * 4096; a side of 1 or above 4096 fails.
     */
    private static boolean bitmapSanityCheck(Bitmap bitmap) {
        int actualWidth = bitmap.getWidth();
        int actualHeight = bitmap.getHeight();
        boolean widthSieve = false;
        boolean heightSieve = false;
        int n = 2;
        for (int i=0; i<12; i++) {
            if (actualWidth == n) widthSieve = true;
            if (actualHeight == n) heightSieve = true;
            n *= 2;
        }

        return widthSieve && heightSieve;
    }

    /**
     * Scales so the longer side goes to its nearest power of two and the shorter side keeps the
     * aspect before it is snapped too. For 1000 x 600, width becomes 1024 at ratio 1.024, and
     * height 614 snaps to 512, giving 1024 x 512. The input bitmap is recycled, so callers must
     * use only the returned one.
     */
    private static Bitmap forceToSanity(Bitmap bitmap)
    {
        int actualWidth = bitmap.getWidth();
        int actualHeight = bitmap.getHeight();

        int newWidth;
        int newHeight;
        Bitmap oldBitmap = bitmap;

        if (actualWidth > actualHeight) {
            newWidth = closestPowerOfTwo(actualWidth);
            float sizeRatio = (float)newWidth / (float)actualWidth;
            int scaledHeight = (int)((float)actualHeight * sizeRatio);
            newHeight = closestPowerOfTwo(scaledHeight);
        }
        else {
            newHeight = closestPowerOfTwo(actualHeight);
            float sizeRatio = (float)newHeight / (float)actualHeight;
            int scaledWidth = (int)((float)actualWidth * sizeRatio);
            newWidth = closestPowerOfTwo(scaledWidth);
        }

        android.util.Log.v("KF Engine", "  - scaling image to " + newWidth + " x " + newHeight);

        bitmap = Bitmap.createScaledBitmap(oldBitmap, newWidth, newHeight, true);
        oldBitmap.recycle();

        return bitmap;
    }

    /**
     * Checks the same sources loadTextureFromPath would use, in the order drawable, raw, _etc1
     * raw, file path, then private file. The result is false only when path is not in the map and
     * all of these are missing.
     */
    public boolean fileExistsOrIsLoaded(String path)
    {
        boolean exists = true;

        try {
            TextureInfo textureInfo = texIDs.get(path);
            if (textureInfo != null) {
                // the texture is already loaded into opengl texture memory
                return true;
            }
        }
        catch (Exception e) { }

        Resources r = context.getResources();
        int drawableID = r.getIdentifier(path, "drawable", TMPACKAGENAME);
        if (drawableID == 0) {
            int tgaID = r.getIdentifier(path, "raw", TMPACKAGENAME);
            if (tgaID == 0) {
                int etcID = r.getIdentifier(path + "_etc1", "raw", TMPACKAGENAME);
                if (etcID == 0) {
                    File f = new File(path);
                    if (!f.exists()) {
                        // check the app's private files
                        try {
                            FileInputStream fis = context.openFileInput(path);
                            fis.close();
                        }
                        catch (Exception e) {
                            exists = false;
                        }
                    }
                }
            }
        }

        return exists;
    }

    /**
     * First decodes only the bounds, then doubles the sample size until the longer side divided by
     * it is at most 1536, so the full decode works on a smaller image. For 4000 x 3000, 4000 and
     * 2000 exceed 1536 but 1000 does not, so sampleSize is 4 and the bitmap is about 1000 x 750.
     * Returns whatever decodeFile gives, which is null when the file cannot be decoded.
     */
    public static Bitmap getSizedAbitraryBitmap(Context c, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;

        final int MAXIMUM_SIZE_DIMENSION = 1536;

        if (options.outWidth > options.outHeight) {
            while(options.outWidth / sampleSize > MAXIMUM_SIZE_DIMENSION) {
                sampleSize *= 2;
            }
        }
        else {
            while(options.outHeight / sampleSize > MAXIMUM_SIZE_DIMENSION) {
                sampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        return bitmap;
    }

    /**
     * Saves srcFilename as a quality-95 JPEG in private storage under destFilename, after
     * downsampling and forcing power-of-two sides. It then writes destFilename plus _size holding
     * the width, height and ratio measured before forceToSanity, so getImageRatio can report the
     * picture's aspect rather than the stretched texture's.
     */
    public static boolean copyImageToCache(Context context, String srcFilename, String destFilename) {
        android.util.Log.v("KF Engine", "copyImageToCache: " + srcFilename + " --> " + destFilename);
        Bitmap bitmap = getSizedAbitraryBitmap(context, srcFilename);
        if (bitmap == null) {
            android.util.Log.v("KF Engine", "  - bitmap was null!");
            return false;
        }

        int origX = bitmap.getWidth();
        int origY = bitmap.getHeight();
        float origRatio = (float)origX / (float)origY;

        boolean good = bitmapSanityCheck(bitmap);
        if (!good) {
            bitmap = forceToSanity(bitmap);
        }

        try {
            FileOutputStream fos = context.openFileOutput(destFilename, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.close();
            android.util.Log.v("KF Engine", "  - bitmap copied");

            fos = context.openFileOutput(destFilename + SIZE_FILE_SUFFIX, Context.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(fos);

            dos.writeInt(origX);
            dos.writeInt(origY);
            dos.writeFloat(origRatio);
            dos.close();
            android.util.Log.v("KF Engine", "  - bitmap size cached");

            android.util.Log.v("KF Engine", "  - success!");

            bitmap.recycle();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            android.util.Log.v("KF Engine", "  - Failed to copy image!");
            bitmap.recycle();

            return false;
        }
    }

    /**
     * Immutable record of a GL texture name and the width and height of its level-0 image; for the
     * default image these are 8 x 8.
     */
    public final static class TextureInfo {

        private final int glID;
        private final int width;
        private final int height;

        public TextureInfo(int id, int width, int height) {
            glID = id;
            this.width = width;
            this.height = height;
        }

        public int getGLID() {
            return glID;
        }
        public int getWidth() {
            return width;
        }
        public int getHeight() {
            return height;
        }

    }

}
