// Light (uColor2) shows through the shapes where the moving noise opens them; elsewhere the
// background colour (uColor) occludes it.
precision mediump float;
uniform sampler2D uTexture;
uniform sampler2D uNoise;
uniform vec4 uColor;
uniform vec4 uColor2;
varying vec2 vTexCoord;
varying vec2 vNoiseCoord;
varying float vFacing;

void main() {
	float shape = texture2D(uTexture, vTexCoord).r;
	float open = shape * texture2D(uNoise, vNoiseCoord).g * vFacing;
	gl_FragColor = mix(uColor, uColor2, open);
}
