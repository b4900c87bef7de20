/*
 * Names the one way the screens' player plays sounds: streaming.
 */
package com.brameno.mobilelegendsoundboard;

/**
 * How the screens' player plays its sounds. Every PLAYER_TYPE extra is the int 0, so STREAM comes
 * first.
 */
public enum PlayerType {
	STREAM
}
