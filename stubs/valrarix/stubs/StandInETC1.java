package valrarix.stubs;

import android.opengl.ETC1;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the platform's native ETC1 codec: reads the PKM header ("PKM 10", format 0, the
 * padded and the real size, big-endian) so that ETC1Util can load a .pkm file. Decoding stays a
 * no-op, as the stand-in GL shows no pixels.
 */
@Implements(ETC1.class)
public class StandInETC1 {
	
	private static int field( Buffer header, int offset ) {
		ByteBuffer b = (ByteBuffer) header;
		return (b.get( offset ) & 0xFF) << 8 | (b.get( offset + 1 ) & 0xFF);
	}
	
	@Implementation
	protected static boolean isValid( Buffer header ) {
		ByteBuffer b = (ByteBuffer) header;
		byte[] magic = "PKM 10".getBytes();
		for ( int i = 0; i < magic.length; ++i ) {
			if ( b.get( i ) != magic[ i ] ) {
				return false;
			}
		}
		int width = getWidth( header );
		int height = getHeight( header );
		return field( header, 6 ) == 0 && field( header, 8 ) == ((width + 3) & ~3) && field( header, 10 ) == ((height + 3) & ~3);
	}
	
	@Implementation
	protected static int getWidth( Buffer header ) {
		return field( header, 12 );
	}
	
	@Implementation
	protected static int getHeight( Buffer header ) {
		return field( header, 14 );
	}
	
	@Implementation
	protected static int getEncodedDataSize( int width, int height ) {
		return ((width + 3) / 4) * ((height + 3) / 4) * 8;
	}
}
