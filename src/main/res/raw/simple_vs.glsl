// Position through the matrices, texture coordinate passed on.
uniform mat4 uMVP;
attribute vec3 aPosition;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;

void main() {
	vTexCoord = aTexCoord;
	gl_Position = uMVP * vec4(aPosition, 1.0);
}
