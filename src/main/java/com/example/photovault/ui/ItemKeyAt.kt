package com.example.photovault.ui

/** Key of the entry at [index]. */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * key receives the element, not the index; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
