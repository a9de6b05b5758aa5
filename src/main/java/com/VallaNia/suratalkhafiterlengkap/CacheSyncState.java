package com.VallaNia.suratalkhafiterlengkap;

/**
 * A field type only: Audio150456 declares a field of this type and sets it to null. It holds
 * nothing.
 */
final class CacheSyncState {
}
