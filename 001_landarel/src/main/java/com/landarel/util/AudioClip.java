/*
 * Sound effects, each naming a file that stream opens from the system class loader's resources.
 */
package com.landarel.util;

import java.io.InputStream;

public enum AudioClip {
	
	BRICK_SMASH("brick-smash.wav"),
	COIN("coin.wav"),
	GAME_OVER("game-over.wav"),
	GHOST("boo.wav"),
	HELLO("hello.wav"),
	HERE_WE_GO("here-we-go.wav"),
	LETS_GO("lets-a-go.wav"),
	MARIO_DEATH("mario-die.wav"),
	SO_LONG_BOWSER("so-long-bowser.wav"),
	TOAD("toad.wav");
	
	private final String name;
	
	private AudioClip(String name) {
		this.name = name;
	}
	
	public InputStream stream() {
		// Returns null when no resource with that name is found.
		return ClassLoader.getSystemResourceAsStream(name);
	}
}
