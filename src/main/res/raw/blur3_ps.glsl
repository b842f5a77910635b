precision mediump float;
uniform sampler2D uTexture;
varying vec2 vCoord[3];

void main() {
	gl_FragColor = texture2D(uTexture, vCoord[0]) * 0.25 + texture2D(uTexture, vCoord[1]) * 0.5
		+ texture2D(uTexture, vCoord[2]) * 0.25;
}
