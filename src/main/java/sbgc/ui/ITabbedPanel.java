package sbgc.ui;

import sbgc.object.BoardParams;

/**
 * A tab of the main window that shows and edits the board's parameters.
 */
public interface ITabbedPanel {
    /** Shows the given parameters. */
    void updateBoardParams(BoardParams params) throws Exception;

    /** Adapts the tab to the connected board's version and features. */
    void updateBoardVerUI();

    /** Stores the tab's values into the given parameters before a write. */
    void applyBoardParams(BoardParams params) throws Exception;
}
