/*
 * A key function that returns null for every item, whatever is passed in.
 */
package com.alvitor.kontroll

public object ColorPickerNoKey : (Any?) -> Any?
{
   override fun invoke(item : Any?) : Nothing? = null
}
