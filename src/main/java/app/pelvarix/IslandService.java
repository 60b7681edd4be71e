package app.pelvarix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the island's pages from the agents' activity feed, one or two agents per page.
 */
public class IslandService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // How many agent rows each page has, clamped to one or two.
        int rows = Math.max(1, Math.min(2, intent.getIntExtra(IslandWidget.EXTRA_ROWS, 1)));
        return new Pages(getApplicationContext(), rows);
    }

    /**
     * One page per group of {@code rows} agents.
     * <p>A slot past the end of the agents wraps to the start when there are more agents than
     * rows; otherwise it is hidden.
     */
    private static final class Pages implements RemoteViewsFactory {

        /** Avatar bitmap size in pixels. */
        private static final int AVATAR_PX = 192;

        /** {row, avatar, ring, name, text, count} ids per island row, line1 first. */
        private static final int[][] LINES = {
            {R.id.line1, R.id.line1_avatar, R.id.line1_ring, R.id.line1_name, R.id.line1_text, R.id.line1_count},
            {R.id.line2, R.id.line2_avatar, R.id.line2_ring, R.id.line2_name, R.id.line2_text, R.id.line2_count}
        };

        private final Context ctx;
        private final int rows;

        /** The agents shown, live ones first. */
        private List<Agents.Activity> agents = new ArrayList<>();

        Pages(Context ctx, int rows) {
            this.ctx = ctx;
            this.rows = rows;
        }

        @Override public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            List<Agents.Activity> all = Agents.activity(ctx);
            List<Agents.Activity> live = new ArrayList<>();
            List<Agents.Activity> done = new ArrayList<>();
            for (Agents.Activity a : all) (a.done ? done : live).add(a);
            // Live agents take the rows; finished ones only fill rows that would otherwise be empty.
            if (live.size() >= rows) {
                agents = live;
                return;
            }
            List<Agents.Activity> pages = new ArrayList<>(live);
            // For example, rows 2 with 1 live and 3 finished gives the live agent plus the first
            // finished one.
            for (int i = 0; i < done.size() && pages.size() < rows; i++) pages.add(done.get(i));
            agents = pages;
        }

        @Override public void onDestroy() {}

        @Override public int getCount() {
            int n = agents.size();
            // Rounds up. For example, 5 agents in rows of 2 make 3 pages, and no agents make 0
            // pages.
            return (n + rows - 1) / rows;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews page = new RemoteViews(ctx.getPackageName(),
                rows == 2 ? R.layout.island_page_2 : R.layout.island_page_1);
            for (int l = 0; l < rows; l++) {
                int[] ids = LINES[l];
                int i = position * rows + l;
                // Past the end: wrap when there is more than one row's worth of agents, hide when
                // there isn't — so "1 agent" stays one line instead of a second row saying nothing.
                if (i >= agents.size()) {
                    // Only reached when there are fewer agents than rows. INVISIBLE keeps the
                    // row's space in the layout.
                    if (agents.size() <= rows) { page.setViewVisibility(ids[0], View.INVISIBLE); continue; }
                    // For example, 3 agents in rows of 2: page 1, slot 1 gives index 3, which
                    // wraps to 0.
                    i = i % agents.size();
                }
                Agents.Activity a = agents.get(i);
                page.setViewVisibility(ids[0], View.VISIBLE);
                page.setImageViewBitmap(ids[1], Agents.icon(ctx, a.id, a.name, AVATAR_PX));
                // The ring shows only for agents still working that aren't asking.
                page.setViewVisibility(ids[2], (a.waiting || a.done) ? View.GONE : View.VISIBLE);
                page.setTextViewText(ids[3], a.name.isEmpty() ? ctx.getString(R.string.agent) : a.name);
                String detail;
                if (a.done) detail = a.text.isEmpty()
                    ? ctx.getString(R.string.island_finished)
                    : ctx.getString(R.string.island_finished_with, a.text);
                else if (a.waiting) detail = ctx.getString(R.string.island_needs_you,
                    a.text.isEmpty() ? ctx.getString(R.string.island_working) : a.text);
                else detail = a.text.isEmpty() ? ctx.getString(R.string.island_working) : a.text;
                page.setTextViewText(ids[4], detail);
                // Warm only when something is asking.
                page.setTextColor(ids[4],
                    a.waiting ? 0xFFF5B13D : a.done ? 0x99FFFFFF : 0xB3FFFFFF);
                page.setViewVisibility(ids[5], a.count > 1 ? View.VISIBLE : View.GONE);
                page.setTextViewText(ids[5], String.valueOf(a.count));
                page.setContentDescription(ids[0], a.name + ": " + detail);
                // Open the item's thread when it has one, otherwise the agent.
                String href = a.threadId.isEmpty()
                    ? "#/agent/" + Uri.encode(a.id)
                    : "#/thread/" + Uri.encode(a.threadId);
                page.setOnClickFillInIntent(ids[0],
                    new Intent().putExtra(Notifier.EXTRA_HREF, href));
            }
            return page;
        }

        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        @Override public long getItemId(int position) { return position; }
        /**
         * Ids are page positions, and the pages change whenever the feed does.
         */
        @Override public boolean hasStableIds() { return false; }
    }
}
