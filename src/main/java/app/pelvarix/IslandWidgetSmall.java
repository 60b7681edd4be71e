package app.pelvarix;

/** The small island: one row, pill-shaped. */
public class IslandWidgetSmall extends IslandWidget {
    /**
     * Must match refreshAll's one-row mapping. One row selects the pill background.
     */
    @Override int rows() {
        return 1;
    }
}
