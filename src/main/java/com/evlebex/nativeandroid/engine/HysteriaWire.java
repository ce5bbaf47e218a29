/*
 * Frames proxied TCP connect requests and UDP datagrams that carry a session id, packet id,
 * fragment index and count, a length-prefixed text address and a payload. fragment splits one
 * payload into datagrams that fit a size limit, and datagram parses a single datagram back while
 * checking its header and address. Assembler collects fragments keyed by session and packet and
 * returns the joined payload once every part has arrived. sameAddress compares two host:port
 * strings, either literally or as numeric IP addresses.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HysteriaWire{
  /**
   * index is the zero-based fragment position; count is the total number of fragments, which
   * datagram() keeps between 1 and 255.
   */
  public record Datagram(int session,int packet,int index,int count,String address,byte[] payload){}
  public static final class Assembler{
    /**
     * parts is indexed by fragment index, received counts the filled slots, size sums their bytes,
     * and created holds the time of the first fragment.
     */
    private static final class Group{final long created;final String address;final byte[][] parts;int received,size;Group(Datagram x,long t){created=t;address=x.address;parts=new byte[x.count][];}}
    /**
     * buffered totals the payload bytes held across all groups, so the 1048576 cap spans every
     * session.
     */
    private final Map<Long,Group>groups=new LinkedHashMap<>();private int buffered;
    /**
     * Returns the whole payload when a datagram is unfragmented or completes its group. Returns
     * null while parts are missing or for an identical duplicate. Before any of this, groups
     * created more than 2000 units of now earlier are evicted and their bytes released, so callers
     * must pass the same clock on each call.
     */
    public synchronized byte[]accept(Datagram x,long now)throws IOException{
      for(Iterator<Group>it=groups.values().iterator();it.hasNext();){Group g=it.next();if(now-g.created>2000){buffered-=g.size;it.remove();}}
      // fragments are grouped by session id and packet id
      if(x.count==1)return x.payload;long key=((long)x.session<<16)|x.packet&0xffffL;Group g=groups.get(key);
      // At most 64 groups may be open at once.
      if(g==null){if(groups.size()>=64)throw new IOException("HY2_ASSEMBLY_LIMIT");g=new Group(x,now);groups.put(key,g);}
      // A fragment whose count or address differs from the group's first fragment discards the
      // whole group.
      if(g.parts.length!=x.count||!g.address.equals(x.address)){groups.remove(key);buffered-=g.size;throw new IOException("HY2_FRAGMENT_CONFLICT");}
      byte[]old=g.parts[x.index];if(old!=null){if(!Arrays.equals(old,x.payload))throw new IOException("HY2_FRAGMENT_CONFLICT");return null;}
      // A reassembled payload may not exceed 65507 bytes, the largest UDP payload.
      if(g.size+x.payload.length>65507||buffered+x.payload.length>1048576)throw new IOException("HY2_ASSEMBLY_LIMIT");
      g.parts[x.index]=x.payload;g.size+=x.payload.length;g.received++;buffered+=x.payload.length;if(g.received!=g.parts.length)return null;
      // Parts are joined in index order, and removing the group stops its bytes counting toward
      // buffered.
      ByteArrayOutputStream out=new ByteArrayOutputStream();for(byte[] part:g.parts)out.write(part);groups.remove(key);buffered-=g.size;return out.toByteArray();}
  }
  /**
   * The request is QuicWire-encoded type 0x401 and address length, then the address, then the
   * encoded body length and the body.
   */
  public static byte[]tcp(String address,byte[]body)throws IOException{byte[]a=text(address);if(a.length>2048||body.length>4096)throw new IOException("HY2_TCP_SIZE");return IpPacket.join(QuicWire.values(0x401L,a.length),a,QuicWire.integer(body.length),body);}
  /**
   * Accepts a printable-ASCII host:port with a non-empty host and a port from 1 to 65535. Only the
   * last colon splits, so "[::1]:53" passes and "a:0" fails.
   */
  private static byte[]text(String address)throws IOException{if(address.isEmpty()||address.length()>2048||address.chars().anyMatch(c->c<33||c>126))throw new IOException("HY2_ADDRESS");int i=address.lastIndexOf(':');if(i<1||!address.substring(i+1).matches("[0-9]{1,5}"))throw new IOException("HY2_ADDRESS");int port=Integer.parseInt(address.substring(i+1));if(port<1||port>65535)throw new IOException("HY2_ADDRESS");return address.getBytes(StandardCharsets.UTF_8);}
  /**
   * overhead is the address length prefix, the 8 header bytes and the address itself. For example,
   * with limit 1200, an 11-byte address and a 1-byte prefix, chunk is 1180 and a 3000-byte payload
   * becomes 3 datagrams of 1180, 1180 and 640 bytes. An empty payload still yields one datagram.
   */
  public static List<byte[]>fragment(int session,int packet,String address,byte[]payload,int limit)throws IOException{byte[]a=text(address);if(a.length>2048||payload.length>65507)throw new IOException("HY2_UDP_SIZE");int overhead=QuicWire.integer(a.length).length+8+a.length,chunk=limit-overhead;if(chunk<=0)throw new IOException("HY2_DATAGRAM_LIMIT");int count=Math.max(1,(payload.length+chunk-1)/chunk);if(count>255)throw new IOException("HY2_FRAGMENT_LIMIT");List<byte[]> out=new ArrayList<>();
    // The header holds a 4-byte session, a 2-byte packet id, then an index byte and a count byte.
    for(int i=0;i<count;i++){byte[]header=new byte[8];IpPacket.put32(header,0,session);IpPacket.put16(header,4,packet);header[6]=(byte)i;header[7]=(byte)count;out.add(IpPacket.join(header,QuicWire.integer(a.length),a,Arrays.copyOfRange(payload,i*chunk,Math.min(payload.length,(i+1)*chunk))));}return out;}
  public static Datagram datagram(byte[]body)throws IOException{if(body.length<9)throw new IOException("HY2_DATAGRAM");QuicWire.Cursor r=new QuicWire.Cursor(body);int session=IpPacket.u32(r.take(4),0),packet=IpPacket.u16(r.take(2),0);int index=r.octet(),count=r.octet();byte[]address=r.vector(2048);
    // index is checked against count only when count exceeds 1. The address must be strict UTF-8
    // and pass text(), and all remaining bytes form the payload.
    if(count==0||(count>1&&index>=count)||address.length==0||r.remaining()>65507)throw new IOException("HY2_FRAGMENT");String text;try{text=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(address)).toString();}catch(CharacterCodingException error){throw new IOException("HY2_ADDRESS_UTF8");}text(text);return new Datagram(session,packet,index,count,text,r.take(r.remaining()));}
  /**
   * Identical strings match. Otherwise the port text must be equal, and both hosts, with brackets
   * stripped, must contain only hex digits, colons and dots and produce equal address bytes. Any
   * exception yields false.
   */
  public static boolean sameAddress(String a,String b){if(a.equals(b))return true;try{int i=a.lastIndexOf(':'),j=b.lastIndexOf(':');if(i<1||j<1||!a.substring(i+1).equals(b.substring(j+1)))return false;String ha=a.substring(0,i).replace("[","").replace("]",""),hb=b.substring(0,j).replace("[","").replace("]","");return ha.matches("[0-9a-fA-F:.]+")&&hb.matches("[0-9a-fA-F:.]+")&&Arrays.equals(InetAddress.getByName(ha).getAddress(),InetAddress.getByName(hb).getAddress());}catch(Exception ignored){return false;}}
  private HysteriaWire(){}
}
