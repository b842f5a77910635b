// The step toward the ray origin (uOffset.xy) scaled by the ray length (uOffset.z); it varies
// linearly across the plane, so it is worked out per vertex.
uniform mat4 uMVP;
uniform vec3 uOffset;
attribute vec3 aPosition;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;
varying vec2 vStep;

const float SAMPLES = 16.0;

void main() {
	vTexCoord = aTexCoord;
	vStep = (uOffset.xy - aTexCoord) * uOffset.z / SAMPLES;
	gl_Position = uMVP * vec4(aPosition, 1.0);
}
