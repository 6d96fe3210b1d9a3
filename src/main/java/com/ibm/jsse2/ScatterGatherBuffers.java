package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class ScatterGatherBuffers {
    private static String[] strings;

    ByteBuffer _single;
    ByteBuffer[] _buffers;
    private int _offset;
    private int _length;
    private int _singleStartPosition;
    private int _singleStartLimit;
    private int[] _startPositions;
    private int[] _startLimits;
    private int _totalRemaining = 0;
    private boolean _gathering;

    static {
        String[] decoded = new String[3];
        decoded[0] = decode("_FC~To\u0013Jj\u0011\u007fFC~To\u0013DjC|J\u0005qB=]Pt]");
        decoded[1] = decode("@\u0013Lk\u0011sFIt");
        decoded[2] = decode("_FC~To\u0013~");
        strings = decoded;
    }

    ScatterGatherBuffers(ByteBuffer[] byteBufferArray, int offset, int length, ByteBuffer singleBuffer) {
        _gathering = true;
        initialize(singleBuffer, byteBufferArray, offset, length);
    }

    ScatterGatherBuffers(ByteBuffer singleBuffer, ByteBuffer[] byteBufferArray, int offset, int length) {
        _gathering = false;
        initialize(singleBuffer, byteBufferArray, offset, length);
    }

    private void initialize(ByteBuffer singleBuffer, ByteBuffer[] byteBufferArray, int offset, int length) {
        if (singleBuffer == null || byteBufferArray == null) {
            throw new IllegalArgumentException(strings[0]);
        }

        if (offset < 0 || length < 0 || offset > (byteBufferArray.length - length)) {
            throw new IndexOutOfBoundsException();
        }

        if (_gathering && singleBuffer.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }

        _singleStartPosition = singleBuffer.position();
        _singleStartLimit = singleBuffer.limit();

        _startPositions = new int[byteBufferArray.length];
        _startLimits = new int[byteBufferArray.length];

        for (int i = offset; i < offset+length; ++i) {
            if (byteBufferArray[i] == null) {
                throw new IllegalArgumentException(strings[2] + i + strings[1]);
            }

            if (!_gathering && byteBufferArray[i].isReadOnly()) {
                throw new ReadOnlyBufferException();
            }

            _totalRemaining += byteBufferArray[i].remaining();
            _startPositions[i] = byteBufferArray[i].position();
            _startLimits[i] = byteBufferArray[i].limit();
        }

        _single = singleBuffer;
        _buffers = byteBufferArray;
        _offset = offset;
        _length = length;
    }


    void gather(int len) {
        int remaining = len;

        for (int i = _offset; i < _offset+_length && remaining > 0; ++i) {
            int bytesToCopy = Math.min(_buffers[i].remaining(), remaining);

            _buffers[i].limit(_buffers[i].position() + bytesToCopy);

            _single.put(_buffers[i]);

            remaining -= bytesToCopy;
        }
    }

    void scatter(ByteBuffer inBuf) {
        int remaining = inBuf.remaining();

        for (int i = _offset; i < _offset+_length && remaining > 0; ++i) {
            int bytesToCopy = Math.min(_buffers[i].remaining(), remaining);

            inBuf.limit(inBuf.position() + bytesToCopy);

            _buffers[i].put(inBuf);

            remaining -= bytesToCopy;
        }

        assert inBuf.remaining() == 0;
    }

    int getTotalRemaining() {
        return _totalRemaining;
    }

    int getBytesGathered() {
        return _single.position() - _singleStartPosition;
    }

    int getBytesConsumed() {
        int consumed = 0;
        for (int i = _offset; i < _offset+_length; ++i) {
            consumed += _buffers[i].position() - _startPositions[i];
        }
        return consumed;
    }

    void resetPositions() {
        _single.position(_singleStartPosition);
        for (int i = _offset; i < _offset+_length; ++i) {
            _buffers[i].position(_startPositions[i]);
        }
    }

    void resetLimits() {
        _single.limit(_singleStartLimit);
        for (int i = _offset; i < _offset+_length; ++i) {
            _buffers[i].limit(_startLimits[i]);
        }
    }

    // Unmasks a string table entry with a five-value rotating key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars).intern();
    }
}
