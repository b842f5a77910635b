// Fallback for a program whose own shaders failed: plain magenta, so it shows.
precision mediump float;

void main() {
	gl_FragColor = vec4(1.0, 0.0, 1.0, 1.0);
}
