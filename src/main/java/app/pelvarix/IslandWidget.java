package app.pelvarix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Island-style agents widget: shows a flipper of busy agents while any turn is
 * in progress, and an idle strip otherwise.
 *
 * The flipper rows come from {@link IslandService}. Small has one row, Large two.
 */
public abstract class IslandWidget extends AppWidgetProvider {
    /** Share of the row height used for the corner radius. */
    private static final float AVATAR_RADIUS = .30f;
    /** Ring width in dp. */
    private static final float RING = 4f;
    /**
     * Gap in dp between the two Large rows. It is counted twice, so one row loses 8 dp to it.
     */
    private static final float LINE_PAD_2 = 4f;
    /** Padding in dp. */
    private static final float PAD = 6f;

    /** Number of rows passed to IslandService. **/
    static final String EXTRA_ROWS = "pelvarix.rows";
    private static final String PREFS = "pelvarix.island";
    /**
     * The providers refreshAll walks. A new size must be added here and to the row mapping.
     */
    private static final Class<?>[] SIZES = {IslandWidgetSmall.class, IslandWidgetLarge.class};

    /** Small=1 row; Large=2 rows. */
    abstract int rows();

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        boolean busy = !Agents.activity(context).isEmpty();
        for (int id : ids) draw(context, manager, id, rows(), busy);
        manager.notifyAppWidgetViewDataChanged(ids, R.id.island_flipper);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id,
                                          Bundle newOptions) {
        // Redraw on resize so the corner radius follows the new height
        draw(context, manager, id, rows(), !Agents.activity(context).isEmpty());
        manager.notifyAppWidgetViewDataChanged(id, R.id.island_flipper);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        SharedPreferences.Editor ed = prefs(context).edit();
        // Drops the stored busy flag so deleted ids leave no entries behind.
        for (int id : ids) ed.remove(busyKey(id));
        ed.apply();
    }

    /** Called after agent activity changes. */
    static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        boolean busy = !Agents.activity(context).isEmpty();
        for (Class<?> cls : SIZES) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, cls));
            if (ids.length == 0) continue;
            // Static code can't call rows(), so the row count is mapped from the class. It must
            // match IslandWidgetLarge and IslandWidgetSmall.
            int rows = cls == IslandWidgetLarge.class ? 2 : 1;
            for (int id : ids) {
                // Only redraw when the busy/idle state changed
                if (!prefs(context).contains(busyKey(id))
                        || prefs(context).getBoolean(busyKey(id), false) != busy) {
                    draw(context, manager, id, rows, busy);
                }
            }
            // Called for every id, including ones not redrawn, so the flipper rows still pick up
            // new activity.
            manager.notifyAppWidgetViewDataChanged(ids, R.id.island_flipper);
        }
    }

    private static void draw(Context context, AppWidgetManager manager, int id, int rows,
                             boolean busy) {

        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_island);

        // Android 12+ clips to an outline radius; older versions use fixed backgrounds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            v.setInt(R.id.island_root, "setBackgroundResource", R.drawable.island_bg_clip);
            v.setViewOutlinePreferredRadius(R.id.island_root, cornerRadius(context, manager, id,
                    rows), TypedValue.COMPLEX_UNIT_DIP);
        } else {

            v.setInt(R.id.island_root, "setBackgroundResource", rows == 1
                    ? R.drawable.island_bg_pill : R.drawable.island_bg);
        }

        // Exactly one of the flipper and the idle strip is visible at a time.
        v.setViewVisibility(R.id.island_flipper, busy ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.island_idle, busy ? View.GONE : View.VISIBLE);

        // Unique data per id + rows so each widget gets its own adapter
        Intent service = new Intent(context, IslandService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(EXTRA_ROWS, rows)
                .setData(Uri.parse("pelvarix-island://" + id + "/" + rows));
        v.setRemoteAdapter(R.id.island_flipper, service);
        v.setPendingIntentTemplate(R.id.island_flipper, template(context, id));

        // The idle strip always opens the home page.
        v.setOnClickPendingIntent(R.id.island_idle,
                AgentWidget.openHref(context, 100_000 + id, "#/"));

        manager.updateAppWidget(id, v);
        // Stored after the update so refreshAll can skip unchanged widgets. onDeleted removes the
        // key again.
        prefs(context).edit().putBoolean(busyKey(id), busy).apply();
    }

    /**
     * Corner radius in dp, derived from the widget height and row count.
     * Falls back to a default height when none is reported.
     */
    static float cornerRadius(Context context, AppWidgetManager manager, int id, int rows) {
        Bundle opt = manager.getAppWidgetOptions(id);
        // The launcher reports a height range. Portrait uses the max height and landscape the min,
        // which is the height actually shown in each orientation.
        int heightPx = opt.getInt(context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE
                ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        // The reported value is used directly as dp. When none is reported (0), Small assumes 72
        // and Large 160.
        float hDp = heightPx > 0 ? heightPx : (rows == 1 ? 72f : 160f);
        float gap = rows == 2 ? LINE_PAD_2 * 2 : 0f;
        // Example, Small with no reported height: (72 - 12) / 1 - 0 - 8 = 52, so the radius is 6 +
        // 4 + 0.30 * 52 = 25.6 dp. Large at 160: (160 - 12) / 2 - 8 - 8 = 58, so the radius is
        // 27.4 dp. The 16 dp floor keeps very short widgets from getting a tiny or negative line
        // height.
        float lineDp = Math.max(16f, (hDp - 2 * PAD) / rows - gap - 2 * RING);
        return PAD + RING + AVATAR_RADIUS * lineDp;
    }

    /** Click template for the flipper rows, with a request code per widget id. */
    private static PendingIntent template(Context context, int id) {
        // The per-id data URI keeps intents for different widgets from matching each other.
        Intent open = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("pelvarix-island-open://" + id))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes are 200_000 + id here and 100_000 + id for the idle strip, so click
        // intents stay apart per widget and per role. The template must be mutable so row fill-in
        // intents can be merged into it.
        return PendingIntent.getActivity(context, 200_000 + id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    private static String busyKey(int id) { return "busy_" + id; }
}
