/*
 * Builds TLS ClientHello messages for two profiles and checks the server's reply against them. The
 * "native" profile is a minimal hello; the chrome120-classic profile adds GREASE values, a
 * shuffled extension order and a random 0xfe0d extension. name normalises profile strings and
 * request chooses one from a node's parameters. hello encodes the handshake message, and
 * serverExtensions rejects any server extension this client did not offer. When serverExtensions
 * returns true, clientExtensions encodes the follow-up message.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Node;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ClientHelloProfile {
    public static final String CHROME = "chrome120-classic";
    /**
     * One shared source feeds the GREASE draws, the extension shuffle and the random 0xfe0d
     * payload.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private ClientHelloProfile() {}

    /**
     * Matching ignores case through Locale.ROOT. "native", "none" and "" map to "native", and five
     * spellings map to CHROME; for example "Chrome_120" lowers to "chrome_120" and returns CHROME.
     * Any other value throws.
     */
    public static String name(String requested) throws IOException {
        switch (requested.toLowerCase(Locale.ROOT)) {
            case "native":
            case "none":
            case "":
                return "native";
            case "chrome":
            case "chrome-120":
            case "chrome_120":
            case "chrome120":
            case CHROME:
                return CHROME;
            default:
                throw new IOException("TLS_FINGERPRINT_UNSUPPORTED");
        }
    }

    public static boolean supports(String requested) {
        try {
            name(requested);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    public static boolean browser(String requested) throws IOException {
        return CHROME.equals(name(requested));
    }

    /**
     * The "fp" parameter wins over "fingerprint". Both may be present only if they normalise to
     * the same profile: fp=chrome with fingerprint=chrome120 passes, while fp=chrome with
     * fingerprint=native throws. When neither is present the result is "native".
     */
    public static String request(Node node) throws IOException {
        String base = node.parameters.get("fp");
        String fingerprint = node.parameters.get("fingerprint");
        if (base != null && fingerprint != null && !name(base).equals(name(fingerprint))) {
            throw new IOException("TLS_FINGERPRINT_CONFLICT");
        }
        return name(base != null ? base : fingerprint != null ? fingerprint : "");
    }

    /**
     * Writes each value as a big-endian 16-bit word and keeps only the low 16 bits. For example,
     * words(0x1301, 0x0304) gives 13 01 03 04.
     */
    private static byte[] words(int... values) {
        byte[] result = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            result[i * 2] = (byte) (values[i] >>> 8);
            result[i * 2 + 1] = (byte) values[i];
        }
        return result;
    }

    /**
     * Each extension is a type word followed by its body, written as a Tls13 vector with a
     * two-byte prefix.
     */
    private static byte[] ext(int type, byte[] body) throws IOException {
        return IpPacket.join(words(type), Tls13.vector(body, 2));
    }

    // GREASE value of the form 0x?a?a.
    private static int grease() {
        // For example, nextInt returning 3 gives 0x0a0a + 0x3030 = 0x3a3a. The full range runs
        // from 0x0a0a to 0xfafa in sixteen steps.
        return 0x0a0a + 0x1010 * RANDOM.nextInt(16);
    }

    private static byte[] random(int length) {
        byte[] result = new byte[length];
        RANDOM.nextBytes(result);
        return result;
    }

    private static byte[] alpn() throws IOException {
        // A protocol list of "h2" and "http/1.1", each preceded by its one-byte length (2 and 8),
        // inside an outer two-byte prefix.
        return Tls13.vector(IpPacket.join(new byte[] {2}, "h2".getBytes(StandardCharsets.US_ASCII), new byte[] {8}, "http/1.1".getBytes(StandardCharsets.US_ASCII)), 2);
    }

    /**
     * Each server extension must match something this client could have offered, otherwise
     * TLS_UNOFFERED_EXTENSION is thrown. The allowed cases are an empty 0x0000, 0x0010,
     * well-formed 0x000a, 0x4469 only for the browser profile with h2 selected, and 0xfe0d only
     * for the browser profile. Returns true only when 0x4469 was accepted.
     */
    public static boolean serverExtensions(byte[] body, String fingerprint) throws IOException {
        Tls13.Cursor cursor = new Tls13.Cursor(body);
        Map<Integer, byte[]> extensions = RealityStream.extensions(cursor.vector(2));
        cursor.end();
        String selected = null;
        if (extensions.containsKey(0x0010)) {
            // The 0x0010 reply must name exactly one protocol, and that protocol must be h2 or
            // http/1.1.
            Tls13.Cursor alpn = new Tls13.Cursor(extensions.get(0x0010));
            Tls13.Cursor list = new Tls13.Cursor(alpn.vector(2));
            selected = new String(list.vector(1), StandardCharsets.US_ASCII);
            list.end();
            alpn.end();
            if (!selected.equals("h2") && !selected.equals("http/1.1")) {
                throw new IOException("TLS_ALPN");
            }
        }
        boolean alps = false;
        for (Map.Entry<Integer, byte[]> extension : extensions.entrySet()) {
            int type = extension.getKey();
            byte[] extensionBody = extension.getValue();
            if (type == 0x0000 && extensionBody.length == 0) {
                continue;
            }
            if (type == 0x0010) {
                continue;
            }
            if (type == 0x000a) {
                Tls13.Cursor groups = new Tls13.Cursor(extensionBody);
                int size = groups.number(2);
                // The size must be non-zero, even and equal to the remaining bytes. For example,
                // 00 02 00 1d passes.
                if (size < 2 || size != groups.remaining() || (size & 1) != 0) {
                    throw new IOException("TLS_SUPPORTED_GROUPS");
                }
                continue;
            }
            if (type == 0x4469 && browser(fingerprint) && "h2".equals(selected)) {
                // Without browser profile and h2, this extension falls through to the unoffered
                // error. Its length must be a multiple of 6 and at most 0xfffc, so 12 bytes pass
                // and 8 fail.
                if (extensionBody.length > 0xfffc || extensionBody.length % 6 != 0) {
                    throw new IOException("TLS_ALPS_SETTINGS");
                }
                alps = true;
                continue;
            }
            if (type == 0xfe0d && browser(fingerprint)) {
                Tls13.Cursor encrypted = new Tls13.Cursor(extensionBody);
                Tls13.Cursor configs = new Tls13.Cursor(encrypted.vector(2));
                encrypted.end();
                // The server's list must be non-empty, and each entry must be a two-byte number
                // followed by a non-empty two-byte-prefixed body.
                if (configs.remaining() == 0) {
                    throw new IOException("TLS_ECH_RETRY");
                }
                while (configs.remaining() > 0) {
                    configs.number(2);
                    if (configs.vector(2).length == 0) {
                        throw new IOException("TLS_ECH_RETRY");
                    }
                }
                continue;
            }
            throw new IOException("TLS_UNOFFERED_EXTENSION");
        }
        return alps;
    }

    /**
     * When alps is false the result is an empty array. Otherwise it is a type-8 handshake message
     * holding a list with one empty 0x4469 extension.
     */
    public static byte[] clientExtensions(boolean alps) throws IOException {
        return !alps ? new byte[0] : new Tls13.Message(8,
                Tls13.vector(ext(0x4469, new byte[0]), 2)).encoded();
    }

    public static byte[] hello(String host, byte[] random, byte[] publicKey, String fingerprint, Integer cipher)
            throws Exception {
        // The host must be a dotted name of at most 253 characters with no trailing dot. Each
        // label is 1 to 63 letters, digits or hyphens and does not start or end with a hyphen.
        // Both random and publicKey must be exactly 32 bytes.
        if (host.isEmpty() || host.length() > 253 || !host.matches("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*") || random.length != 32
                || publicKey.length != 32) {
            throw new IOException("TLS_CLIENT_HELLO_OPTIONS");
        }
        boolean browser = browser(fingerprint);
        if (cipher != null) {
            Tls13.hashSize(cipher);
            // A cipher override is checked with Tls13.hashSize, then rejected outright for the
            // browser profile, whose cipher list is fixed.
            if (browser) {
                throw new IOException("TLS_PROFILE_CIPHER_OVERRIDE");
            }
        }
        // The server name list has a single entry of type 0 carrying the ASCII host with a
        // two-byte prefix.
        byte[] name = Tls13.vector(IpPacket.join(new byte[] {0},
                Tls13.vector(host.getBytes(StandardCharsets.US_ASCII), 2)), 2);
        byte[] extensions;
        byte[] ciphers;
        // The native profile uses a fixed order of six extensions with the single group 0x001d and
        // a key share for it. Its cipher list is either the override alone or the three 0x13xx
        // suites.
        if (!browser) {
            extensions = IpPacket.join(
                    ext(0x0000, name),
                    ext(0x002b, Tls13.vector(words(0x0304), 1)),
                    ext(0x000a, Tls13.vector(words(0x001d), 2)),
                    ext(0x000d, Tls13.vector(words(0x0807), 2)),
                    ext(0x0033, Tls13.vector(IpPacket.join(
                            new byte[] {0x00, 0x1d},
                            Tls13.vector(publicKey, 2)), 2)),
                    ext(0x0010, alpn())
            );
            ciphers = cipher != null ? words(cipher) : words(0x1301, 0x1302, 0x1303);
        } else {
            int first = grease();
            int last = grease();
            // The leading and trailing GREASE extension types are redrawn until they differ,
            // because both go into the same extension list.
            while (last == first) {
                last = grease();
            }
            // The same GREASE group value is listed in 0x000a and given a one-byte key share,
            // ahead of the real 0x001d key share.
            int group = grease();
            ciphers = words(
                    grease(),
                    0x1301, 0x1302, 0x1303,
                    0xc02b, 0xc02f, 0xc02c, 0xc030,
                    0xcca9, 0xcca8, 0xc013, 0xc014,
                    0x009c, 0x009d, 0x002f, 0x0035
            );
            // Random 0xfe0d body: a zero byte, the word 0x0001, a word that is 0x0001 or 0x0003,
            // one random byte, then two two-byte-prefixed random fields. The first field is 32
            // bytes and the second is 144, 176, 208 or 240 bytes.
            byte[] greaseEch = IpPacket.join(new byte[] {0},
                    words(0x0001, RANDOM.nextBoolean() ? 0x0001 : 0x0003),
                    random(1),
                    Tls13.vector(random(32), 2),
                    Tls13.vector(random(new int[] {144, 176, 208, 240}[RANDOM.nextInt(4)]), 2));
            List<byte[]> items = new ArrayList<>(List.of(
                    ext(0x0000, name),
                    ext(0x0017, new byte[0]),
                    ext(0xff01, new byte[] {0}),
                    ext(0x000a, Tls13.vector(words(group, 0x001d, 0x0017, 0x0018), 2)),
                    ext(0x000b, new byte[] {1, 0}),
                    ext(0x0023, new byte[0]),
                    ext(0x0010, alpn()),
                    ext(0x0005, new byte[] {1, 0, 0, 0, 0}),
                    ext(0x000d, Tls13.vector(words(0x0403, 0x0804, 0x0401,
                            0x0503, 0x0805, 0x0501, 0x0806, 0x0601), 2)),
                    ext(0x0012, new byte[0]),
                    ext(0x0033, Tls13.vector(IpPacket.join(
                            words(group),
                            Tls13.vector(new byte[] {0}, 2),
                            words(0x001d),
                            Tls13.vector(publicKey, 2)), 2)),
                    ext(0x002d, new byte[] {1, 1}),
                    ext(0x002b, Tls13.vector(words(grease(), 0x0304, 0x0303), 1)),
                    ext(0x001b, Tls13.vector(words(2), 1)),
                    ext(0x4469, Tls13.vector(Tls13.vector("h2".getBytes(StandardCharsets.US_ASCII), 1), 2)),
                    ext(0xfe0d, greaseEch)
            ));
            // Shuffle the extension order, then wrap it in GREASE extensions.
            for (int i = items.size() - 1; i > 0; i--) {
                // Fisher-Yates shuffle: each slot is swapped with a uniformly chosen index at or
                // below it, so every order of the eighteen items is equally likely.
                Collections.swap(items, i, RANDOM.nextInt(i + 1));
            }
            // The GREASE items are added after the shuffle so they always stay first and last. The
            // first has an empty body and the last a single zero byte.
            items.add(0, ext(first, new byte[0]));
            items.add(ext(last, new byte[] {0}));
            extensions = IpPacket.join(items.toArray(new byte[0][]));
        }
        // Message type 1 holds version bytes 3,3, the random, a 32-byte session id field and the
        // ciphers with a two-byte prefix. Then comes one compression method 0, and finally the
        // extensions with a two-byte prefix.
        return new Tls13.Message(1, IpPacket.join(
                new byte[] {3, 3},
                random,
                new byte[] {32},
                new byte[32],
                Tls13.vector(ciphers, 2),
                new byte[] {1, 0},
                Tls13.vector(extensions, 2)
        )).encoded();
    }
}
