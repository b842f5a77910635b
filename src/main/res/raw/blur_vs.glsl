// Texture coordinate with one sample step (uStep) either side, for a blur along uStep.
uniform mat4 uMVP;
uniform vec3 uStep;
attribute vec3 aPosition;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;
varying vec2 vStep;

void main() {
	vTexCoord = aTexCoord;
	vStep = uStep.xy;
	gl_Position = uMVP * vec4(aPosition, 1.0);
}
