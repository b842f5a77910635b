// Adds the traced rays (uTexture) onto the base scene (uScene).
precision mediump float;
uniform sampler2D uTexture;
uniform sampler2D uScene;
varying vec2 vTexCoord;

void main() {
	gl_FragColor = texture2D(uScene, vTexCoord) + texture2D(uTexture, vTexCoord);
}
