/*
 * Builds an Image from two resources: a stream holding a UTF name followed by frame bytes, and a
 * data file found by that name beside it, returning null when the stream resource is missing.
 * Frame bytes 0–7 are patched into the header template. The parts are then joined in order:
 * header, frame bytes 8–11, data file, the fixed transparency table, frame bytes from 12 on, and
 * the end table. The result goes to Image.createImage. The header template is static and rewritten
 * in place on each call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngResource {

	private static final byte pngHeader[] = {
		-119,
		80,
		78,
		71,
		13,
		10,
		26,
		10,
		0,
		0,
		0,
		13,
		73,
		72,
		68,
		82,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		8,
		3,
		0,
		0,
		0
	};

	private static final byte pngEnd[] = {
		0,
		0,
		0,
		0,
		73,
		69,
		78,
		68,
		-82,
		66,
		96,
		-126
	};

	private static final byte pngTransparency[] = {
		0,
		0,
		0,
		1,
		116,
		82,
		78,
		83,
		0,
		64,
		-26,
		-40,
		102
	};

	public static Image loadPng(String pathPng) {
		String filename;
		int directoryLength;
		InputStream input;
		DataInputStream stream;
		byte palette[];
		byte frame[];
		directoryLength = 0;
		filename = pathPng;
		palette = null;
		frame = null;
		try {
			if ((input = "".getClass().getResourceAsStream(pathPng)) == null) {
				return null;
			}
			stream = new DataInputStream(input);
			
			GameCanvas.loadTrace += "1";

			// Counts the characters up to and including the last slash so the palette file is
			// looked up in the same directory, e.g. "/a/b.png" gives directoryLength 3.
			while (filename.indexOf("/") >= 0) {
				int cut	= filename.indexOf("/") + 1;
				filename = filename.substring(cut, filename.length());
				directoryLength += cut;
			}
			GameCanvas.loadTrace += "2";
			// The stream starts with a readUTF string naming the data file, which is read from the
			// pathPng directory with ".d" appended, e.g. "/a/b.png" naming "c" loads "/a/c.d".
			palette = readResource(pathPng.substring(0, directoryLength) + stream.readUTF() + ".d");
			GameCanvas.loadTrace += "3";

			// The frame data is the rest of the stream, read until its end.
			byte[] bufferFrame = new byte[30000];
			ByteArrayOutputStream frameData = new ByteArrayOutputStream();
			for (int lengthFrame; (lengthFrame = stream.read(bufferFrame)) > 0;) {
				frameData.write(bufferFrame, 0, lengthFrame);
			}
			GameCanvas.loadTrace += "a";
			frame = frameData.toByteArray();
			GameCanvas.loadTrace += "b";
			GameCanvas.loadTrace += "c";
			 stream.close();
			GameCanvas.loadTrace += "d";
			 input.close();
			GameCanvas.loadTrace += "e";
	
			GameCanvas.loadTrace += "4";

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Assembles a complete PNG from the header template, the shared data file and the frame bytes
		byte[] tempPng = new byte[pngHeader.length + 4 + palette.length + pngTransparency.length + frame.length - 12 + pngEnd.length];

		// Frame bytes 0–7 replace header positions 16–23, so the frame must hold at least 12
		// bytes; e.g. a 100-byte frame with a 50-byte data file gives 29 + 4 + 50 + 13 + 88 + 12 =
		// 196 bytes in tempPng.
		pngHeader[16] = frame[0];
		pngHeader[17] = frame[1];
		pngHeader[18] = frame[2];
		pngHeader[19] = frame[3];

		pngHeader[20] = frame[4];
		pngHeader[21] = frame[5];
		pngHeader[22] = frame[6];
		pngHeader[23] = frame[7];
		
		System.arraycopy(pngHeader, 0, tempPng, 0, pngHeader.length);

		int offset = 0 + pngHeader.length;

		// Frame bytes 8–11 go right after the header and before the data file, while frame bytes
		// from 12 on follow the transparency table.
		tempPng[offset++] = frame[8];
		tempPng[offset++] = frame[9];
		tempPng[offset++] = frame[10];
		tempPng[offset++] = frame[11];
		
		System.arraycopy(palette, 0, tempPng, offset, palette.length);
		offset += palette.length;
		System.arraycopy(pngTransparency, 0, tempPng, offset, pngTransparency.length);
		offset += pngTransparency.length;
		System.arraycopy(frame, 12, tempPng, offset, frame.length - 12);
		offset += frame.length - 12;
		// offset now equals tempPng.length minus pngEnd.length, so the end table fills the last
		// bytes exactly.
		System.arraycopy(pngEnd, 0, tempPng, offset, pngEnd.length);
		GameCanvas.loadTrace += "5";
		return Image.createImage(tempPng, 0, tempPng.length);
	}

	/**
	 * Reads the whole resource.
	 */
	private static byte[] readResource(String path) {
		try {
					
			InputStream input = "".getClass().getResourceAsStream(path);
			
				byte[] buffer = new byte[ 1000 ];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Reads 1000-byte chunks until read returns -1; any exception, including a missing
				// resource, is printed and yields null.
				for (int bytesRead; (bytesRead = input.read( buffer )) > 0;) {
					out.write( buffer, 0, bytesRead );
				}
				byte data[] = out.toByteArray();
				
				
				input.close();
		
				return data;
		} catch(Exception ex){
			
			ex.printStackTrace();					
			
			return null;
		}
	}
}
