/*
 * Keeps a VPN plan as a JSON string with the node catalogue under "profile", the chosen node ID
 * under "selected", a save time, a reconnect setting and a mode. refresh swaps in a new catalogue
 * and carries the selection across, and the constructor turns a stored plan into ready fields.
 */
package com.evlebex.nativeandroid.data;

import com.evlebex.nativeandroid.domain.CatalogueContinuity;
import com.evlebex.nativeandroid.domain.ConnectionPolicy;
import com.evlebex.nativeandroid.domain.Node;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public final class VpnPlan {
  public final List<Node> nodes;
  public final ConnectionPolicy policy;
  public final ConnectionPolicy.Mode mode;
  public final Node selected;
  public final long catalogueSavedAt;
  public static String refresh(String plan, JSONObject nodeCatalogue, List<Node> published) throws Exception {
    if (plan == null) return null;
    JSONObject value = new JSONObject(plan);
    String selected = value.getString("selected");
    Node previous = null;
    // Looks up the selected node in the old catalogue; any parse or lookup failure just leaves
    // previous null so the next step falls back.
    try { previous = ControlAPI.parseNodes(value.getJSONObject("profile")).stream().filter(node -> node.id.equals(selected)).findFirst().orElse(null); } catch (Exception ignored) {}
    // With an old node, CatalogueContinuity.selection maps it into the published list; without
    // one, only an exact ID match among non-notice nodes counts.
    if (previous == null) previous = published.stream().filter(node -> !node.notice() && node.id.equals(selected)).findFirst().orElse(null);
    else previous = CatalogueContinuity.selection(previous, published);
    value.put("profile", nodeCatalogue);
    value.put("catalogueSavedAt", System.currentTimeMillis());
    // When nothing maps, the first non-notice published node is chosen; if there is none,
    // Optional.get throws NoSuchElementException.
    value.put("selected", (previous == null ? published.stream().filter(node -> !node.notice()).findFirst().get() : previous).id);
    return value.toString();
  }
  public VpnPlan(String plan) throws Exception {
    if (plan == null) throw new IOException("VPN_PLAN_MISSING");
    JSONObject value = new JSONObject(plan);
    catalogueSavedAt = value.optLong("catalogueSavedAt", 0);
    nodes = ControlAPI.parseNodes(value.getJSONObject("profile"));
    String selected = value.getString("selected");
    // Notice nodes are never selectable, so a stored ID naming one fails with VPN_SELECTION just
    // like an absent ID.
    this.selected = nodes.stream().filter(node -> node.id.equals(selected) && !node.notice()).findFirst().orElseThrow(() -> new IOException("VPN_SELECTION"));
    policy = new ConnectionPolicy();
    policy.reconnect = ConnectionPolicy.parseStored(value.opt("reconnect"));
    mode = ConnectionPolicy.Mode.valueOf(value.getString("mode"));
  }
}
