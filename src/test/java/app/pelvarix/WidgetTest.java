package app.pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private void agents(String json) throws Exception {
        Agents.save(app, new JSONArray(json));
    }

    private ActivityController<AgentWidgetConfigure> configure(int id) {
        return Robolectric.buildActivity(AgentWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
    }

    /** Asks the launcher to pin agent "a", which places a new widget. */
    private int widgetAfterPinRequest() throws Exception {
        agents("[{\"id\":\"a\",\"name\":\"Ada\"}]");
        widgets.setRequestPinAppWidgetSupported(true);
        AgentWidget.requestPin(app, "a");
        return widgets.createWidget(AgentWidget.class, R.layout.widget_agent);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedAgentRendersAndFollowsWorking() throws Exception {
        agents("[{\"id\":\"a\",\"name\":\"Ada\"},{\"id\":\"b\",\"name\":\"Bo\"}]");
        int id = widgets.createWidget(AgentWidget.class, R.layout.widget_agent);
        Activity screen = configure(id).get();
        ListView list = screen.findViewById(R.id.agent_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("b", AgentWidget.agentOf(app, id));

        View view = widgets.getViewFor(id);
        assertEquals("Bo", text(view, R.id.widget_label));
        assertEquals(View.GONE, view.findViewById(R.id.widget_ring).getVisibility());
        Agents.setWorking(app, Collections.singleton("b"));
        AgentWidget.refreshAll(app);
        view = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_ring).getVisibility());
        assertEquals(app.getString(R.string.widget_working, "Bo"),
                view.findViewById(R.id.widget_root).getContentDescription());
    }

    @Test
    public void configureWithoutAgentsOffersTheAppAndCancels() {
        int id = widgets.createWidget(AgentWidget.class, R.layout.widget_agent);
        Activity screen = configure(id).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.agent_list).getVisibility());
        screen.findViewById(R.id.open_app).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void pinCallbackBindsTheNewWidgetAndDeleteForgetsIt() throws Exception {
        int id = widgetAfterPinRequest();
        app.sendBroadcast(new Intent(AgentWidget.ACTION_PINNED).setComponent(new ComponentName(app, AgentWidget.class))
                .putExtra(AgentWidget.EXTRA_AGENT, "a").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        AppTest.idle();
        assertEquals("a", AgentWidget.agentOf(app, id));
        assertNull(AgentWidget.takePendingPin(app));
        assertEquals("Ada", text(widgets.getViewFor(id), R.id.widget_label));

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, AgentWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        AppTest.idle();
        assertNull(AgentWidget.agentOf(app, id));
    }

    @Test
    public void configureBindsARecentPendingPinStraightAway() throws Exception {
        int id = widgetAfterPinRequest();
        Activity screen = configure(id).get();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("a", AgentWidget.agentOf(app, id));
    }

    @Test
    public void islandShowsIdleUntilAgentsWork() throws Exception {
        int small = widgets.createWidget(IslandWidgetSmall.class, R.layout.widget_island);
        int large = widgets.createWidget(IslandWidgetLarge.class, R.layout.widget_island);
        assertEquals(View.VISIBLE, widgets.getViewFor(small).findViewById(R.id.island_idle).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(large).findViewById(R.id.island_flipper).getVisibility());
        Agents.setActivity(app, new JSONArray("[{\"id\":\"a\",\"name\":\"Ada\"}]"));
        IslandWidget.refreshAll(app);
        for (int id : new int[] {small, large}) {
            assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.island_idle).getVisibility());
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.island_flipper).getVisibility());
        }
    }

    @Test
    public void islandPagesShowEachAgentsStanding() throws Exception {
        Agents.setActivity(app, new JSONArray("[{\"id\":\"a\",\"name\":\"Ada\",\"text\":\"Edit?\",\"waiting\":true,\"count\":3},"
                + "{\"id\":\"b\",\"name\":\"Bo\"},{\"id\":\"c\",\"name\":\"Cy\",\"done\":true}]"));
        RemoteViewsService service = Robolectric.buildService(IslandService.class).create().get();
        RemoteViewsService.RemoteViewsFactory pages = service.onGetViewFactory(
                new Intent().putExtra(IslandWidget.EXTRA_ROWS, 2));
        pages.onDataSetChanged();
        assertEquals(1, pages.getCount());
        View page = pages.getViewAt(0).apply(app, null);
        assertEquals("Ada", text(page, R.id.line1_name));
        assertEquals(app.getString(R.string.island_needs_you, "Edit?"), text(page, R.id.line1_text));
        assertEquals("3", text(page, R.id.line1_count));
        assertEquals(View.GONE, page.findViewById(R.id.line1_ring).getVisibility());
        assertEquals(app.getString(R.string.island_working), text(page, R.id.line2_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.line2_ring).getVisibility());

        RemoteViewsService.RemoteViewsFactory one = service.onGetViewFactory(new Intent());
        one.onDataSetChanged();
        assertEquals(2, one.getCount());
        RemoteViews second = one.getViewAt(1);
        assertEquals("Bo", text(second.apply(app, null), R.id.line1_name));
    }
}
