/*
 * Decides which subscription nodes the app may switch to when the current node fails, according to
 * the reconnect mode. The mode comes from a stored value through parseStored. inScope is the
 * single scope test that alternatives and recoveryCandidates apply to a pool. probeCandidates then
 * filters those candidates through a caller predicate and removes duplicate endpoints. fastest
 * separately picks the key with the lowest valid latency from a measurement map.
 */
package com.evlebex.nativeandroid.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class ConnectionPolicy {
    public enum Mode { RULES, GLOBAL }
    public enum Phase { DISCONNECTED, PREPARING, CONNECTING, CONNECTED, RECOVERING, DISCONNECTING, FAILED }
    public enum Reconnect { OFF, LOWEST_LATENCY, SAME_GROUP, ORIGINAL_LINE, SAME_REGION }

    /**
     * Only three of the five modes are offered; ORIGINAL_LINE and SAME_REGION can still be set on
     * the field directly.
     */
    public static final Reconnect[] OPTIONS = {Reconnect.OFF, Reconnect.LOWEST_LATENCY, Reconnect.SAME_GROUP};
    public Reconnect reconnect = Reconnect.SAME_GROUP;

    /**
     * Null yields SAME_GROUP, and a stored SAME_REGION is folded into SAME_GROUP. Any other
     * unrecognised text, including "OFF" and "ORIGINAL_LINE", yields OFF; for example "
     * same_region " trims and upper-cases to SAME_GROUP.
     */
    public static Reconnect parseStored(Object raw) {
        if (raw == null) return Reconnect.SAME_GROUP;
        return switch (String.valueOf(raw).trim().toUpperCase(Locale.ROOT)) {
            case "LOWEST_LATENCY" -> Reconnect.LOWEST_LATENCY;
            case "SAME_GROUP", "SAME_REGION" -> Reconnect.SAME_GROUP;
            default -> Reconnect.OFF;
        };
    }

    /**
     * ORIGINAL_LINE shares OFF's label, and default covers SAME_GROUP and SAME_REGION.
     */
    public static String title(Reconnect value) {
        return switch (value) {
            case OFF, ORIGINAL_LINE -> "固定当前节点";
            case LOWEST_LATENCY -> "全局最低延迟";
            default -> "自动选择同一分组";
        };
    }

    public static String detail(Reconnect value) {
        return switch (value) {
            case OFF, ORIGINAL_LINE -> "保留当前节点，新请求继续尝试这条线路";
            case LOWEST_LATENCY -> "在订阅中选择延迟最低的可用节点";
            default -> "仅在当前节点分组内寻找可用节点";
        };
    }

    /**
     * With SAME_REGION, a null region on the current node falls back to comparing line keys. A
     * candidate with a null region never matches a non-null current region.
     */
    public boolean inScope(Node current, Node candidate) {
        return switch (reconnect) {
            case OFF -> false;
            case ORIGINAL_LINE -> current.lineKey().equals(candidate.lineKey());
            case LOWEST_LATENCY -> true;
            case SAME_GROUP -> current.recoveryKey().equals(candidate.recoveryKey());
            case SAME_REGION -> current.regionCode != null
                    ? current.regionCode.equals(candidate.regionCode)
                    : current.lineKey().equals(candidate.lineKey());
        };
    }

    /**
     * Excludes the current node by id and any node whose automatic flag is false, keeping pool
     * order.
     */
    public List<Node> alternatives(Node current, List<Node> pool) {
        if (reconnect == Reconnect.OFF) return List.of();
        List<Node> result = new ArrayList<>();
        for (Node candidate : pool) {
            if (!candidate.id.equals(current.id) && candidate.automatic && inScope(current, candidate)) result.add(candidate);
        }
        return result;
    }

    /**
     * Puts the first pool entry that has the current id back at the head, if it passes the same
     * automatic and scope checks, and then appends the alternatives.
     */
    public List<Node> recoveryCandidates(Node current, List<Node> pool) {
        if (reconnect == Reconnect.OFF) return List.of();
        List<Node> result = new ArrayList<>();
        pool.stream()
                .filter(node -> node.id.equals(current.id) && node.automatic && inScope(current, node))
                .findFirst()
                .ifPresent(result::add);
        result.addAll(alternatives(current, pool));
        return result;
    }

    /**
     * Endpoint keys dedupe the result, so the first accepted node for each endpoint wins. Outside
     * fallback, the current endpoint is pre-seeded: with current A on e1, B on e1 and C, D on e2,
     * the result is [C]; in fallback it is [A, C].
     */
    public List<Node> probeCandidates(Node current, List<Node> pool, boolean fallback, java.util.function.Predicate<Node> accept) {
        List<Node> ordered = fallback ? recoveryCandidates(current, pool) : alternatives(current, pool);
        Set<String> endpoints = new HashSet<>();
        if (!fallback) endpoints.add(current.endpointKey());
        List<Node> result = new ArrayList<>();
        for (Node node : ordered) {
            // The predicate is tested first, so a rejected node does not reserve its endpoint.
            if (accept.test(node) && endpoints.add(node.endpointKey())) result.add(node);
        }
        return result;
    }

    /**
     * Returns null when no entry is usable. Null, NaN, infinite and negative values are skipped,
     * and ties go to the lexicographically smaller key: {b=12, a=12, c=-1} gives "a".
     */
    public static String fastest(Map<String, Double> values) {
        return values.entrySet().stream()
                .filter(item -> item.getValue() != null && Double.isFinite(item.getValue()) && item.getValue() >= 0)
                .sorted((left, right) -> {
                    int compare = Double.compare(left.getValue(), right.getValue());
                    return compare == 0 ? left.getKey().compareTo(right.getKey()) : compare;
                })
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }
}
