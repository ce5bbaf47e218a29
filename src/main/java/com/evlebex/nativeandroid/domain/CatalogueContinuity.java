/*
 * Maps a node remembered before a catalogue refresh onto the refreshed list, never by position.
 * Both entry points skip notice nodes and first take the same ID unless route or endpoint IDs set
 * on both sides disagree. selection then tries a unique explicit line match before falling back to
 * retained's transport and line-key rules; null means no unambiguous successor.
 */
package com.evlebex.nativeandroid.domain;

import java.util.List;
import java.util.stream.Collectors;

/** 目录刷新后的记忆映射：按 ID、线路或唯一的同传输节点匹配，绝不跟随旧索引漂移。 */
public final class CatalogueContinuity {
  public static Node retained(Node previous, List<Node> catalogue) {
    if (previous == null) return null;
    for (Node candidate : catalogue) {
      if (!candidate.notice() && candidate.id.equals(previous.id) && !conflictingLine(previous, candidate)) {
        return candidate;
      }
    }
    List<Node> sameTransport = catalogue.stream()
        .filter(candidate -> !candidate.notice() && !conflictingLine(previous, candidate) && previous.sameTransport(candidate))
        .collect(Collectors.toList());
    // Several transport matches are narrowed only by lineKey, and only when the old node had a
    // route or endpoint ID; otherwise the ambiguity yields null.
    if (sameTransport.size() == 1) return sameTransport.get(0);
    if (previous.routeId == null && previous.endpointId == null) return null;
    List<Node> sameLine = sameTransport.stream().filter(candidate -> candidate.lineKey().equals(previous.lineKey())).collect(Collectors.toList());
    return sameLine.size() == 1 ? sameLine.get(0) : null;
  }

  /** 先按 ID 与明确的同一线路匹配，再退回到 retained 的规则。 */
  public static Node selection(Node previous, List<Node> catalogue) {
    if (previous == null) return null;
    for (Node candidate : catalogue) {
      if (!candidate.notice() && candidate.id.equals(previous.id) && !conflictingLine(previous, candidate)) return candidate;
    }
    List<Node> matches = catalogue.stream()
        .filter(candidate -> !candidate.notice() && explicitSameLine(previous, candidate))
        .collect(Collectors.toList());
    // Two candidates sharing the old route ID are ambiguous here, so the decision passes on to
    // retained.
    if (matches.size() == 1) return matches.get(0);
    return retained(previous, catalogue);
  }

  private static boolean conflictingLine(Node previous, Node candidate) {
    // Route IDs decide when both are set, so equal routes never conflict even if endpoint IDs
    // differ; a missing ID on either side is no conflict.
    if (previous.routeId != null && candidate.routeId != null) return !previous.routeId.equals(candidate.routeId);
    return previous.endpointId != null && candidate.endpointId != null && !previous.endpointId.equals(candidate.endpointId);
  }

  private static boolean explicitSameLine(Node previous, Node candidate) {
    if (previous.routeId != null && candidate.routeId != null) return previous.routeId.equals(candidate.routeId);
    return previous.endpointId != null && candidate.endpointId != null && previous.endpointId.equals(candidate.endpointId);
  }

  private CatalogueContinuity() {}
}
