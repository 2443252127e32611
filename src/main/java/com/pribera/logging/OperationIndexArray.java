package com.pribera.logging;

import java.util.Arrays;

/**
 * A growable list of int indexes into the Operations cache, kept in ascending order.
 */
class OperationIndexArray {
    private int[] _values = new int[8];
    private int _size;

    /**
     * Inserts the value after every smaller or equal one. Live operations arrive in order and
     * are appended; a file read out of order inserts earlier.
     */
    void add(int value) {
        if (_size == _values.length) {
            _values = Arrays.copyOf(_values, _size * 2);
        }
        int pos = _size;
        while (pos > 0 && _values[pos - 1] > value) {
            pos--;
        }
        System.arraycopy(_values, pos, _values, pos + 1, _size - pos);
        _values[pos] = value;
        _size++;
    }

    int get(int pos) {
        if (pos >= _size) {
            throw new IndexOutOfBoundsException(pos + " >= " + _size);
        }
        return _values[pos];
    }

    void set(int pos, int value) {
        if (pos >= _size) {
            throw new IndexOutOfBoundsException(pos + " >= " + _size);
        }
        _values[pos] = value;
    }

    int size() {
        return _size;
    }

    boolean isEmpty() {
        return _size == 0;
    }

    void clear() {
        _size = 0;
    }

    void remove(int pos) {
        System.arraycopy(_values, pos + 1, _values, pos, _size - pos - 1);
        _size--;
    }

    /**
     * As Arrays.binarySearch: the position of the value, or -(insertion point) - 1. For a list
     * that holds each value once.
     */
    int binarySearch(int value) {
        return Arrays.binarySearch(_values, 0, _size, value);
    }

    /**
     * Returns the highest position holding the value, or -1. While a file loads, renumbering
     * briefly leaves a value twice, and the later one is the one still to be moved up.
     */
    int search(int value) {
        for (int pos = _size - 1; pos >= 0; pos--) {
            if (_values[pos] == value) {
                return pos;
            }
        }
        return -1;
    }
}
