package app.pelvarix;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

// The choice screen: which agent a newly placed agent widget shows.
//
// If a recent `requestPin` left a pending agent, the widget is bound to it
// straight away; otherwise the user picks one from the list.
public class AgentWidgetConfigure extends Activity {

  /**
   * This stays INVALID unless the launch intent carries an id.
   */
  private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Until an agent is chosen, a bail-out must be a cancel.
    setResult(RESULT_CANCELED);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    // Without a real id there is nothing to configure. The activity finishes with the cancel
    // result already set.
    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }

    // If an earlier `requestPin` filed a pending agent that still exists,
    // bypass the list and bind straight to it. `takePendingPin` discards a
    // pending pin that is too old.
    String pending = AgentWidget.takePendingPin(this);
    // A pending pin whose agent has since been deleted is dropped, and the list is shown instead.
    if (pending != null && Agents.find(this, pending) != null) { pick(pending); return; }

    setContentView(R.layout.activity_widget_configure);
    List<Agents.Agent> agents = Agents.list(this);
    ListView list = findViewById(R.id.agent_list);
    View empty = findViewById(R.id.empty);

    if (agents.isEmpty()) {
      // Nothing to bind to.  Say so, rather than show a list with no rows.
      list.setVisibility(View.GONE);
      empty.setVisibility(View.VISIBLE);
      findViewById(R.id.open_app).setOnClickListener(v -> {
        // The result stays RESULT_CANCELED, since no agent was bound.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
      });
      return;
    }

    // This is null for a fresh widget, so no row shows a check mark.
    String current = AgentWidget.agentOf(this, widgetId);
    // At density 2.75, 44dp is 121px.
    int iconPx = Math.round(44f * getResources().getDisplayMetrics().density);

    list.setAdapter(new BaseAdapter() {
      @Override public int getCount() { return agents.size(); }
      @Override public Object getItem(int position) { return agents.get(position); }
      @Override public long getItemId(int position) { return position; }
      @Override public View getView(int position, View convert, ViewGroup parent) {
        // Rows are recycled, so icon, name and check mark are all set again for each position.
        if (convert == null) convert = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_widget_agent, parent, false);

        Agents.Agent agent = agents.get(position);
        ((ImageView) convert.findViewById(R.id.icon))
            .setImageBitmap(Agents.icon(AgentWidgetConfigure.this, agent.id, agent.name, iconPx));
        ((TextView) convert.findViewById(R.id.name))
            .setText(agent.name.isEmpty() ? getString(R.string.agent) : agent.name);
        convert.findViewById(R.id.check).setVisibility(agent.id.equals(current) ? View.VISIBLE : View.GONE);
        return convert;
      }
    });

    list.setOnItemClickListener((parent, view, position, id) -> pick(agents.get(position).id));
    findViewById(R.id.cancel).setOnClickListener(v -> finish());
  }

  private void pick(String agentId) {
    // The host expects EXTRA_APPWIDGET_ID back in the RESULT_OK intent.
    Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    // The widget is bound and rendered before success is reported, so it already shows its agent
    // when placed.
    AgentWidget.assign(this, widgetId, agentId);
    setResult(RESULT_OK, result);
    finish();
  }
}
