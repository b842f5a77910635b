// Terrain blended between two animation frames; shape and noise coordinates for the occluders.
uniform mat4 uMVP;
uniform float uBlend;
uniform vec3 uOffset;
uniform vec3 uDirection;
attribute vec3 aPosition;
attribute vec3 aPositionBlend;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;
varying vec2 vNoiseCoord;
varying float vFacing;

void main() {
	vec3 position = mix(aPosition, aPositionBlend, uBlend);
	vTexCoord = aTexCoord;
	vNoiseCoord = aTexCoord * 0.125 + uOffset.xy;
	// Wave crests that rise toward the light let more of it through.
	vFacing = clamp(0.5 + position.z * dot(uDirection, vec3(0.0, 0.0, 1.0)), 0.0, 1.0);
	gl_Position = uMVP * vec4(position, 1.0);
}
