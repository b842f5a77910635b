precision mediump float;
uniform sampler2D uTexture;
varying vec2 vCoord[5];

void main() {
	gl_FragColor = (texture2D(uTexture, vCoord[0]) + texture2D(uTexture, vCoord[4])) * 0.0625
		+ (texture2D(uTexture, vCoord[1]) + texture2D(uTexture, vCoord[3])) * 0.25
		+ texture2D(uTexture, vCoord[2]) * 0.375;
}
