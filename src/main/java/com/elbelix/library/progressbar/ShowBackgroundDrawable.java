package com.elbelix.library.progressbar;

/**
 * Lets a progress drawable's indicator background be switched on or off.
 */
public interface ShowBackgroundDrawable {

    /**
     * Returns true if the progress bar will show its background.
     *
     * @return True if the progress bar will show its background.
     */
    public boolean getShowBackground();

    /**
     * Sets whether the progress bar indicator's background will be shown.
     *
     * @param showBackground True to show an indicator background.
     */
    public void setShowBackground(boolean showBackground);
}
