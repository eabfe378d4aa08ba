/*
 * Turns a per-item key function into one that takes an index: invoke fetches items[index] and
 * returns its key.
 */
package com.obrafen.app

internal class ItemKeyFunction(key: Function1<Any, Any>, items: List<Any>) : Function1<Int, Any?> {
   private final val key: Function1<Any, Any>

   private final val items: List<Any>

   init {
      this.key = key;
      this.items = items;
   }

   override operator fun invoke(index: Int): Any {
      return this.key.invoke(this.items.get(index));
   }
}
