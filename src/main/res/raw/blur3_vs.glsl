// Three sample coordinates along uStep, worked out per vertex.
uniform mat4 uMVP;
uniform vec3 uStep;
attribute vec3 aPosition;
attribute vec2 aTexCoord;
varying vec2 vCoord[3];

void main() {
	vCoord[0] = aTexCoord - uStep.xy;
	vCoord[1] = aTexCoord;
	vCoord[2] = aTexCoord + uStep.xy;
	gl_Position = uMVP * vec4(aPosition, 1.0);
}
