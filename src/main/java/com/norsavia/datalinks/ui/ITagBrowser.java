package com.norsavia.datalinks.ui;

import com.norsavia.datalinks.LinkTagInfo;

/**
 * This class is implemented by all of the different ways to browse and select
 * tags.  An implementor will populate a panel and display it to the user in a dialog
 * box with "Ok" and "Cancel" buttons.  If the user chooses "OK", then the getSelectedTags()
 * method should return the user selections.
 */
public interface ITagBrowser {

    /**
     * These are the two codes showDialog() returns. Only APPROVE_OPTION means getSelectedTags()
     * may hold results.
     */
    public static final int APPROVE_OPTION = 1;
    /**
     * After a cancel, callers must still accept either null or an empty array from
     * getSelectedTags().
     */
    public static final int CANCEL_OPTION = 2;

    /**
     * Shows a modal dialog representing the controls of the ITagBrowser class.
     * While the dialog is open, it will set array of tags that were selected by the user.
     *
     * Returns either APPROVE_OPTION or CANCEL_OPTION.
     * The calling class should analyze the return value in order to determine the action taken.
     *
     */
    public int showDialog();
    
    /**
     * Returns an array of LinkTagInfo objects representing the tag
     * selections entered by the user.  This method should only
     * return un-empty results if the user hit "OK" on the ITagBrowser dialog.
     * If the user cancelled, the implementor should return null or an empty array.
     *
     * @return the tags selected by the user, or null if the user cancelled.
     */
    public LinkTagInfo[] getSelectedTags();
    
}
