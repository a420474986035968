package com.sellalix.deseo.internal.quantum;

/** A quantum whose data is stored in disk. */
public interface DiskQuantum extends Quantum {

    /** Returns the size of this quantum when it is stored on the disk. */
    int sizeInDisk();
}
