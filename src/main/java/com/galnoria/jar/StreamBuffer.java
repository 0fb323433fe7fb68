package com.galnoria.jar;

/**
 * A data structure that maps presentation timestamps (pts) to
 * bytes in Elementary Stream.
 */
final class StreamBuffer {
    // presentation timestamp
    public long timestamp;
    public int length;
	public byte[] data;
	final GALNORIA owner;
	StreamBuffer(GALNORIA parent) {
		owner = parent;
		this.length = 0;
		data = new byte[1000000]; 
	}
}
