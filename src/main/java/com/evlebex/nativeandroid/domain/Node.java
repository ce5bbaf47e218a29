/*
 * Parses a vless or hysteria2 share URI into an immutable node, checking size, scheme, host, port,
 * credential and duplicate query keys, and derives a SHA-256 id from protocol, host, port and
 * name. The accessors build keys for display grouping, endpoint matching, line identity and
 * recovery. groups() orders nodes as dedicated first, then named groups, then ungrouped, and skips
 * placeholder hosts.
 */
package com.evlebex.nativeandroid.domain;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Node {
    public final String id;
    public final String protocol;
    public final String host;
    public final int port;
    public final String credential;
    public final String name;
    public final String groupId;
    public final String groupName;
    public final String endpointId;
    public final String routeId;
    public final String regionCode;
    public final String kind;
    public final boolean automatic;
    public final boolean udp;
    public final Map<String, String> parameters;

    public Node(String raw, String groupId, String groupName, String kind, boolean excludeAuto, boolean invalid, Boolean udpOverride) throws Exception {
        this(raw, groupId, groupName, kind, excludeAuto, invalid, udpOverride, null);
    }

    public Node(String raw, String groupId, String groupName, String kind, boolean excludeAuto, boolean invalid, Boolean udpOverride, String regionCode) throws Exception {
        this(raw, groupId, groupName, kind, excludeAuto, invalid, udpOverride, regionCode, null, null);
    }

    public Node(String raw, String groupId, String groupName, String kind, boolean excludeAuto, boolean invalid, Boolean udpOverride, String regionCode, String endpointId, String routeId) throws Exception {
        // Profiles of 16384 UTF-8 bytes or more are rejected before any parsing.
        if (raw.getBytes(StandardCharsets.UTF_8).length >= 16 * 1024) throw new IllegalArgumentException("PROFILE_SIZE");
        var url = new URI(raw);
        // Both "hy2" and "hysteria2" are accepted. getPort() returns -1 when no port is given, so
        // a missing port fails here, as does a missing user-info part.
        if (!List.of("vless", "hy2", "hysteria2").contains(url.getScheme()) || url.getHost() == null || url.getPort() < 1 || url.getPort() > 65535 || url.getRawUserInfo() == null) {
            throw new IllegalArgumentException("PROFILE_URI");
        }
        protocol = url.getScheme().equals("vless") ? "vless" : "hysteria2";
        // getHost() keeps the brackets around IPv6 literals, so "[::1]" is stored as "::1".
        host = url.getHost().replace("[", "").replace("]", "");
        port = url.getPort();
        credential = decode(url.getRawUserInfo());
        if (credential.isEmpty()) throw new IllegalArgumentException("PROFILE_CREDENTIAL");
        // UUID.fromString throws on malformed text. The round-trip comparison also rejects text
        // that parses but is not in canonical 36-character form. Case is ignored.
        if (protocol.equals("vless") && !UUID.fromString(credential).toString().equalsIgnoreCase(credential)) {
            throw new IllegalArgumentException("PROFILE_UUID");
        }
        name = url.getRawFragment() == null ? host : decode(url.getRawFragment());
        var query = new LinkedHashMap<String, String>();
        // Each part splits at its first '=', and a key without '=' maps to "". A repeated decoded
        // key, as in "sni=a&sni=b", throws.
        if (url.getRawQuery() != null) for (var part : url.getRawQuery().split("&")) {
            var item = part.split("=", 2);
            if (query.put(decode(item[0]), item.length == 2 ? decode(item[1]) : "") != null) {
                throw new IllegalArgumentException("PROFILE_DUPLICATE");
            }
        }
        // A non-null override wins. Otherwise UDP is on unless the query value is exactly "0". The
        // normalized "1"/"0" is written back, so parameters always carries udp and sameTransport
        // compares it.
        udp = udpOverride == null ? !"0".equals(query.get("udp")) : udpOverride;
        query.put("udp", udp ? "1" : "0");
        parameters = Collections.unmodifiableMap(query);
        this.groupId = bounded(groupId, 128);
        this.groupName = bounded(groupName, 256);
        this.kind = kind;
        // Only two ASCII letters are accepted, and they are uppercased. "ZZ" and "XX" are treated
        // as unknown and become null.
        this.regionCode = regionCode != null && regionCode.matches("[A-Za-z]{2}")
                && !List.of("ZZ", "XX").contains(regionCode.toUpperCase(Locale.ROOT))
                ? regionCode.toUpperCase(Locale.ROOT)
                : null;
        this.endpointId = identity(endpointId);
        this.routeId = identity(routeId);
        this.automatic = !invalid && !excludeAuto && !notice();
        // The id ignores the credential and parameters, so nodes that differ only in those share
        // an id.
        var digest = MessageDigest.getInstance("SHA-256").digest((protocol + ":" + host + ":" + port + ":" + name).getBytes(StandardCharsets.UTF_8));
        var hex = new StringBuilder();
        // "& 255" maps a signed byte to 0..255, so -1 prints "ff". The id is always 64 hex
        // characters.
        for (var v : digest) hex.append(String.format(Locale.ROOT, "%02x", v & 255));
        id = hex.toString();
    }

    private static String bounded(String value, int max) {
        // Values that are over the limit are dropped rather than truncated.
        return value == null || value.isEmpty() || value.getBytes(StandardCharsets.UTF_8).length > max ? null : value;
    }

    public static String decode(String s) {
        try {
            // '+' is escaped first so it stays a literal plus instead of becoming a space, so
            // "a+b" decodes to "a+b". The catch cannot trigger because UTF-8 is always supported.
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public boolean notice() {
        // Hosts like these are placeholders. They disable automatic selection and are left out of
        // groups().
        return host.endsWith(".invalid") || host.equals("127.0.0.1") || host.equals("0.0.0.0");
    }

    public String groupTitle() {
        if ("DEDICATED".equals(kind)) return "独享节点";
        if (!hasDisplayGroup()) return "其他节点";
        return groupName == null || groupName.isBlank() ? "未命名分组" : groupName;
    }

    private boolean hasDisplayGroup() {
        return groupId != null && !groupId.isBlank();
    }

    /**
     * The ranks follow the same branch order as groupTitle and groupKey, and groups() iterates by
     * them.
     */
    public int groupRank() {
        if ("DEDICATED".equals(kind)) return 0;
        if (hasDisplayGroup()) return 1;
        return 2;
    }

    public String groupKey() {
        if ("DEDICATED".equals(kind)) return "dedicated";
        if (hasDisplayGroup()) return "group:" + groupId;
        return "ungrouped";
    }

    public String endpointKey() {
        // The host is lowercased so endpoints that differ only in host case match, consistent with
        // sameTransport.
        return protocol + ":" + host.toLowerCase(Locale.ROOT) + ":" + port;
    }

    /**
     * Name, group and region do not take part in the comparison.
     */
    public boolean sameTransport(Node other) {
        return protocol.equals(other.protocol)
                && host.equalsIgnoreCase(other.host)
                && port == other.port
                && credential.equals(other.credential)
                && parameters.equals(other.parameters);
    }

    private static String identity(String value) {
        // Anything outside 1–128 characters of letters, digits and "_.:/-" becomes null, which
        // lineKey then skips.
        return value != null && value.matches("[A-Za-z0-9_.:/-]{1,128}") ? value : null;
    }

    public String lineKey() {
        if (routeId != null) return "route:" + routeId;
        if (endpointId != null) return "endpoint:" + endpointId;
        return "line:" + id;
    }

    /**
     * A SHARED node, or one with no kind, that has a display group recovers by group. Any other
     * node recovers by its own line key.
     */
    public String recoveryKey() {
        return (kind == null || kind.equals("SHARED")) && hasDisplayGroup()
                ? "group:" + groupId
                : lineKey();
    }

    public static Map<String, List<Node>> groups(List<Node> nodes) {
        var result = new LinkedHashMap<String, List<Node>>();
        // Each rank gets one pass, so keys enter the LinkedHashMap in rank order and input order
        // is kept within a rank. For example, [group A, dedicated, group B, group A] gives
        // dedicated, group:A (two nodes), group:B.
        for (int rank = 0; rank <= 2; rank++) {
            for (var node : nodes) {
                if (!node.notice() && node.groupRank() == rank) {
                    result.computeIfAbsent(node.groupKey(), ignored -> new ArrayList<>()).add(node);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Only the protocol is included; host, credential and parameters do not appear.
        return "Node(" + protocol + ")";
    }
}
