package com.VallaNia.suratalkhafiterlengkap;

/**
 * Whether remote tracks play while they load or after they are downloaded.
 */
enum StreamType {
	STREAM, DOWNLOAD
}
