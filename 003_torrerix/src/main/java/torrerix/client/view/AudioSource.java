/*
 * Pairs raw audio file bytes with the format read from their header.
 */
package torrerix.client.view;

import javax.sound.sampled.AudioFormat;

public class AudioSource {

	public AudioFormat format;
	public byte[] data;
}
