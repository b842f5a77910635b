// Light scattering: sums the occlusion image along vStep toward the ray origin, fading with
// distance; uAmount is the brightness, uColor the ray colour.
precision mediump float;
uniform sampler2D uTexture;
uniform float uAmount;
uniform vec4 uColor;
varying vec2 vTexCoord;
varying vec2 vStep;

const int SAMPLES = 16;

void main() {
	vec2 coord = vTexCoord;
	float decay = 1.0;
	vec3 sum = vec3(0.0);
	for (int i = 0; i < SAMPLES; i++) {
		sum += texture2D(uTexture, coord).rgb * decay;
		decay *= 0.9;
		coord += vStep;
	}
	gl_FragColor = vec4(sum * uColor.rgb * uAmount / float(SAMPLES), 1.0);
}
