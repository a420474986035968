package galtavo.util;

/**
 * Sortable interface with weakly dependent methods from sorting algorithms.
 */
public 
interface OpaqueSortable
{

    /**
     * Sorting works through indexes alone: compare orders the elements at i and j, and swap
     * exchanges them.
     */
    int
    compare(int i, int j);


    void
    swap(int i, int j);
}
