/*
 * Builds an in-memory matcher from two protobuf-encoded rule files, keeping only the group whose
 * code is "cn". The constructor sorts domain entries into exact names, suffixes, keyword
 * substrings and restricted regexes, and inserts IP entries into separate IPv4 and IPv6 binary
 * tries. Reader walks the wire format and yields Field values whose Slice views point into the
 * input arrays, country picks the group's entries, and insert grows the tries. After construction,
 * containsDomain and containsAddress only read this state. Malformed or oversized input throws
 * IllegalArgumentException.
 */
package com.evlebex.nativeandroid.domain;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class GeoRules {
    private final Set<String> suffixes = new HashSet<>();
    private final Set<String> exact = new HashSet<>();
    private final List<String> keywords = new ArrayList<>();
    private final List<Pattern> regex = new ArrayList<>();
    private final List<Branch> ipv4Branches = new ArrayList<>();
    private final List<Branch> ipv6Branches = new ArrayList<>();
    public final int domainCount;
    public final int prefixCount;

    public GeoRules(byte[] domainGeoSite, byte[] ipGeoIp) throws Exception {
        // Each trie's root must sit at index 0, because insert and containsAddress both start
        // their walk from node 0.
        ipv4Branches.add(new Branch()); ipv6Branches.add(new Branch());
        var domainEntries = country(domainGeoSite); domainCount = domainEntries.size();
        for (var entry : domainEntries) { int type = 0; String value = null; var r = new Reader(entry);
            // Field 1 is the match type and field 2 the lowercased value; a repeated field
            // overwrites the earlier one, and other field ids are ignored.
            for (Field f; (f = r.next()) != null;) { if (f.id == 1) { if (f.number == null || f.number < 0 || f.number > 3) throw invalid(); type=f.number.intValue(); } if (f.id == 2) { if (f.value == null) throw invalid(); value=f.value.text().toLowerCase(Locale.ROOT); } }
            if (value == null || value.isEmpty() || value.getBytes(StandardCharsets.UTF_8).length > 512) throw invalid();
            // Regexes are limited to 128 patterns of at most 256 chars, with no parentheses,
            // braces or backslashes and at most one of *, + or ?, so "^ads.*cn$" is accepted and
            // "a+b*" is rejected with GEO_REGEX_UNSUPPORTED.
            switch (type) { case 0 -> { if (keywords.size() >= 1024) throw invalid(); keywords.add(value); } case 1 -> { if (regex.size() >= 128 || value.length() > 256 || value.matches(".*[(){}\\\\].*") || value.chars().filter(c -> c=='*'||c=='+'||c=='?').count()>1) throw new IllegalArgumentException("GEO_REGEX_UNSUPPORTED"); regex.add(Pattern.compile(value)); } case 2 -> { if (domain(value) == null) throw invalid(); suffixes.add(value); } case 3 -> { if (domain(value) == null) throw invalid(); exact.add(value); } default -> throw invalid(); }
        }
        // The count check runs before any insert, so more than 100,000 prefixes fails without
        // building the tries.
        var prefixes = country(ipGeoIp); if (prefixes.size() > 100_000) throw invalid(); prefixCount = prefixes.size();
        for (var entry : prefixes) { byte[] bytes=null; int prefix=0; var r=new Reader(entry); for (Field f; (f=r.next()) != null;) { if (f.id==1) { if (f.value == null) throw invalid(); bytes=f.value.bytes(); } if (f.id==2) { if (f.number == null || f.number < 0 || f.number > 128) throw invalid(); prefix=f.number.intValue(); } }
            // The prefix may not exceed the address width: a 4-byte entry with prefix 33 is
            // rejected, while 4 bytes with prefix 8 go to the IPv4 trie.
            if (bytes == null || (bytes.length != 4 && bytes.length != 16) || prefix > bytes.length * 8) throw invalid(); insert(bytes, prefix);
        }
    }

    private static IllegalArgumentException invalid() { return new IllegalArgumentException("GEO_FORMAT"); }
    // Returns the entries (field 2) of the single non-reversed "cn" group in the file.
    private static List<Slice> country(byte[] file) throws Exception { if (file.length == 0 || file.length > 67_108_864) throw invalid(); Slice cn = null; var top = new Reader(new Slice(file, 0, file.length)); for (Field field; (field = top.next()) != null;) { if (field.id != 1) continue; String code = null; boolean reverseMatch = false; if (field.value == null) throw invalid(); var group = new Reader(field.value); for (Field f; (f=group.next()) != null;) { if (f.id == 1) { if (f.value == null) throw invalid(); code = f.value.text(); } if (f.id == 3 && f.number != null && f.number == 1) reverseMatch=true; } if ("cn".equalsIgnoreCase(code)) { if (cn != null || reverseMatch) throw invalid(); cn = field.value; } } if (cn == null) throw invalid(); var result = new ArrayList<Slice>(); for (var group = new Reader(cn); true;) { var f=group.next(); if (f==null) break; if(f.id==2 && f.value!=null){ if(result.size()>=250_000)throw invalid(); result.add(f.value); } } if (result.isEmpty()) throw invalid(); return result; }

    public static String domain(String input) { var value = input.toLowerCase(Locale.ROOT); if (value.endsWith(".")) value = value.substring(0, value.length()-1); if (value.isEmpty() || value.length()>253 || !value.matches("[a-z0-9.-]+")) return null; for (var label : value.split("\\.", -1)) { if (label.isEmpty() || label.length()>63 || label.startsWith("-") || label.endsWith("-")) return null; } return value; }
    /**
     * Suffix lookup strips one leftmost label per pass, so "a.b.cn" tests "a.b.cn", then "b.cn",
     * then "cn"; keywords match any substring and regexes use find, so they are unanchored.
     */
    public boolean containsDomain(String host) { var value = domain(host); if (value == null) return false; if (exact.contains(value)) return true; var query=value; while(true){ if(suffixes.contains(query)) return true; int dot=query.indexOf('.'); if(dot<0) break; query=query.substring(dot+1);} for(var keyword:keywords) if(value.contains(keyword)) return true; for(var pattern:regex) if(pattern.matcher(value).find()) return true; return false; }
    /**
     * Walks the prefix bits most significant first, creating a Branch for each missing child, and
     * marks the node at depth prefix as terminal; prefix 0 marks the root, which then matches
     * every address of that family.
     */
    private void insert(byte[] bytes,int prefix){var trie=bytes.length==4?ipv4Branches:ipv6Branches;int node=0;for(int bit=0;bit<prefix;bit++){var item=trie.get(node);boolean one=(bytes[bit/8]&(128>>>(bit%8)))!=0;int next=one?item.one:item.zero;if(next<0){if(trie.size()>=1_000_000)throw invalid();next=trie.size();trie.add(new Branch());if(one)item.one=next;else item.zero=next;}node=next;}trie.get(node).terminal=true;}
    /**
     * An IPv4-mapped IPv6 address (ten zero bytes then two 0xFF bytes) is looked up as its last
     * four bytes in the IPv4 trie. The walk returns true at the first terminal node, i.e. when any
     * stored prefix covers the address.
     */
    public boolean containsAddress(byte[] ip){if(ip.length==16){boolean mapped=true;for(int i=0;i<10;i++)mapped&=ip[i]==0;if(mapped&&ip[10]==-1&&ip[11]==-1)return containsAddress(java.util.Arrays.copyOfRange(ip,12,16));}if(ip.length!=4&&ip.length!=16)return false;var trie=ip.length==4?ipv4Branches:ipv6Branches;int node=0;for(int bit=0;bit<ip.length*8;bit++){var item=trie.get(node);if(item.terminal)return true;int next=(ip[bit/8]&(128>>>(bit%8)))!=0?item.one:item.zero;if(next<0)return false;node=next;}return trie.get(node).terminal;}
    /**
     * Child links are indices into the owning trie list, with -1 meaning no child.
     */
    private static final class Branch{int zero=-1;int one=-1;boolean terminal;}
    /**
     * text decodes strictly and throws on malformed UTF-8; bytes returns a copy of the viewed
     * range.
     */
    private record Slice(byte[] data,int start,int end){ String text()throws Exception{return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data,start,end-start)).toString();} byte[] bytes(){return java.util.Arrays.copyOfRange(data,start,end);} }
    /**
     * number is set for varint fields and value for length-delimited ones; fixed 32- and 64-bit
     * fields are skipped with both null.
     */
    private record Field(int id, Long number, Slice value){}
    // Minimal protobuf wire-format reader over a slice.
    private static final class Reader{final byte[]b;int p,e;Reader(Slice s){b=s.data;p=s.start;e=s.end;}long integer(){long result=0;for(int i=0;i<10;i++){if(p>=e)throw invalid();int value=b[p++]&255;if(i==9&&value>1)throw invalid();result|=((long)value&127)<<(i*7);if(value<128)return result;}throw invalid();}Field next(){if(p==e)return null;long tag=integer();if(tag<0||tag>>>3==0||tag>>>3>0x1fff_ffffL)throw invalid();int id=(int)(tag>>>3);int wire=(int)(tag&7);if(wire==0)return new Field(id,integer(),null);if(wire==2){long length=integer();if(length<0||length>e-p)throw invalid();var slice=new Slice(b,p,p+(int)length);p+=(int)length;return new Field(id,null,slice);}if(wire==1||wire==5){int length=wire==1?8:4;if(length>e-p)throw invalid();p+=length;return new Field(id,null,null);}throw invalid();}}
}
