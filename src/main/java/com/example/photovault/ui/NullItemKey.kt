package com.example.photovault.ui

/** Default content type for grid entries: none. */
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returning null puts every entry under the same unspecified content type.
     */
    override fun invoke(item: Any?) = null
}
