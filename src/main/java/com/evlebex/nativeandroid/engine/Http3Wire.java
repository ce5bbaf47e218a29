/*
 * Encodes and decodes HTTP/3 frames and QPACK header blocks that use only the static table. A
 * frame is an integer type, then a length, then the payload, built with QuicWire and IpPacket
 * helpers. Decoder keeps unparsed stream bytes between calls and returns only whole frames. Header
 * encoding checks the fields, then writes each one as an exact static-table index or as a literal
 * name and value. Header decoding accepts three static-only forms, Huffman-decodes strings when
 * flagged, and runs the same field checks as encoding.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Http3Wire {
    public record Frame(long type,byte[] payload){}

    public record Field(String name,String value){}

    public static byte[] frame(long type,byte[] payload)throws IOException{
        return IpPacket.join(QuicWire.values(type,payload.length),payload);
    }

    public static byte[] settings()throws IOException{
        // The leading byte 0 is the HTTP/3 control stream type, and frame type 4 is SETTINGS. Its
        // pairs set identifier 1 to 0, 6 to 65536 and 7 to 0.
        return IpPacket.join(new byte[]{0},frame(4,QuicWire.values(1,0,6,65536,7,0)));
    }

    public static Map<Long,Long> parseSettings(byte[] data)throws IOException{
        Map<Long,Long> values=new HashMap<>();
        QuicWire.Cursor c=new QuicWire.Cursor(data);
        while(c.remaining()>0){
            long k=c.integer(),v=c.integer();
            // Rejects a repeated identifier, identifiers 2 to 5, and any value above 1 for
            // identifiers 8 and 51, which are treated as flags.
            if(values.put(k,v)!=null||(k>=2&&k<=5)||((k==8||k==51)&&v>1))throw new IOException("H3_SETTINGS");
            if(values.size()>128)throw new IOException("H3_SETTINGS_LIMIT");
        }
        return values;
    }

    /**
     * Writes a QPACK prefixed integer, OR-ing mask into the first byte. With prefix 3, value 10
     * has limit 7, so it writes mask|7 and then 3. Any higher byte is written in 7-bit groups, low
     * group first, with 0x80 marking that more bytes follow.
     */
    private static void prefix(OutputStream out,long value,int prefix,int mask)throws IOException{
        int limit=(1<<prefix)-1;
        if(value<limit){out.write(mask|(int)value);return;}
        out.write(mask|limit);value-=limit;
        while(value>=128){out.write(0x80|(int)(value&127));value>>>=7;}
        out.write((int)value);
    }
    /**
     * Reads at most five continuation bytes (shift 0 to 28) and fails once the total passes 2^30.
     * This keeps the int cast on return from overflowing.
     */
    private static int prefix(QuicWire.Cursor c,int prefix)throws IOException{
        int limit=(1<<prefix)-1,value=c.octet()&limit;
        if(value<limit)return value;
        long result=value;
        for(int shift=0;shift<=28;shift+=7){
            int b=c.octet();
            result+=((long)(b&127))<<shift;
            if(result>1<<30)throw new IOException("QPACK_INTEGER_LIMIT");
            if((b&128)==0)return(int)result;
        }
        throw new IOException("QPACK_INTEGER_LIMIT");
    }

    public static byte[] headers(List<Field> fields)throws IOException{
        validate(fields);
        ByteArrayOutputStream block=new ByteArrayOutputStream();
        block.write(0);block.write(0); // static-only; no dynamic table use.
        for(Field field:fields){
            int exact=-1;
            // Only an exact name-and-value match is reused. A field whose name alone is in the
            // table is still written with a literal name.
            for(int i=0;i<HttpWireConstants.FIELDS.length;i++)
                if(field.name.equals(HttpWireConstants.FIELDS[i][0])&&field.value.equals(HttpWireConstants.FIELDS[i][1])){exact=i;break;}
            // 0xc0 sets the indexed bit and the static-table bit above a 6-bit index.
            if(exact>=0){prefix(block,exact,6,0xc0);continue;}
            byte[] name=field.name.getBytes(StandardCharsets.UTF_8),value=field.value.getBytes(StandardCharsets.UTF_8);
            // 0x30 is a literal name with the never-indexed bit set and the Huffman bit clear. The
            // value's 7-bit prefix is also written with the Huffman bit clear.
            prefix(block,name.length,3,0x30);block.write(name);prefix(block,value.length,7,0);block.write(value);
        }
        byte[] result=block.toByteArray();
        if(result.length>65536)throw new IOException("QPACK_HEADER_LIMIT");
        return result;
    }

    private static String string(QuicWire.Cursor c,int prefix,int huffmanMask)throws IOException{
        if(c.remaining()==0)throw new EOFException("QPACK_TRUNCATED");
        // The Huffman flag sits in the same first byte as the length, so it is read before
        // prefix() consumes that byte.
        boolean huffman=(c.bytes[c.pos]&huffmanMask)!=0;int length=prefix(c,prefix);
        if(length>65536)throw new IOException("QPACK_STRING_LIMIT");
        byte[] raw=c.take(length);
        byte[] decoded=huffman?huffman(raw):raw;
        try{
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(decoded)).toString();
        }catch(CharacterCodingException ex){throw new IOException("QPACK_UTF8");}
    }
    public static List<Field> headers(byte[] block)throws IOException{
        // Two bytes is the least a prefix can take: one for the required insert count and one for
        // the base.
        if(block.length<2||block.length>65536)throw new IOException("QPACK_HEADER_LIMIT");
        QuicWire.Cursor c=new QuicWire.Cursor(block);
        // Required insert count and delta base are zero for static-only QPACK.
        if(prefix(c,8)!=0||c.remaining()==0||(c.bytes[c.pos]&0x80)!=0||prefix(c,7)!=0)
            throw new IOException("QPACK_DYNAMIC_DISABLED");
        List<Field> fields=new ArrayList<>();
        while(c.remaining()>0){
            if(fields.size()>=64)throw new IOException("QPACK_FIELD_LIMIT");
            // 1x is an indexed line, 01 is a literal with a name index, and 001 is a literal with
            // a literal name. A first byte of 0000 starts a post-base form, which would need the
            // dynamic table.
            int first=c.bytes[c.pos];
            if((first&0x80)!=0){
                if((first&0x40)==0)throw new IOException("QPACK_DYNAMIC_DISABLED");
                // Index 99 and above falls outside the 99-entry static table.
                int index=prefix(c,6);if(index>=99)throw new IOException("QPACK_INDEX");
                fields.add(new Field(HttpWireConstants.FIELDS[index][0],HttpWireConstants.FIELDS[index][1]));
            }else if((first&0x40)!=0){
                // 0x10 is the static-table bit for a name reference. The bit above it, the
                // never-indexed flag, is ignored.
                if((first&0x10)==0)throw new IOException("QPACK_DYNAMIC_DISABLED");
                int index=prefix(c,4);if(index>=99)throw new IOException("QPACK_INDEX");
                fields.add(new Field(HttpWireConstants.FIELDS[index][0],string(c,7,0x80)));
            }else if((first&0x20)!=0) fields.add(new Field(string(c,3,0x08),string(c,7,0x80)));
            else throw new IOException("QPACK_DYNAMIC_DISABLED");
        }
        validate(fields);return fields;
    }

    /**
     * Names must be lowercase token characters, optionally after one leading colon. Values may
     * hold a tab but no other control character or DEL. Every pseudo-header must come before the
     * first regular field and appear only once. Each field adds its UTF-8 name and value lengths
     * plus 32 to the 65536-byte size budget.
     */
    private static void validate(List<Field> fields)throws IOException{
        if(fields.size()>64)throw new IOException("QPACK_FIELD_LIMIT");
        boolean regular=false;Set<String> pseudo=new HashSet<>();long size=0;
        for(Field field:fields){
            String name=field.name(),token=name.startsWith(":")?name.substring(1):name;
            if(!token.matches("[a-z0-9!#$%&'*+.^_`|~\\-]+")||
                    field.value.chars().anyMatch(c->c!='\t'&&(c<32||c==127)))
                throw new IOException("QPACK_FIELD");
            if(name.startsWith(":")){
                if(regular||!pseudo.add(name))throw new IOException("QPACK_PSEUDO");
            }else regular=true;
            size+=name.getBytes(StandardCharsets.UTF_8).length+field.value.getBytes(StandardCharsets.UTF_8).length+32L;
            if(size>65536)throw new IOException("QPACK_HEADER_LIMIT");
        }
    }

    // Maps (code length << 32 | code) to its symbol; symbol 256 is rejected when decoded.
    private static final Map<Long,Integer> SYMBOLS=new HashMap<>();
    static{
        // Keys combine bit length and code so that codes with the same bits but different lengths
        // stay distinct.
        for(int i=0;i<HttpWireConstants.CODES.length;i++)SYMBOLS.put((((long)HttpWireConstants.LENGTHS[i])<<32)|(HttpWireConstants.CODES[i]&0xffffffffL),i);
    }
    /**
     * Adds one bit at a time and looks up the (bits, value) pair after each bit. A match emits the
     * symbol and resets the accumulator. No match by 30 bits is an error.
     */
    public static byte[] huffman(byte[] input)throws IOException{
        ByteArrayOutputStream out=new ByteArrayOutputStream();long value=0;int bits=0;
        for(byte raw:input)for(int b=7;b>=0;b--){
            value=(value<<1)|((raw>>>b)&1);bits++;
            Integer symbol=SYMBOLS.get((((long)bits)<<32)|value);
            if(symbol!=null){
                if(symbol==256||out.size()>=65536)throw new IOException("HUFFMAN_SYMBOL");
                out.write(symbol);value=0;bits=0;
            }else if(bits>=30)throw new IOException("HUFFMAN_CODE");
        }
        // Leftover padding must be at most 7 bits and all ones. Three leftover bits 111 pass, 110
        // fails.
        if(bits>7||value!=((1L<<bits)-1))throw new IOException("HUFFMAN_PADDING");
        return out.toByteArray();
    }
    private Http3Wire(){}
    public static final class Decoder {
        private byte[] buffer=new byte[0];
        /**
         * Parsing stops at the first frame whose header or payload is not yet complete. The buffer
         * is then cut back to the end of the last whole frame, so the next call resumes there.
         */
        public List<Frame> append(byte[] stream)throws IOException{
            if((long)buffer.length+stream.length>(1L<<17))throw new IOException("H3_BUFFER_LIMIT");
            buffer=IpPacket.join(buffer,stream);
            QuicWire.Cursor c=new QuicWire.Cursor(buffer);
            List<Frame> frames=new ArrayList<>();int consumed=0;
            while(c.remaining()>0){
                try{
                    long type=c.integer(),length=c.integer();
                    // The length cap is checked before the completeness check, so an oversized
                    // frame fails at once instead of waiting for more data.
                    if(length>65536)throw new IOException("H3_FRAME_LIMIT");
                    if(length>c.remaining())break;
                    frames.add(new Frame(type,c.take((int)length)));consumed=c.pos;
                }catch(EOFException truncated){break;}
            }
            buffer=Arrays.copyOfRange(buffer,consumed,buffer.length);return frames;
        }
        /**
         * True while bytes of a partial frame remain buffered.
         */
        public boolean incomplete(){return buffer.length>0;}
    }
}
