package valrarix._engine20;

/**
 * The engine's name for android.opengl.ETC1Util: ETC1Texture, createTexture and loadTexture are
 * the platform's.
 */
public class ETC1Util extends android.opengl.ETC1Util {
}
