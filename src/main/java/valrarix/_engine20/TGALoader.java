package valrarix._engine20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads Truevision TGA images: true-colour (24 or 32 bits) and greyscale (8 bits), uncompressed or
 * run-length encoded. Pixels come out RGB(A) or grey, top row first, as the bitmaps are uploaded.
 */
public class TGALoader {
	
	public static class TGA {
		public int width;
		public int height;
		public int bpp;
		public ByteBuffer imageData;
	}
	
	public TGA loadTGA( InputStream is ) throws IOException {
		DataInputStream in = new DataInputStream( is );
		byte[] header = new byte[ 18 ];
		in.readFully( header );
		int idLength = header[ 0 ] & 0xFF;
		int colorMapType = header[ 1 ] & 0xFF;
		int type = header[ 2 ] & 0xFF;
		
		TGA tga = new TGA();
		tga.width = (header[ 12 ] & 0xFF) | (header[ 13 ] & 0xFF) << 8;
		tga.height = (header[ 14 ] & 0xFF) | (header[ 15 ] & 0xFF) << 8;
		tga.bpp = header[ 16 ] & 0xFF;
		boolean topFirst = (header[ 17 ] & 0x20) != 0;
		boolean grey = type == 3 || type == 11;
		if ( colorMapType != 0 || !(type == 2 || type == 3 || type == 10 || type == 11)
				|| (grey ? tga.bpp != 8 : tga.bpp != 24 && tga.bpp != 32) ) {
			throw new IOException( "Unsupported TGA: type " + type + ", " + tga.bpp + " bits" );
		}
		in.skipBytes( idLength );
		
		int pixelBytes = tga.bpp / 8;
		byte[] data = new byte[ tga.width * tga.height * pixelBytes ];
		if ( type < 8 ) {
			in.readFully( data );
		} else {
			// Each packet: a count byte, then one pixel repeated (high bit set) or count raw pixels.
			for ( int pos = 0; pos < data.length; ) {
				int packet = in.readUnsignedByte();
				int count = (packet & 0x7F) + 1;
				if ( (packet & 0x80) != 0 ) {
					in.readFully( data, pos, pixelBytes );
					for ( int i = 1; i < count; ++i ) {
						System.arraycopy( data, pos, data, pos + i * pixelBytes, pixelBytes );
					}
				} else {
					in.readFully( data, pos, count * pixelBytes );
				}
				pos += count * pixelBytes;
			}
		}
		
		tga.imageData = ByteBuffer.allocateDirect( data.length ).order( ByteOrder.nativeOrder() );
		int rowBytes = tga.width * pixelBytes;
		for ( int row = 0; row < tga.height; ++row ) {
			int src = (topFirst ? row : tga.height - 1 - row) * rowBytes;
			for ( int i = src; i < src + rowBytes; i += pixelBytes ) {
				// Stored BGR(A): swap blue and red.
				if ( !grey ) {
					byte b = data[ i ];
					data[ i ] = data[ i + 2 ];
					data[ i + 2 ] = b;
				}
			}
			tga.imageData.put( data, src, rowBytes );
		}
		((Buffer) tga.imageData).position( 0 );
		return tga;
	}
}
