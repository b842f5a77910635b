// Seven samples along vStep, weighted toward the centre.
precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTexCoord;
varying vec2 vStep;

void main() {
	vec4 sum = texture2D(uTexture, vTexCoord) * 0.25;
	sum += (texture2D(uTexture, vTexCoord - vStep) + texture2D(uTexture, vTexCoord + vStep)) * 0.2;
	sum += (texture2D(uTexture, vTexCoord - 2.0 * vStep) + texture2D(uTexture, vTexCoord + 2.0 * vStep)) * 0.1;
	sum += (texture2D(uTexture, vTexCoord - 3.0 * vStep) + texture2D(uTexture, vTexCoord + 3.0 * vStep)) * 0.075;
	gl_FragColor = sum;
}
