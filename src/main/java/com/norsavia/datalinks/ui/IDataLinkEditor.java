package com.norsavia.datalinks.ui;

/**
 * Each editor dialog supplies one callback; a false return means at least one change was not
 * applied.
 */
public interface IDataLinkEditor {

    /**
     * Callback for all DataLink editor dialogs.  This method is called when
     * the user hits "OK" to create or modify a DataLink.  It is responsible
     * for calling all of the methods necessary to apply the user changes to
     * the DataLink.
     *
     * @return True if all the changes were made successfully, or false if there was an error.
     */
    public boolean applyChanges();

}
