/*
 * Callbacks for a row, one as a drag begins and one once it ends.
 */
package com.renvodor.renvodor.Utility.touch;

/**
 * A row that shows when it is being dragged.
 */
public interface Highlightable {

    void onItemSelected();

    void onItemCleared();
}
