/*
 * Keeps the confirmed links between two stored works from different sources and uses them to carry
 * reading positions across those sources. Links live inside each work record under sourceLinks and
 * are stamped with the account that wrote them. links() hides any set that another account wrote
 * or that fails validation. confirm and disconnect change both sides of a pair in one LocalState
 * transaction while holding LocalState.LOCK, then notify bookmarks, cloud sync and the matcher
 * after it. The read side gathers history across linked works, checks saved chapter checkpoints
 * against the current link, and maps remote progress into a local work.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceWorkLinks {
    /**
     * Per-thread switch that starts false; while it is true on the calling thread, forward()
     * returns without acting.
     */
    static final ThreadLocal<Boolean> FORWARDING = ThreadLocal.withInitial(() -> false);

    /**
     * The account key stamped on stored links is the member's user id, or "guest" when the user is
     * not a member or the id is empty.
     */
    static String owner(Context context) {
        String id=SkazkaFeatureUi.member(context)?new SkazkaAccountStore(context).userId():"";
        return id.isEmpty()?"guest":id;
    }

    /**
     * Stored links are returned only if guest or the current owner wrote them and
     * SourceLinkData.valid accepts them for this work's url; otherwise the result is empty, so
     * confirm and disconnect then build from nothing instead of keeping another account's links.
     */
    static JSONArray links(Context context,JSONObject source) {
        String owner=source.optString("sourceLinksOwner","guest");
        JSONArray links=source.optJSONArray("sourceLinks");
        return(owner.equals("guest")||owner.equals(owner(context)))&&SourceLinkData.valid(source.optString("url"),links)?links:new JSONArray();
    }

    /**
     * Both URLs must be work URLs from different sources, and both works must already be stored;
     * otherwise an IOException is thrown and nothing is written.
     */
    static void confirm(Context context,String sourceUrl,String targetUrl,boolean sourceReadFirst,String sourceName,String targetName) throws Exception {
        if(!SkazkaFeatureUi.allowed(context,"Общие закладки разных источников"))throw new IOException("skazka_sign_in_required");
        if(!SourceLinkData.work(sourceUrl)||!SourceLinkData.work(targetUrl)||SourceLinkData.source(sourceUrl).equals(SourceLinkData.source(targetUrl)))throw new IOException("Ссылки должны принадлежать разным источникам");
        LocalState state=new LocalState(context);
        synchronized(LocalState.LOCK){
        state.transaction(()->{
        JSONObject source=state.get("work:"+sourceUrl);
        JSONObject target=state.get("work:"+targetUrl);
        if(!sourceUrl.equals(source.optString("url"))||!targetUrl.equals(target.optString("url")))throw new IOException("Сначала добавьте оба произведения в библиотеку");
        // Each side gets a link to the other. The names are kept only when sourceReadFirst is set,
        // and on the target side they are passed in swapped order.
        JSONArray sourceLinks=SourceLinkData.put(links(context,source),SourceLinkData.link(targetUrl,sourceReadFirst,sourceReadFirst?sourceName:"",sourceReadFirst?targetName:""));
        JSONArray targetLinks=SourceLinkData.put(links(context,target),SourceLinkData.link(sourceUrl,sourceReadFirst,sourceReadFirst?targetName:"",sourceReadFirst?sourceName:""));
        // Both arrays are validated before either record changes, so a failure leaves neither side
        // half-linked.
        if(!SourceLinkData.valid(sourceUrl,sourceLinks)||!SourceLinkData.valid(targetUrl,targetLinks))throw new IOException("Не удалось подтвердить соответствие");
        source.put("sourceLinks",sourceLinks).put("sourceLinksOwner",owner(context));
        target.put("sourceLinks",targetLinks).put("sourceLinksOwner",owner(context));
        Map<String,JSONObject> values=new LinkedHashMap<>();
        values.put("work:"+sourceUrl,source);
        values.put("work:"+targetUrl,target);
        state.batch(values);
        });
        }
        // These notifications run only after the lock and the transaction have been released.
        LinkedBookmarks.linked(context,sourceUrl,targetUrl);
        SkazkaCloudSync.kick(context);
        SourceWorkMatcher.kick(context,sourceUrl);
    }

    /**
     * Runs confirm and the bookmark choice inside one outer transaction; confirm takes LOCK again,
     * which a Java monitor allows on the same thread.
     */
    static void confirmAndChoose(Context context,String sourceUrl,String targetUrl,boolean sourceReadFirst,String sourceName,String targetName,String selectedUrl) throws Exception {
        LocalState state=new LocalState(context);
        synchronized(LocalState.LOCK){
        state.transaction(()->{
        confirm(context,sourceUrl,targetUrl,sourceReadFirst,sourceName,targetName);
        LinkedBookmarks.choose(context,sourceUrl,targetUrl,selectedUrl);
        });
        }
        // A failure here is reported but not rethrown, because the link has already been stored.
        try {
            ManualCatalogLinks.confirmed(context,sourceUrl,targetUrl);
        } catch (Exception e) {
            SkazkaReporter.error(context,"catalog_links",e,"catalog_confirmation_queue");
        }
        SourceWorkMatcher.kick(context,sourceUrl);
    }

    /**
     * Removes the link in both directions, skipping any side whose work is not stored. Chapter
     * matches that target the other work are dropped too, and both fields are restamped with the
     * current owner.
     */
    static void disconnect(Context context,String firstUrl,String secondUrl) throws Exception {
        LocalState state=new LocalState(context);
        synchronized(LocalState.LOCK){
        state.transaction(()->{
        Map<String,JSONObject> changed=new LinkedHashMap<>();
        for(String[] pair:new String[][]{{firstUrl,secondUrl},{secondUrl,firstUrl}}){
        JSONObject work=state.get("work:"+pair[0]);
        if(!pair[0].equals(work.optString("url")))continue;
        JSONArray matches=new JSONArray();
        JSONArray current=SourceChapterMatchStore.matches(context,work);
        for(int i=0;i<current.length();i++){
        JSONObject match=current.getJSONObject(i);
        if(!pair[1].equals(match.optString("targetWork")))matches.put(match);
        }
        work.put("sourceChapterMatches",matches).put("sourceChapterMatchesOwner",owner(context));
        work.put("sourceLinks",SourceLinkData.remove(links(context,work),pair[1])).put("sourceLinksOwner",owner(context));
        changed.put("work:"+pair[0],work);
        }
        state.batch(changed);
        });
        }
        // Linked-progress keys have the form prefix + from + "->" + to, so both directions are
        // removed.
        java.util.List<String> obsolete=new java.util.ArrayList<>();
        obsolete.add(SourceLinkedProgress.prefix(context)+firstUrl+"->"+secondUrl);
        obsolete.add(SourceLinkedProgress.prefix(context)+secondUrl+"->"+firstUrl);
        state.removeAll(obsolete);
        LinkedBookmarks.disconnected(context,firstUrl,secondUrl);
        SkazkaCloudSync.kick(context);
    }

    /**
     * Returns the history entries for this work and every work it links to, newest readAt first;
     * an entry without readAt counts as 0 and sorts last.
     */
    static List<JSONObject> history(Context context,String url) {
        LocalState state=new LocalState(context);
        Set<String> works=new HashSet<>();
        works.add(url);
        JSONArray links=links(context,state.get("work:"+url));
        for(int i=0;i<links.length();i++)works.add(links.optJSONObject(i).optString("work"));
        List<JSONObject> history=new ArrayList<>();
        state.forEach("history:",(key,entry)->{
        if(works.contains(entry.optString("work")))history.add(entry);
        });
        history.sort((Comparator<JSONObject>)(a,b)->Long.compare(b.optLong("readAt"),a.optLong("readAt")));
        return history;
    }

    /**
     * Ignores null progress and calls made while FORWARDING is set. If the matcher kick fails, the
     * URL remembered just before it stays remembered.
     */
    static void forward(Context context,JSONObject progress) {
        if(progress!=null&&!FORWARDING.get()){
        SourceLinkedProgress.remember(context,progress.optString("url"));
        try {
            SourceWorkMatcher.kick(context,SyncPolicy.work(progress.optString("url")));
        } catch (Exception ignored) {
            // Starting the matcher is best effort here.
        }
        }
    }

    /**
     * Anything that is not a chapter checkpoint counts as current. A chapter checkpoint must pass
     * SourceLinkData.checkpoint and match the six proof fields of a current link from its
     * sourceLinkedFrom work. Mapping sourceLinkedFrom through that link must also still give the
     * checkpoint's url.
     */
    static boolean currentCheckpoint(Context context,JSONObject checkpoint) {
        if(checkpoint==null||!checkpoint.optBoolean("chapterCheckpoint"))return true;
        if(!SourceLinkData.checkpoint(checkpoint,0))return false;
        String workUrl=SyncPolicy.work(checkpoint.optString("sourceLinkedFrom"));
        JSONArray links=links(context,new LocalState(context).get("work:"+workUrl));
        for(int i=0;i<links.length();i++){
        JSONObject link=links.optJSONObject(i);
        JSONObject proof=checkpoint.optJSONObject("sourceLinkProof");
        boolean same=true;
        for(String key:new String[]{"work","confirmed","numberingConfirmed","sourceVariant","targetVariant","confirmedAt"})
        same&=Objects.equals(link.opt(key),proof.opt(key));
        if(same){
        LocalState state=new LocalState(context);
        JSONObject mapped=SourceWorkMatch.mapped(checkpoint.optString("sourceLinkedFrom"),link,state.get("work:"+workUrl),state.get("work:"+link.optString("work")));
        // For Remanga chapter URLs, the mapped chapter must also agree on volume, number and
        // translationBranch; otherwise the next link is tried.
        if(mapped!=null&&RemangaUrls.chapterUrl(checkpoint.optString("url"))){
        ReadOrder.Point expected=ReadOrder.point(mapped),saved=ReadOrder.point(checkpoint);
        if(expected==null||saved==null||expected.volume==null||saved.volume==null||
        expected.volume.compareTo(saved.volume)!=0||expected.number.compareTo(saved.number)!=0||
        !mapped.optString("translationBranch").equals(checkpoint.optString("translationBranch")))
            continue;
        }
        // If the checkpoint saved a sourceChapterMatch, it must equal the one the mapping produces
        // now.
        if(mapped!=null&&mapped.optString("url").equals(checkpoint.optString("url"))&&
        (!checkpoint.has("sourceChapterMatch")||LinkedBookmarkData.sameProof(
        mapped.optJSONObject("sourceChapterMatch"),checkpoint.optJSONObject("sourceChapterMatch"))))
            return true;
        }
        }
        return false;
    }

    /**
     * For each linked work whose source account is connected and enabled, returns its remote
     * position mapped into localWork, copied and tagged with checkpointSource.
     */
    static java.util.List<JSONObject> remoteCheckpoints(Context context,String localWork) {
        java.util.List<JSONObject> result=new java.util.ArrayList<>();
        LocalState state=new LocalState(context);
        JSONObject local=state.get("work:"+localWork);
        JSONArray links=links(context,local);
        for(int i=0;i<links.length();i++){
        try {
            String linkedWork=links.getJSONObject(i).getString("work");
            SourceAccounts.Adapter adapter=SourceAccounts.get(SourceLinkData.source(linkedWork));
            if(adapter==null||!adapter.connected(context)||!SourceAccounts.enabled(context,adapter.id()))continue;
            JSONObject remote=adapter.progressState(context,linkedWork);
            JSONObject detail=remote.optJSONObject("remote");
            // Private-API adapters keep the position under remote.position; other adapters keep it
            // as the remote string.
            String checkpoint=adapter.privateApi()?detail==null?"":detail.optString("position"):remote.optString("remote");
            // Skips states that were never checked, states in conflict, and states with no
            // position.
            if(remote.optLong("checkedAt")==0||remote.optBoolean("conflict")||checkpoint.isEmpty())continue;
            // Mapping uses the linked work's own link back to localWork, so a one-sided link gives
            // no result.
            JSONObject link=LinkedBookmarkData.link(links(context,state.get("work:"+linkedWork)),localWork);
            if(link==null)continue;
            JSONObject mapped=SourceWorkMatch.mapped(checkpoint,link,state.get("work:"+linkedWork),local);
            if(mapped!=null)result.add(new JSONObject(mapped.toString())
            .put("checkpointSource",linkedWork));
        } catch (Exception ignored) {
            // A failing link is skipped; the other links are still read.
        }
        }
        return result;
    }

    private SourceWorkLinks() {}
}
