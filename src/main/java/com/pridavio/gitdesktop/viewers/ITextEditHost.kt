package com.pridavio.gitdesktop.viewers

/**
 * Interface of Note Editor' host
 */
interface ITextEditHost {

    /**
     * Notify host on text change
     */
    fun onTextChanged()

}
