/*
 * Orders transactions by ascending total response size, using getTotalResponseSize on each.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Comparator;

final class TransactionSizeComparator implements Comparator
{
    private static int compareBySize(Transaction t1, Transaction t2)
    {
        long n1 = t1.getTotalResponseSize();
        long n2 = t2.getTotalResponseSize();

        if (n1 < n2)
        {
            return -1; 
        }
        else if (n1 > n2)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public final int compare(Object o1, Object o2)
    {
        // Arguments that are not Transactions throw ClassCastException. Sizes 100 and 40 give 1,
        // and equal sizes give 0. Comparing instead of subtracting keeps large sizes from
        // overflowing an int.
        Transaction t1 = (Transaction)o1;
        Transaction t2 = (Transaction)o2;
        long n1 = t1.getTotalResponseSize();
        long n2 = t2.getTotalResponseSize();

        if (n1 < n2)
        {
            return -1; 
        }
        else if (n1 > n2)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }
}
