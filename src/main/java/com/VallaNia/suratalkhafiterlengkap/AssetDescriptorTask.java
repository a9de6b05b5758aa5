package com.VallaNia.suratalkhafiterlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags through its AssetFileDescriptor, which it closes.
 */
public class AssetDescriptorTask extends TrackInfoTask.AudioTask<AssetFileDescriptor> {

	public AssetDescriptorTask(AudioTaskHandler handler) {
		super(handler);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());

		} finally {
			// The retriever no longer needs the descriptor once setDataSource returns.
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
