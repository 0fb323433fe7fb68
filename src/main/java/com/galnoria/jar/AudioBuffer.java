/*
 * Pairs a timestamp with a fixed 1920-byte data array and a length that starts at zero.
 */
package com.galnoria.jar;

final class AudioBuffer{
	public long timestamp;
    public int length;
	public byte[] data;
	final GALNORIA owner;
	AudioBuffer(GALNORIA parent) {
		owner = parent;		
		this.length = 0;
		data = new byte[1920];			
	}
}
