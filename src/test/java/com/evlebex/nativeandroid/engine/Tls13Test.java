/*
 * Checks the TLS 1.3 pieces against fixed vectors, in handshake order. The steps cover the XDH
 * shared secret, the key schedule fed by a growing transcript, both Finished values, and sealing
 * and opening of records. Each stage takes the previous stage's output, so the transcript must
 * grow in message order: the hellos, then the rest of the server flight, then the server Finished,
 * and only then the application secrets. A second test only round-trips a record under another
 * suite code.
 */
package com.evlebex.nativeandroid.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HexFormat;

import org.junit.Test;

/** RFC 8448 section 3 (simple 1-RTT handshake, TLS_AES_128_GCM_SHA256). */
public class Tls13Test {
    /**
     * Spaces are removed before parsing, so the vectors can be written in byte groups and split
     * across string pieces with no space at the joins.
     */
    private static byte[] hex(String value) { return HexFormat.of().parseHex(value.replace(" ", "")); }

    /**
     * The hello messages serve only as transcript input, joined in client-then-server order.
     */
    private static final String CLIENT_HELLO = "01 00 00 c0 03 03 cb 34 ec b1 e7 81 63 ba 1c 38 c6 da cb 19 6a 6d ff a2 1a 8d 99 12 ec 18 a2 ef 62 83"
        + "02 4d ec e7 00 00 06 13 01 13 03 13 02 01 00 00 91 00 00 00 0b 00 09 00 00 06 73 65 72 76 65 72 ff 01 00 01 00 00 0a 00 14 00"
        + "12 00 1d 00 17 00 18 00 19 01 00 01 01 01 02 01 03 01 04 00 23 00 00 00 33 00 26 00 24 00 1d 00 20 99 38 1d e5 60 e4 bd 43 d2"
        + "3d 8e 43 5a 7d ba fe b3 c0 6e 51 c1 3c ae 4d 54 13 69 1e 52 9a af 2c 00 2b 00 03 02 03 04 00 0d 00 20 00 1e 04 03 05 03 06 03"
        + "02 03 08 04 08 05 08 06 04 01 05 01 06 01 02 01 04 02 05 02 06 02 02 02 00 2d 00 02 01 01 00 1c 00 02 40 01";
    private static final String SERVER_HELLO = "02 00 00 56 03 03 a6 af 06 a4 12 18 60 dc 5e 6e 60 24 9c d3 4c 95 93 0c 8a c5 cb 14 34 da c1 55 77 2e"
        + "d3 e2 69 28 00 13 01 00 00 2e 00 33 00 24 00 1d 00 20 c9 82 88 76 11 20 95 fe 66 76 2b db f7 c6 72 e1 56 d6 cc 25 3b 83 3d f1"
        + "dd 69 b1 b0 4e 75 1f 0f 00 2b 00 02 03 04";
    /**
     * Joined after the hellos; the server Finished is then computed over a transcript that
     * includes it.
     */
    private static final String SERVER_FLIGHT = "08 00 00 24 00 22 00 0a 00 14 00 12 00 1d 00 17 00 18 00 19 01 00 01 01 01 02 01 03 01 04 00 1c"
        + "00 02 40 01 00 00 00 00"
        + "0b 00 01 b9 00 00 01 b5 00 01 b0 30 82 01 ac 30 82 01 15 a0 03 02 01 02 02 01 02 30 0d 06 09 2a 86 48"
        + "86 f7 0d 01 01 0b 05 00 30 0e 31 0c 30 0a 06 03 55 04 03 13 03 72 73 61 30 1e 17 0d 31 36 30 37 33 30 30 31 32 33 35 39 5a 17"
        + "0d 32 36 30 37 33 30 30 31 32 33 35 39 5a 30 0e 31 0c 30 0a 06 03 55 04 03 13 03 72 73 61 30 81 9f 30 0d 06 09 2a 86 48 86 f7"
        + "0d 01 01 01 05 00 03 81 8d 00 30 81 89 02 81 81 00 b4 bb 49 8f 82 79 30 3d 98 08 36 39 9b 36 c6 98 8c 0c 68 de 55 e1 bd b8 26"
        + "d3 90 1a 24 61 ea fd 2d e4 9a 91 d0 15 ab bc 9a 95 13 7a ce 6c 1a f1 9e aa 6a f9 8c 7c ed 43 12 09 98 e1 87 a8 0e e0 cc b0 52"
        + "4b 1b 01 8c 3e 0b 63 26 4d 44 9a 6d 38 e2 2a 5f da 43 08 46 74 80 30 53 0e f0 46 1c 8c a9 d9 ef bf ae 8e a6 d1 d0 3e 2b d1 93"
        + "ef f0 ab 9a 80 02 c4 74 28 a6 d3 5a 8d 88 d7 9f 7f 1e 3f 02 03 01 00 01 a3 1a 30 18 30 09 06 03 55 1d 13 04 02 30 00 30 0b 06"
        + "03 55 1d 0f 04 04 03 02 05 a0 30 0d 06 09 2a 86 48 86 f7 0d 01 01 0b 05 00 03 81 81 00 85 aa d2 a0 e5 b9 27 6b 90 8c 65 f7 3a"
        + "72 67 17 06 18 a5 4c 5f 8a 7b 33 7d 2d f7 a5 94 36 54 17 f2 ea e8 f8 a5 8c 8f 81 72 f9 31 9c f3 6b 7f d6 c5 5b 80 f2 1a 03 01"
        + "51 56 72 60 96 fd 33 5e 5e 67 f2 db f1 02 70 2e 60 8c ca e6 be c1 fc 63 a4 2a 99 be 5c 3e b7 10 7c 3c 54 e9 b9 eb 2b d5 20 3b"
        + "1c 3b 84 e0 a8 b2 f7 59 40 9b a3 ea c9 d9 1d 40 2d cc 0c c8 f8 96 12 29 ac 91 87 b4 2b 4d e1 00 00"
        + "0f 00 00 84 08 04 00 80 5a 74 7c 5d 88 fa 9b d2 e5 5a b0 85 a6 10 15 b7 21 1f 82 4c d4 84 14 5a"
        + "b3 ff 52 f1 fd a8 47 7b 0b 7a bc 90 db 78 e2 d3 3a 5c 14 1a 07 86 53 fa 6b ef 78 0c 5e a2 48 ee aa a7 85 c4 f3 94 ca b6 d3 0b"
        + "be 8d 48 59 ee 51 1f 60 29 57 b1 54 11 ac 02 76 71 45 9e 46 44 5c 9e a5 8c 18 1e 81 8e 95 b8 c3 fb 0b f3 27 84 09 d3 be 15 2a"
        + "3d a5 04 3e 06 3d da 65 cd f5 ae a2 0d 53 df ac d4 2f 74 f3";

    @Test public void keyScheduleAndRecordsMatchRfc8448() throws Exception {
        // A PKCS#8-wrapped XDH private key and a raw peer public value go in, and shared must
        // yield the expected 32-byte secret.
        byte[] shared = Tls13.shared(KeyFactory.getInstance("XDH").generatePrivate(new PKCS8EncodedKeySpec(hex("302e020100300506032b656e04220420"
            + "49af42ba7f7994852d713ef2784bcbcaa7911de26adc5642cb634540e7ea5005"))), hex("c9828876112095fe66762bdbf7c672e156d6cc253b833df1dd69b1b04e751f0f"));
        assertArrayEquals(hex("8bd4054fb55b9d63fdfbacf9f04b9f0d35e6d63f537563efd46272900f89492d"), shared);
        byte[] transcript = IpPacket.join(hex(CLIENT_HELLO), hex(SERVER_HELLO));
        // make takes the shared secret and the hello transcript. handshake() and the two
        // directional handshake secrets come from those two inputs alone.
        Tls13.Schedule schedule = Tls13.Schedule.make(shared, transcript);
        assertArrayEquals(hex("1dc826e93606aa6fdc0aadc12f741b01046aa6b99f691ed221a9f0ca043fbeac"), schedule.handshake());
        assertArrayEquals(hex("b3eddb126e067f35a780b3abf45e2d8f3b1a950738f52e9600746a0e27a55a21"), schedule.clientHandshake());
        assertArrayEquals(hex("b67b7d690cc16c4e75e54213cb2d37b4e9c912bcded9105d42befd59d391ad38"), schedule.serverHandshake());
        transcript = IpPacket.join(transcript, hex(SERVER_FLIGHT));
        // The server Finished is computed from the server handshake secret over the transcript up
        // to the end of the server flight.
        byte[] serverFinished = Tls13.finished(schedule.serverHandshake(), transcript);
        assertArrayEquals(hex("9b9b141d906337fbd2cbdce71df4deda4ab42c309572cb7fffee5454b78f0718"), serverFinished);
        // Encoded with its header as message type 20 and then joined, because the application
        // secrets cover the transcript through the server Finished.
        transcript = IpPacket.join(transcript, new Tls13.Message(20, serverFinished).encoded());
        // application returns two secrets. Index 0 is the one used below to seal and open
        // application data.
        byte[][] application = schedule.application(transcript);
        assertArrayEquals(hex("9e40646ce79a7f9dc05af8889bce6552875afa0b06df0087f792ebb7c17504a5"), application[0]);
        assertArrayEquals(hex("a11af9f05531f856ad47116b45a950328204b4f44bfb6b3a4b4f1f3fcb631643"), application[1]);
        // Client Finished and application data records: the "key"/"iv" expansions, nonce and record header.
        byte[] finished = new Tls13.Message(20, Tls13.finished(schedule.clientHandshake(), transcript)).encoded();
        assertArrayEquals(hex("17030300 35 75ec4dc238cce60b298044a71e219c56cc77b0517fe9b93c7a4bfc44d87f38f80338ac98fc46deb384bd1caeacab6867d726c40546"),
            new Tls13.Records(schedule.clientHandshake()).seal(finished, 22, 0));
        // The payload bytes run from 0 to 49, giving a 50-byte body.
        byte[] payload = new byte[50], record = hex("17030300 43 a23f7054b62c94d0affafe8228ba55cbefacea42f914aa66bcab3f2b9819a8a5b46b395bd54a9a20441e2b62974e1f5a6292a2977014bd1e3deae63aeebb21694915e4");
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
        assertArrayEquals(record, new Tls13.Records(application[0]).seal(payload, 23, 0));
        // Opening the same record with a fresh Records yields type 23 and the original body.
        Tls13.Message opened = new Tls13.Records(application[0]).open(record);
        assertEquals(23, opened.type());
        assertArrayEquals(payload, opened.body());
    }

    @Test public void chachaRecordsRoundTrip() throws Exception {
        byte[] secret = new byte[32];
        // Both sides use the same secret. Suite code 0x1303 replaces the default of the
        // one-argument constructor, and only the round trip is checked, not fixed output bytes.
        Tls13.Message opened = new Tls13.Records(secret, 0x1303).open(new Tls13.Records(secret, 0x1303).seal(new byte[]{1, 2, 3}, 23, 0));
        assertEquals(23, opened.type());
        assertArrayEquals(new byte[]{1, 2, 3}, opened.body());
    }
}
