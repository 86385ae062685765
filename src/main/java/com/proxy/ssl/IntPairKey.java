/*
 * Immutable pair of ints usable as a hash key; two keys are equal only when both values match in
 * the same order.
 */
package com.proxy.ssl;

final class IntPairKey
{
   private final int first, second;

   public IntPairKey(int first, int second)
   {
      this.first = first;
      this.second = second;
   }

   @Override
   public final int hashCode()
   {
      // For example, (1,2) hashes to 31*(31+1)+2 = 994, while (2,1) gives 1024.
      int hash = 1;
      hash = 31 * hash + this.first;
      hash = 31 * hash + this.second;
      return hash;
   }

   @Override
   public final boolean equals(Object obj)
   {
      if (obj instanceof IntPairKey)
      {
         return first == ((IntPairKey)obj).first && second == ((IntPairKey)obj).second;
      }
      else
      {
         return false;
      }
   }
}
