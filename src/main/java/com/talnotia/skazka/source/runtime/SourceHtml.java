/*
 * Finds HTML elements matching a small selector and returns each one's attributes, tag-stripped
 * text and inner HTML as JSON rows. It makes one forward scan over the markup and keeps a stack of
 * open elements. An element is only reported when its closing tag arrives, or immediately if it is
 * void. Input size, step count, stack depth, row count and output size are all capped, and
 * exceeding any cap throws SourceJsonProgram.Failure.
 */
package com.talnotia.skazka.source.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceHtml {
    /**
     * The selector is validated before any scanning. The lowercased copy l keeps the same offsets
     * as html and is used only to find closing script and style tags.
     */
    static JSONArray select(String html, JSONObject sel) throws Exception { selector(sel); if (html.length()>4*1024*1024) throw new SourceJsonProgram.Failure(); String l=lower(html); JSONArray out=new JSONArray(); ArrayList<Node> st=new ArrayList<>(); long outBytes=0; int pos=0,seen=0;
        while(pos<html.length()){ if(Thread.currentThread().isInterrupted()||++seen>100000) throw new SourceJsonProgram.Failure(); int a=html.indexOf('<',pos); if(a<0)break;
            if(html.startsWith("<!--",a)){int e=html.indexOf("-->",a+4); pos=e<0?html.length():e+3; continue;}
            // Scans to the first '>' outside quotes, so a '>' inside an attribute value does not
            // end the tag.
            int b=a+1; char q=0; while(b<html.length()&&b-a<16384){char c=html.charAt(b); if(q!=0){ if(c==q)q=0;} else if(c=='\''||c=='"')q=c; else if(c=='>')break; b++;}
            // An unterminated tag, or one 16384 characters or longer, aborts the whole call. Tags
            // starting with '!', such as a doctype, are skipped.
            if(b>=html.length()||b-a>=16384) throw new SourceJsonProgram.Failure(); String tag=html.substring(a+1,b).trim(); pos=b+1; if(tag.isEmpty()||tag.startsWith("!"))continue;
            // Tags without a leading letter, digit or dash are ignored, for example "<?xml".
            boolean close=tag.startsWith("/"); int k=close?1:0,ls=k; while(k<tag.length()&&(Character.isLetterOrDigit(tag.charAt(k))||tag.charAt(k)=='-'))k++; if(k==ls)continue; String name=tag.substring(ls,k).toLowerCase(Locale.ROOT);
            // A closing tag pops every open element above its nearest match, giving all of them
            // the same end. A closing tag with no open match is ignored. Each row is charged at
            // six times its JSON length against the 4 MiB budget.
            if(close){int f=-1; for(int i=st.size()-1;i>=0;i--) if(st.get(i).tag.equals(name)){f=i;break;} if(f<0)continue; for(int i=st.size()-1;i>=f;i--){Node n=st.remove(i);n.end=a; if(matches(n,sel)){JSONObject row=row(html,n); outBytes+=row.toString().length()*6L; if(outBytes>4*1024*1024||out.length()>=10000) throw new SourceJsonProgram.Failure(); out.put(row);} } continue;}
            // A tag ending in '/' or a listed void name has no body.
            JSONObject attrs=attributes(tag.substring(k)); Node n=new Node(name,attrs,b+1); boolean void_=tag.endsWith("/")||Arrays.asList("img","meta","link","br","hr","input","source","area","wbr").contains(name);
            // A void element has start equal to end, so its html and text are empty.
            if(void_){n.end=n.start; if(matches(n,sel)){JSONObject row=row(html,n); outBytes+=row.toString().length()*6L; if(outBytes>4*1024*1024||out.length()>=10000) throw new SourceJsonProgram.Failure(); out.put(row);}}
            // script and style bodies are skipped up to their closing tag
            else if(name.equals("script")||name.equals("style")){int e=l.indexOf("</"+name,b+1); if(e<0)return out; pos=e;}
            else { if(st.size()>=128) throw new SourceJsonProgram.Failure(); st.add(n);} }
        // Elements still open here have no end and are never reported.
        return out; }
    private static String lower(String s){char[] c=s.toCharArray(); for(int i=0;i<c.length;i++)c[i]=Character.toLowerCase(c[i]); return new String(c);}
    /**
     * All given fields must hold. A class selector matches exactly one whitespace-separated token.
     * Equals is only checked when attribute is set.
     */
    private static boolean matches(Node n,JSONObject s){ if(!n.tag.equals(s.optString("tag")))return false; if(s.has("id")&&!s.optString("id").equals(n.attrs.optString("id")))return false; if(s.has("class")&&!Arrays.asList(n.attrs.optString("class").split("\\s+")).contains(s.optString("class")))return false; String attr=s.optString("attribute"); return attr.isEmpty()||n.attrs.has(attr)&&(!s.has("equals")||s.optString("equals").equals(n.attrs.optString(attr))); }
    /**
     * Text keeps only characters outside '<'…'>' runs, so script bodies nested inside the element
     * stay in the text.
     */
    private static JSONObject row(String html,Node n) throws Exception { String raw=html.substring(n.start,n.end); StringBuilder text=new StringBuilder(); boolean tag=false; for(int i=0;i<raw.length();i++){char c=raw.charAt(i); if(c=='<')tag=true; else if(c=='>')tag=false; else if(!tag)text.append(c);} return new JSONObject().put("attrs",n.attrs).put("text",entities(text.toString()).trim()).put("html",raw); }
    /**
     * A valueless attribute gets "". A repeated name overwrites the earlier value.
     */
    private static JSONObject attributes(String s) throws Exception { JSONObject r=new JSONObject(); int p=0; while(p<s.length()){ while(p<s.length()&&(Character.isWhitespace(s.charAt(p))||s.charAt(p)=='/'))p++; int a=p; while(p<s.length()&&!Character.isWhitespace(s.charAt(p))&&s.charAt(p)!='='&&s.charAt(p)!='/')p++; if(a==p){p++;continue;} String key=s.substring(a,p).toLowerCase(Locale.ROOT); while(p<s.length()&&Character.isWhitespace(s.charAt(p)))p++; String val=""; if(p<s.length()&&s.charAt(p)=='='){p++; while(p<s.length()&&Character.isWhitespace(s.charAt(p)))p++; if(p<s.length()){char q=s.charAt(p); if(q=='\''||q=='"'){a=++p; while(p<s.length()&&s.charAt(p)!=q)p++; val=s.substring(a,p); if(p<s.length())p++;} else {a=p; while(p<s.length()&&!Character.isWhitespace(s.charAt(p)))p++; val=s.substring(a,p);}}} if(r.length()>=128) throw new SourceJsonProgram.Failure(); r.put(key,entities(val)); } return r; }
    /**
     * Only the five known keys are accepted, each holding a non-empty string of at most 128
     * characters. The tag must be lowercase.
     */
    static void selector(JSONObject s)throws Exception{Iterator<String>it=s.keys(); while(it.hasNext()){String k=it.next(); if(!Arrays.asList("tag","id","class","attribute","equals").contains(k)||s.getString(k).length()>128||s.getString(k).isEmpty())throw new SourceJsonProgram.Failure();} if(!s.has("tag")||!s.getString("tag").matches("[a-z][a-z0-9-]{0,40}"))throw new SourceJsonProgram.Failure();}
    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
     */
    private static String entities(String s){return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");}
    /**
     * start is the offset just after the opening tag's '>'. end is the offset of the closing tag's
     * '<'.
     */
    private static final class Node{String tag;JSONObject attrs;int start,end;Node(String tag,JSONObject attrs,int start){this.tag=tag;this.attrs=attrs;this.start=start;}}
    private SourceHtml(){}
}
