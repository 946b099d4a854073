/*
 * Turns the HTML of a text-book chapter page into JSON holding the plain chapter text and a table
 * of paragraph start offsets for syncing the reading position. It strips comments, scripts and
 * styles, then builds a small tree from tag matches. From that tree it picks the first b-chapter
 * element as the content and reads sync metadata from an app-bookmark-progress tag. The paragraphs
 * under the content are flattened to text joined by blank lines, and each one's 1-based number and
 * start offset are recorded. page and offset then convert between a character offset and a
 * paragraph number using that table.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupleBook {
    static JSONObject parse(String html,String url)throws Exception{
        // The URL must belong to a known site of TEXT kind and be a chapter URL by that site's
        // manifest, or parsing never starts.
        GroupleSources.Site site=GroupleSources.forUrl(url);if(site==null||site.kind!=ContentKind.TEXT||!site.manifest().chapterUrl(url))throw new IllegalArgumentException("Нужна ссылка на главу книги");
        // Case-insensitive and non-greedy across lines; removing these blocks keeps script and
        // style bodies out of the text and their markup out of the tag scan.
        String clean=html.replaceAll("(?is)<!--.*?-->|<script\\b[^>]*>.*?</script\\s*>|<style\\b[^>]*>.*?</style\\s*>","");
        // position is the end of the last matched tag, so the text between two tags is added,
        // decoded, as a string child of the open node.
        Node root=new Node("root",Collections.emptyMap(),null);Node current=root;Node content=null;JSONObject metadata=null;int position=0;
        Matcher tags=ZazaSource.TAG.matcher(clean);
        while(tags.find()){
            if(tags.start()>position)current.children.add(ZazaSource.decode(clean.substring(position,tags.start())));
            // Matches whose start isn't a tag name, such as a doctype, are skipped, but position
            // still moves past them so their text is dropped.
            String raw=tags.group();Matcher n=Pattern.compile("^</?([a-zA-Z0-9-]+)").matcher(raw);position=tags.end();if(!n.find())continue;
            String tag=n.group(1).toLowerCase(Locale.ROOT);
            // A closing tag closes the nearest open ancestor with that name together with anything
            // left open inside it; for example, with div, p, b open, a closing div makes div's
            // parent current. If no ancestor matches, the tree is left as it was.
            if(raw.startsWith("</")){Node picked=current;while(picked.parent!=null&&!picked.tag.equals(tag))picked=picked.parent;if(picked.parent!=null)current=picked.parent;continue;}
            Map<String,String> attrs=ZazaSource.attrs(raw);Node node=new Node(tag,attrs,current);current.children.add(node);
            if(node.has("b-chapter")&&content==null)content=node;
            // Invalid metadata comes back null, so a later app-bookmark-progress tag still gets a
            // try.
            if(tag.equals("app-bookmark-progress")&&metadata==null)metadata=metadata(attrs,site);
            // Void and self-closing elements never become current, so the content after them isn't
            // nested inside them.
            if(!Arrays.asList("img","br","hr","meta","link","input","source","wbr","area","base","embed","param","track").contains(tag)&&!raw.endsWith("/>"))current=node;
        }
        if(content==null||metadata==null)throw new IllegalStateException("Сайт не предоставил текст главы. Проверьте доступ к книге на сайте.");
        List<Node> paragraphs=new ArrayList<>();collect(content,content,paragraphs);if(paragraphs.isEmpty())throw new IllegalStateException("В главе нет доступного текста");
        StringBuilder text=new StringBuilder();JSONArray pages=new JSONArray();
        // Runs of spaces and tabs shrink to one space, spaces around newlines go, and three or
        // more newlines become two. The separator is added only between non-empty parts, so parts
        // A, empty, B give text "A\n\nB" and offsets 0, 1, 3.
        for(int i=0;i<paragraphs.size();i++){String part=plain(paragraphs.get(i)).replaceAll("[ \\t]+"," ").replaceAll(" *\\n *","\n").replaceAll("\\n{3,}","\n\n").trim();if(text.length()>0&&!part.isEmpty())text.append("\n\n");pages.put(new JSONObject().put("page",i+1).put("offset",text.length()));text.append(part);}
        // A chapter whose paragraphs all flatten to nothing, such as images only, counts as having
        // no text.
        if(text.toString().trim().isEmpty())throw new IllegalStateException("В главе нет доступного текста");
        Matcher title=Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(clean);
        return new JSONObject().put("url",UrlPolicy.chapterUrl(url)).put("work",SyncPolicy.work(url)).put("sourceId",site.id).put("contentKind","TEXT").put("title",title.find()?ZazaSource.text(title.group(1)):"").put("text",text.toString()).put("syncMeta",metadata).put("syncParagraphs",pages);
    }
    static JSONObject metadata(Map<String,String> attrs,GroupleSources.Site site){
        // Returns null for a different site-id, a type other than MANGA, a missing or unparsable
        // number, an externalId below 1, or a volume or chapter that parses to NaN or infinity.
        try{if(!site.siteId.equals(attrs.get("site-id"))||!"MANGA".equals(attrs.get("type")))return null;long externalId=Long.parseLong(attrs.get("external-id"));double volume=Double.parseDouble(attrs.get("vol"));double chapter=Double.parseDouble(attrs.get("num"));if(externalId<1||!Double.isFinite(volume)||!Double.isFinite(chapter))return null;
            return new JSONObject().put("externalId",externalId).put("siteId",site.siteId).put("type","MANGA").put("vol",volume).put("num",chapter);
        }catch(Exception e){return null;}
    }
    /**
     * Collects p, div and img nodes in document order. It takes direct children of the chapter,
     * except divs with class section, and any child of a section-class node, while recursing
     * through every node.
     */
    static void collect(Node chapter,Node node,List<Node>out){for(Object child:node.children){if(!(child instanceof Node))continue;Node c=(Node)child;if(Arrays.asList("p","div","img").contains(c.tag)&&(c.parent==chapter&&(!c.tag.equals("div")||!c.has("section"))||c.parent.has("section")))out.add(c);collect(chapter,c,out);}}
    /**
     * app- elements are skipped, br becomes a newline, and block tags are wrapped in newlines,
     * which the caller's whitespace rules later collapse.
     */
    static String plain(Node node){StringBuilder out=new StringBuilder();for(Object child:node.children){if(child instanceof String){out.append(child);continue;}Node c=(Node)child;if(c.tag.startsWith("app-"))continue;if(c.tag.equals("br")){out.append("\n");continue;}boolean block=Arrays.asList("div","p","h1","h2","h3","li","blockquote").contains(c.tag);if(block)out.append("\n");out.append(plain(c));if(block)out.append("\n");}return out.toString();}
    /**
     * Returns the page of the last entry whose offset is at or before the given one; with offsets
     * 0, 1, 3, offset 2 gives page 2. It gives 0 before the first entry or without a table.
     */
    static int page(JSONObject book,long offset){JSONArray r=book.optJSONArray("syncParagraphs");if(r==null)return 0;int p=0;for(int i=0;i<r.length();i++){JSONObject e=r.optJSONObject(i);if(e!=null&&e.optLong("offset")<=offset)p=e.optInt("page");}return p;}
    /**
     * Page 0 maps to offset 0 and a page missing from the table to -1.
     */
    static long offset(JSONObject book,int page){if(page==0)return 0;JSONArray r=book.optJSONArray("syncParagraphs");if(r!=null)for(int i=0;i<r.length();i++){JSONObject e=r.optJSONObject(i);if(e!=null&&e.optInt("page")==page)return e.optLong("offset");}return -1;}
    private GroupleBook(){}
    /**
     * has tests whole whitespace-separated class tokens, so a class of "section-x" doesn't match
     * section.
     */
    static final class Node{String tag;Map<String,String>attrs;List<Object>children=new ArrayList<>();Node parent;Node(String tag,Map<String,String>attrs,Node parent){this.tag=tag;this.attrs=attrs;this.parent=parent;}boolean has(String name){return Arrays.asList(attrs.getOrDefault("class","").split("\\s+")).contains(name);}}
}
