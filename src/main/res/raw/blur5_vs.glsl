// Five sample coordinates along uStep, worked out per vertex.
uniform mat4 uMVP;
uniform vec3 uStep;
attribute vec3 aPosition;
attribute vec2 aTexCoord;
varying vec2 vCoord[5];

void main() {
	for (int i = 0; i < 5; i++) {
		vCoord[i] = aTexCoord + float(i - 2) * uStep.xy;
	}
	gl_Position = uMVP * vec4(aPosition, 1.0);
}
