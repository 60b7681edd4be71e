package app.pelvarix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Home-screen agents.
//
// One AppWidgetProvider serves every widget. Which agent a given widget shows
// is remembered per appWidgetId, written either by the configure Activity or by
// the completion callback of `requestPin`. `requestPin` also files the agent
// under "pendingPin", so the configure Activity can bind the new id straight to
// it.
public class AgentWidget extends AppWidgetProvider {

  // `Intent extra` key carrying the agent id into the pin broadcast.
  static final String EXTRA_AGENT = "pelvarix.agentId";

  // Action of the completion broadcast handed to `requestPinAppWidget`.
  static final String ACTION_PINNED = "app.pelvarix.AGENT_WIDGET_PINNED";

  /**
   * One shared file holds "agent_<id>" and "name_<id>" for every widget, plus the pendingPin pair.
   */
  private static final String PREFS = "pelvarix.widgets";
  /**
   * The "agent_" prefix must match the prefix test in agentIds. Widget 7 gives "agent_7".
   */
  private static String key(int id) { return "agent_" + id; }
  private static String nameKey(int id) { return "name_" + id; }

  // Called for the given widgets whenever the host asks for an update.
  @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    for (int id : ids) render(context, manager, id);
  }

  /**
   * Both per-widget keys are removed, so a reused id reads as unconfigured in agentOf.
   */
  @Override public void onDeleted(Context context, int[] ids) {
    SharedPreferences.Editor prefs = prefs(context).edit();
    for (int id : ids) prefs.remove(key(id)).remove(nameKey(id));
    prefs.apply();
  }

  // Our own broadcast: the completion callback from `requestPinAppWidget`,
  // which carries the new appWidgetId next to the agent id we put in.
  @Override public void onReceive(Context context, Intent intent) {
    // This action is handled before super, so the base class never dispatches it. The return stops
    // it falling through.
    if (ACTION_PINNED.equals(intent.getAction())) {
      int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      String agentId = intent.getStringExtra(EXTRA_AGENT);
      // Any pending pin is now satisfied -- drop it so a later id can't reuse
      // a stale `pendingPin`.
      takePendingPin(context);
      // The binding happens only if the host supplied a real id and our agent extra survived. A
      // missing id reads as INVALID_APPWIDGET_ID.
      if (id != AppWidgetManager.INVALID_APPWIDGET_ID && agentId != null) assign(context, id, agentId);
      return;
    }
    super.onReceive(context, intent);
  }

  // Sizing change: re-render the widget.
  @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
      int id, Bundle options) {
    render(context, manager, id);
  }

  // ---- configuration -----------------------------------------------------

  /** Bind a widget to an agent. Called by the configure Activity, or by the pin callback. */
  static void assign(Context context, int id, String agentId) {
    // A deleted agent still binds. Its name is stored as "", and views then shows the generic
    // agent label.
    Agents.Agent agent = Agents.find(context, agentId);
    prefs(context).edit()
      .putString(key(id), agentId)
      .putString(nameKey(id), agent != null ? agent.name : "")
      .apply();
    // Drawn now rather than waiting for the host's next onUpdate.
    render(context, AppWidgetManager.getInstance(context), id);
  }

  /** Redraw every placed widget from the current agent state. */
  static void refreshAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, AgentWidget.class));
    // Mirror each bound agent's name so a widget whose agent has since been
    // deleted still has something sensible to fall back to in `render`.
    SharedPreferences.Editor prefs = prefs(context).edit();
    // Only agents that still exist get their names refreshed. A deleted agent keeps its last saved
    // name, and an unbound id reads "" and finds nothing.
    for (int id : ids) {
      Agents.Agent agent = Agents.find(context, prefs(context).getString(key(id), ""));
      if (agent != null) prefs.putString(nameKey(id), agent.name);
    }
    prefs.apply();
    // apply updates the in-memory prefs at once, so render already sees the new names.
    for (int id : ids) render(context, manager, id);
  }

  // Every agent currently bound by at least one widget.
  static Set<String> agentIds(Context context) {
    Set<String> out = new HashSet<>();
    // Only "agent_" keys hold bound agent ids. "name_" keys and the pending pin are skipped, and
    // duplicates collapse in the set.
    for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
      if (e.getKey().startsWith("agent_") && e.getValue() instanceof String) out.add((String) e.getValue());
    }
    return out;
  }

  static String agentOf(Context context, int id) {
    return prefs(context).getString(key(id), null);
  }

  // ---- rendering ---------------------------------------------------------

  static void render(Context context, AppWidgetManager manager, int id) {
    String agentId = agentOf(context, id);
    if (agentId == null) return;                 // unconfigured: nothing to show
    String savedName = prefs(context).getString(nameKey(id), "");
    Agents.Agent current = Agents.find(context, agentId);
    // The live name is preferred. The name saved at bind or refresh time is the fallback.
    RemoteViews views = views(context, agentId, current != null ? current.name : savedName);
    views.setOnClickPendingIntent(R.id.widget_root, open(context, id, agentId));
    manager.updateAppWidget(id, views);
  }

  static RemoteViews views(Context context, String agentId, String name) {
    String label = name.isEmpty() ? context.getString(R.string.agent) : name;

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_agent);

    // Render the icon at roughly the widget's size, capped at 384px.
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // At density 3.0, 110dp is 330px. At 4.0 it would be 440px, which the cap cuts to 384.
    int wantPx = Math.round(110f * metrics.density);
    views.setImageViewBitmap(R.id.widget_icon,
        Agents.icon(context, agentId, name, Math.min(wantPx, 384)));
    views.setTextViewText(R.id.widget_label, label);

    boolean working = Agents.isWorking(context, agentId);
    // Both states are set every time, so the ring follows the agent on each render or refreshAll.
    views.setViewVisibility(R.id.widget_ring, working ? View.VISIBLE : View.GONE);

    // Say in words what the ring says in colour, so TalkBack can announce it.
    views.setContentDescription(R.id.widget_root, context.getString(
        working ? R.string.widget_working : R.string.widget_open, label));

    return views;
  }

  // Tapping the widget opens that agent's pane.
  //
  // `id` disambiguates the PendingIntent: two widgets on the same agent must
  // not share one. The `href` of the agent's pane rides along as an extra.
  static PendingIntent open(Context context, int id, String agentId) {
    return openHref(context, id, "#/agent/" + Uri.encode(agentId));
  }

  static PendingIntent openHref(Context context, int id, String href) {
    Intent intent = new Intent(context, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .setData(Uri.parse("pelvarix-widget://" + id))
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(Notifier.EXTRA_HREF, href);
    // UPDATE_CURRENT lets a later call for the same widget replace the href extra in the existing
    // PendingIntent.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getActivity(context, id, intent, flags);
  }

  // ---- pinning -----------------------------------------------------------

  /**
   * Ask the launcher to pin `agentId` as a widget.
   *
   * Returns `false` if the host does not support pinning, otherwise what
   * `requestPinAppWidget` returns.
   */
  static boolean requestPin(Context context, String agentId) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // A host without pin support gets nothing filed under pendingPin.
    if (!manager.isRequestPinAppWidgetSupported()) return false;

    // Completion callback: when the host fires it, it carries the new id and
    // we bind it to the agent in `onReceive`.
    Intent callback = new Intent(context, AgentWidget.class)
        .setAction(ACTION_PINNED)
        .putExtra(EXTRA_AGENT, agentId)
        .setData(Uri.parse("pelvarix-pin://" + Uri.encode(agentId)));
    // Mutable on Android 12+ so the host can add the appWidgetId extra.
    int broadcastFlags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_MUTABLE : 0);
    // The per-agent data URI keeps two agents whose ids share a hashCode from sharing one
    // callback. Pinning the same agent again reuses and updates its callback.
    PendingIntent callbackPending = PendingIntent.getBroadcast(context, agentId.hashCode(),
        callback, broadcastFlags);

    // File it under the agent BEFORE asking, for `takePendingPin`.
    prefs(context).edit().putString(PENDING_PIN, agentId)
        .putLong(PENDING_AT, System.currentTimeMillis()).apply();

    // The preview is built by the same views as a placed widget. An unknown agent gets "" and so
    // the generic label.
    Bundle options = new Bundle();
    Agents.Agent current = Agents.find(context, agentId);
    options.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW,
        views(context, agentId, current != null ? current.name : ""));
    return manager.requestPinAppWidget(
        new ComponentName(context, AgentWidget.class), options, callbackPending);
  }

  // The agent id last pushed through `requestPin`; it only counts if it is
  // this recent, or it would be a pin the user abandoned.
  private static final String PENDING_PIN = "pendingPin";
  private static final String PENDING_AT = "pendingPinAt";
  /**
   * 120_000 ms is two minutes.
   */
  private static final long PENDING_TTL_MS = 120_000L;

  /**
   * The agent id the last `requestPin` filed for us, cleared so it is used at
   * most once, or null if there is none or it is too old.
   */
  static String takePendingPin(Context context) {
    SharedPreferences prefs = prefs(context);
    String agentId = prefs.getString(PENDING_PIN, null);
    // With no stored time, at is 0, so a pin found without it always fails the age check.
    long at = prefs.getLong(PENDING_AT, 0);
    if (agentId == null) return null;
    // The pin is cleared even when stale, so an expired pin is never returned later.
    prefs.edit().remove(PENDING_PIN).remove(PENDING_AT).apply();
    // A pin filed at time t and read at t+119_999 ms returns the agent. At t+120_000 ms it returns
    // null.
    if (System.currentTimeMillis() - at >= PENDING_TTL_MS) return null;
    return agentId;
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
