// Stand-in for PhotoPicker's Load (cc.dagger.photopicker, not served by the registry): the
// picker's list settings (camera tile, file filter, grid columns), then single or multi choice.
package cc.dagger.photopicker.picker;

public class Load {

    boolean showCamera = true;
    PhotoFilter filter = PhotoFilter.build();
    int gridColumns = 3;

    public Load showCamera(boolean show) {
        showCamera = show;
        return this;
    }

    public Load filter(PhotoFilter filter) {
        if (filter != null) {
            this.filter = filter;
        }
        return this;
    }

    public Load gridColumns(int columns) {
        gridColumns = columns;
        return this;
    }

    /** Several photos, up to maxPickSize, confirmed with the done button. */
    public PhotoSelectBuilder multi() {
        return new PhotoSelectBuilder(this, true);
    }

    /** One photo: a tap on it returns it. */
    public PhotoSelectBuilder single() {
        return new PhotoSelectBuilder(this, false);
    }
}
