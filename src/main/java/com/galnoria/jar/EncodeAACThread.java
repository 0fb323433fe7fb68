package com.galnoria.jar;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Pulls audio pages from the owner's buffer, encodes them with MediaCodec, adds ADTS headers and
 * writes them out as transport stream packets.
 */
final class EncodeAACThread extends Thread{
	final GALNORIA owner;
	EncodeAACThread(GALNORIA parent) {
		owner = parent;
	}	
	
	@Override
	public final void run() {
		int audio_cnt = 0;
		int sample_rate = 0;
		int sample_count = 1;
		long pts = 0;
		
		byte[] pcm_page = new byte[GALNORIA.BUF_PAGE_SIZE];
		byte[] adts_frame = new byte[1024];		
		byte[] pes_packet = new byte[1024];			
		
		int new_rate = 0;
		boolean interrupted = false;
		do{
			
			// Polls every 10 ms until the device reports a positive sample rate; an interrupt here
			// ends the thread.
			while((sample_rate = owner.OEMSDK_get_audiosamplerate(owner.sensorType,owner.inputSource)) <= 0){					
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
			
			if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", " Encode AAC : "+sample_rate+"hz");
			try {
				owner.createAudioEncoder(sample_rate);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			owner.encoder.start();
			ByteBuffer[] inputBuffers = owner.encoder.getInputBuffers();
			ByteBuffer[] outputBuffers = owner.encoder.getOutputBuffers();
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			ByteBuffer inputBuffer;
			ByteBuffer outputBuffer;
			
			while(owner.capturing){					
							
				//=============================		  
				synchronized (owner.AUDIO_BUF_LOCK) {	   			
					// Less than one page buffered: sets encoderWaiting and waits for a notify on the
					// same lock. If interrupted, the encoder is torn down and no further pages are
					// copied.
					if(owner.audioBufFill < owner.BUF_PAGE_SIZE){
							owner.encoderWaiting = true;	
							try {
								owner.AUDIO_BUF_LOCK.wait();
							} catch (InterruptedException e1) {
								interrupted = true;
								if(owner.encoder!=null){
							    	if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", "thread_interrupt : encoder.stop...");
									owner.encoder.stop();
									owner.encoder.release();
									owner.release_codec();
								}
								e1.printStackTrace();
							}
					}
					owner.encoderWaiting = false;
					//=============================
					synchronized (owner.CONFIG_LOCK) {
						// A positive rate that differs from the current one is latched into
						// new_rate, so a later reading of zero keeps the last known change.
						if((owner.audioSampleRate != sample_rate)&&(owner.audioSampleRate > 0)) {
							new_rate = owner.audioSampleRate;	
						}	
					}
				
					// sample rate changed: restart the encoder with the new rate
					if((new_rate != sample_rate)&&(new_rate > 0)){
						if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", "Encode AAC : "+sample_rate+"hz ---> "+new_rate+"hz +++");
						sample_rate = new_rate;
						if(owner.encoder!=null){
							owner.encoder.stop();
							owner.encoder.release();
							owner.release_codec();
							try {
								owner.createAudioEncoder(sample_rate);
							} catch (IOException e) {
								e.printStackTrace();
								return;
							}
							
							owner.encoder.start();
							inputBuffers = owner.encoder.getInputBuffers();
							outputBuffers = owner.encoder.getOutputBuffers();
							if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", "encoder restart...");
						}							
						if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", "Encode AAC : "+sample_rate+"hz ---> "+owner.audioSampleRate+"hz ---");
						
						// Skips this pass so the page is copied only after the encoder runs at the
						// new rate.
						continue;
					}
					
					// Takes a page only after the previous one was queued (audio_cnt back to 0) and
					// while a whole page is buffered (a stop may have emptied it since the notify),
					// then shifts the remaining bytes to the front.
					if((!interrupted)&&(audio_cnt == 0)&&(owner.audioBufFill >= owner.BUF_PAGE_SIZE)){	
						System.arraycopy(owner.audioBuf, 0, pcm_page, 0, owner.BUF_PAGE_SIZE);
						owner.audioBufFill -= owner.BUF_PAGE_SIZE;
						audio_cnt = owner.BUF_PAGE_SIZE;
						System.arraycopy(owner.audioBuf, owner.BUF_PAGE_SIZE, owner.audioBuf, 0, owner.audioBufFill);					
						
						if(owner.audioPtsDrift < owner.AAC_FRAME_DURATION){
							
							if(sample_rate == 44100) {								
								// every fifth step advances by 2089 instead of 2090
								if(sample_count%5 == 0){
									owner.aacPts += 2089;	
									sample_count = 0;
								}else{
									owner.aacPts += 2090;
								}	
								
								sample_count += 1;
								
							} 
							else {														
								owner.aacPts += owner.AAC_FRAME_DURATION;							
							}
							pts = owner.aacPts;
						}
						else{
							// Once the drift reaches a whole AAC frame, it is reduced by one and pts
							// set to -1, so this page's encoded output is not written.
							owner.audioPtsDrift -= owner.AAC_FRAME_DURATION;
							pts = -1;
						}
					}
					
				}
				//=============================
				if((owner.tsReadStarted)&&(audio_cnt == owner.BUF_PAGE_SIZE)){
					inputBuffer = null;
					outputBuffer = null;			
			  	    // Timeout -1 blocks until an input buffer is free.
			  	    int inputBufferIndex = owner.encoder.dequeueInputBuffer(-1);
			        if (inputBufferIndex >= 0) {
			        	inputBuffer = inputBuffers[inputBufferIndex];
			        	inputBuffer.clear();		
			            inputBuffer.put(pcm_page, 0, owner.BUF_PAGE_SIZE);
			            owner.encoder.queueInputBuffer(inputBufferIndex, 0, owner.BUF_PAGE_SIZE,pts, 0);               
			            audio_cnt = 0;
			        }
			        //=============================
			        
			        
			        int outputBufferIndex = owner.encoder.dequeueOutputBuffer(bufferInfo, -1);
			        switch (outputBufferIndex) 
			        {
				        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				        	if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", "encoder : New format ");
				            break;
				        case MediaCodec.INFO_TRY_AGAIN_LATER:
				        	if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", "encoder : dequeueOutputBuffer timed out!");
				            break;
				        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				        	if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", "encoder : INFO_OUTPUT_BUFFERS_CHANGED");
				            outputBuffers = owner.encoder.getOutputBuffers();
				            break;
				        default:
				        	
				            outputBuffer = outputBuffers[outputBufferIndex];				            
			        		//===== add adts header
			        		GALNORIA.writeAdtsHeader(sample_rate,adts_frame, bufferInfo.size);
			        		// The encoded frame goes after the 7-byte ADTS header, so it must fit
			        		// in 1017 bytes of adts_frame.
			        		outputBuffer.get(adts_frame, 7, bufferInfo.size);
			        		
			        		int audio_total = bufferInfo.size+7;
			        		int offset = 0;
			        		// pts of 0 or -1 means no valid timestamp, so the frame is encoded but
			        		// dropped.
			        		if((pts!=-1)&&(pts!=0)){
			        			offset = GALNORIA.writePesPacket(
										pes_packet,
										adts_frame,
										audio_total,
										pts);
			        			
			        			owner.writeTsPackets(pes_packet, offset);											
							}
			        		
			        		//===== 
			        		
				            outputBuffers[outputBufferIndex].clear();
				            owner.encoder.releaseOutputBuffer(outputBufferIndex, false);
					        break;
				        }
			        //=============================		        	        
		        }
					        	
			}
				
		}while(false);
		//=====
		if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", "EncodeAACThread , clean memory");
	}
}
