package app.pelvarix;

/** The large island: two rows. **/
public class IslandWidgetLarge extends IslandWidget {
    /**
     * Must match the two-row mapping in IslandWidget.refreshAll.
     */
    @Override int rows() {
        return 2;
    }
}
