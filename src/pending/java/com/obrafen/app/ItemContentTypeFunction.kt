/*
 * Turns a per-item contentType function into one that takes an index by first looking up that item
 * in items.
 */
package com.obrafen.app

internal class ItemContentTypeFunction(contentType: Function1<Any, Any>, items: List<Any>) : Function1<Int, Any?> {
   private final val contentType: Function1<Any, Any>

   private final val items: List<Any>

   init {
      this.contentType = contentType;
      this.items = items;
   }

   override operator fun invoke(index: Int): Any {
      // Per the List contract, an index outside 0 until items.size throws.
      return this.contentType.invoke(this.items.get(index));
   }
}
