/*
 * Static checks and converters for MangaLib account JSON. They turn folder lists, bookmark replies
 * and paginated import pages into the shapes the sync layer uses, and build the bookmark write
 * body. Every unexpected shape or value throws an IOException with a short code, so callers never
 * receive partly valid data. snapshot is shared by the read path, the imports path and payload,
 * which uses it to decide whether the position changed.
 */
package me.zaza.reader;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MangaLibAccountData {
    static String folder(Object value)throws Exception{
        // String.valueOf accepts either a JSON number or a string. Example: 5 gives "5", while
        // "05", "0" or 13 digits are rejected.
        String folder=String.valueOf(value);
        if(!folder.matches("[1-9][0-9]{0,11}"))throw new IOException("invalid_mangalib_folder");
        return folder;
    }

    static String account(JSONObject body)throws Exception{
        String id=String.valueOf(body.getJSONObject("data").get("id"));
        if(!id.matches("[1-9][0-9]{0,11}"))throw new IOException("invalid_mangalib_account");
        return id;
    }

    static JSONArray folders(JSONObject body)throws Exception{
        JSONArray input=body.getJSONArray("data"),output=new JSONArray();Set<String>seen=new HashSet<>();
        // The count limit applies before non-manga rows are filtered out.
        if(input.length()>256)throw new IOException("too_many_mangalib_folders");
        for(int i=0;i<input.length();i++){
            JSONObject row=input.getJSONObject(i);
            if(!mangaFolder(row))continue;
            String id=folder(row.get("id")),name=row.getString("name");
            if(!seen.add(id)||name.isEmpty()||name.length()>256)throw new IOException("invalid_mangalib_folder");
            output.put(new JSONObject().put("id",id).put("name",name));
        }
        return output;
    }

    static boolean mangaFolder(JSONObject row)throws Exception{
        // Without site_ids the row's single site_id must be 1.
        if(!row.has("site_ids"))return row.getInt("site_id")==1;
        JSONArray sites=row.getJSONArray("site_ids");
        if(sites.length()>64)throw new IOException("invalid_mangalib_folder_sites");
        boolean manga=false;
        for(int i=0;i<sites.length();i++){
            // Non-numeric entries are skipped; BigDecimal comparison makes 1, 1.0 and 1.00 all
            // count as the manga site.
            Object raw=sites.get(i);if(!(raw instanceof Number))continue;
            BigDecimal site;
            try{site=new BigDecimal(raw.toString());}
            catch(NumberFormatException cause){throw new IOException("invalid_mangalib_folder_sites");}
            manga|=site.compareTo(BigDecimal.ONE)==0;
        }
        return manga;
    }

    static JSONObject snapshot(String expectedUrl,JSONObject body)throws Exception{
        if(!MangaLibUrls.workUrl(expectedUrl))throw new IOException("invalid_mangalib_work");
        // A null data field means no bookmark, giving an empty position and empty folder.
        if(body.get("data")==JSONObject.NULL)return SiteAccountTransaction.value("","");
        JSONObject data=body.getJSONObject("data");
        JSONObject media=data.optJSONObject("media");
        // When media is present, it must point at exactly the expected work URL on site 1 with
        // model "manga".
        if(media!=null&&(!expectedUrl.equals("https://mangalib.me/ru/manga/"+media.getString("slug_url"))||media.getInt("site")!=1||!"manga".equals(media.getString("model"))))throw new IOException("foreign_mangalib_bookmark");
        String folder=folder(data.get("status")),position="";
        JSONObject item=data.optJSONObject("item");
        if(item!=null){
            String branch=item.isNull("branch_id")?"":folder(item.get("branch_id"));
            String chapter=MangaLibUrls.chapter(MangaLibUrls.slugOf(expectedUrl),item.getString("number_secondary"),item.getString("number"),branch);
            String progress=data.optString("progress");if(!progress.matches("[1-9][0-9]{0,5}"))throw new IOException("invalid_mangalib_progress");
            // progress is a 1-based page while the position fragment is 0-based. Example: progress
            // "3" gives "…#page=2", passed through SyncPolicy.position.
            position=SyncPolicy.position(chapter+"#page="+(Integer.parseInt(progress)-1));
        }
        return SiteAccountTransaction.value(position,folder);
    }

    static JSONObject payload(String expectedUrl,JSONObject value,JSONObject chapter,JSONObject current)throws Exception{
        SiteAccountTransaction.checked(expectedUrl,value);
        String position=value.getString("position"),folder=value.getString("folder");
        JSONObject bookmark=new JSONObject();
        // An empty folder would mean removing the bookmark, which this builder refuses.
        if(folder.isEmpty())throw new IOException("site_delete_requires_explicit_confirmation");
        bookmark.put("status",Long.parseLong(folder(folder)));
        JSONObject meta=new JSONObject();
        // Chapter and page are sent only when the position is non-empty and differs from the
        // site's current position; otherwise only the status is written.
        if(!position.isEmpty()&&!position.equals(snapshot(expectedUrl,current).optString("position"))){
            if(chapter==null||!MangaLibUrls.chapterUrl(chapter.optString("url"))||!UrlPolicy.chapterUrl(position).equals(chapter.getString("url")))throw new IOException("mangalib_chapter_confirmation_required");
            String itemId=chapter.optString("sourceContentId");
            if(!itemId.matches("[1-9][0-9]{0,11}"))throw new IOException("missing_mangalib_chapter_id");
            // substring(5) drops "page=" from the fragment. Example: "#page=2" gives page 2, sent
            // as progress "3".
            int page=Integer.parseInt(URI.create(position).getFragment().substring(5));JSONArray pages=chapter.optJSONArray("pages");
            // A chapter checkpoint at page 0 skips the bound check. Otherwise the page must be
            // below sourcePageCount, or below the pages array length when that count is absent.
            if((!chapter.optBoolean("chapterCheckpoint")||page!=0)&&chapter.optInt("sourcePageCount",pages==null?0:pages.length())<=page)throw new IOException("invalid_mangalib_page");
            bookmark.put("item_id",Long.parseLong(itemId)).put("progress",String.valueOf(page+1));
        }
        return new JSONObject().put("media_type","manga").put("media_slug",MangaLibUrls.slugOf(expectedUrl)).put("bookmark",bookmark).put("meta",meta);
    }

    static JSONArray imports(JSONObject body)throws Exception{
        JSONArray data=body.getJSONArray("data"),period=new JSONArray();Set<String>seen=new HashSet<>();
        // The limit counts all rows, including those later skipped as non-manga.
        if(data.length()>100)throw new IOException("too_many_mangalib_bookmarks");
        for(int i=0;i<data.length();i++){
            JSONObject item=data.getJSONObject(i),media=item.getJSONObject("media");
            if(media.getInt("site")!=1||!"manga".equals(media.getString("model")))continue;
            JSONObject work=MangaLibData.work(media);String id=work.getString("url");
            if(!seen.add(id))throw new IOException("duplicate_mangalib_bookmark");
            // Each item is wrapped as {"data": item} so snapshot validates it exactly like a
            // single-bookmark reply.
            period.put(new JSONObject().put("work",work).put("value",snapshot(id,new JSONObject().put("data",item))));
        }
        return period;
    }

    static int nextPage(JSONObject body,int page)throws Exception{
        if(page<1||page>10000)throw new IOException("invalid_mangalib_pagination");
        JSONObject meta=body.getJSONObject("meta");
        // A null current_page is taken as the requested page; a null last_page becomes 0, meaning
        // unknown.
        int current=meta.isNull("current_page")?page:paginationNumber(meta.get("current_page"),false),last=meta.isNull("last_page")?0:paginationNumber(meta.get("last_page"),true);
        if(current!=page||last>0&&last<current)throw new IOException("invalid_mangalib_pagination");
        boolean more=false,determinate=false;
        if(!meta.isNull("has_next_page")){
            Object raw=meta.get("has_next_page");if(!(raw instanceof Boolean))throw new IOException("invalid_mangalib_pagination");
            more=(Boolean)raw;determinate=true;
        }
        if(body.has("links")&&!body.isNull("links")){
            JSONObject links=body.getJSONObject("links");
            if(links.has("next")){
                Object raw=links.get("next");
                if(raw!=JSONObject.NULL&&!(raw instanceof String))throw new IOException("invalid_mangalib_pagination");
                // When both has_next_page and links.next are present, either one being true means
                // more pages.
                more|=raw instanceof String&&!((String)raw).isEmpty();determinate=true;
            }
        }
        if(!determinate){
            if(last==0)throw new IOException("invalid_mangalib_pagination");
            // With no explicit flag, totals decide. Example: page 2 of last 5 returns 3; page 5 of
            // 5 returns 0.
            more=current<last;
        }
        if(more&&page>=10000)throw new IOException("invalid_mangalib_pagination");
        return more?page+1:0;
    }

    private static int paginationNumber(Object raw,boolean lastPage)throws Exception{
        if(!(raw instanceof Number)&&!(raw instanceof String))throw new IOException("invalid_mangalib_pagination");
        // intValueExact accepts "2" or "2.0" but rejects "2.5" or values beyond int range.
        int value;try{value=new BigDecimal(raw.toString()).intValueExact();}
        catch(ArithmeticException|NumberFormatException cause){throw new IOException("invalid_mangalib_pagination");}
        // current_page must be at least 1, while last_page may be 0.
        if(value<(lastPage?0:1)||value>10000)throw new IOException("invalid_mangalib_pagination");
        return value;
    }

    private MangaLibAccountData(){}
}
