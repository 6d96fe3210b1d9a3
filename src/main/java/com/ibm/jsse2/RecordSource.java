package com.ibm.jsse2;

/**
 * A source of records, handed to the record layer's caller.
 */
interface RecordSource {
}
